// Stand-in for the Epson ePOS2 SDK (not served by any registry): only the members this app calls, written from its call sites.
// Told by Printer.sendData once the command buffer has been written to the printer (code 0 = success).
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId);
}
