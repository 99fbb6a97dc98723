// Stand-in for the iMin printer library (not served by any registry): only the members this app and the library's own PrintQueueThread/StreamPrinter call, written from those call sites.
package com.galvedex.printerlib.interfaces;

/** Told the outcome of every PrintConnection.sendData: bytes written, or -1 on failure. */
public interface PrintResultCallback {
    void onResult(int result);
}
