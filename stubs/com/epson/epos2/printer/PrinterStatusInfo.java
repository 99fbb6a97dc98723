// Stand-in for the Epson ePOS2 SDK (not served by any registry): only the members this app calls, written from its call sites.
// The status passed to ReceiveListener.onPtrReceive. The app reads no field of it, so it carries none.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
}
