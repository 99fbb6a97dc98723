// Stand-in for the iMin printer library (not served by any registry): only the members this app and the library's own PrintQueueThread/StreamPrinter call, written from those call sites.
package com.galvedex.printerlib;

/** Receives printer status codes (0 = ready, non-zero = error) from IminPrintUtils.getPrinterStatus. */
public interface Callback {
    void callback(int status);
}
