// Stand-in for the iMin printer library (not served by any registry): only the members this app and the library's own PrintQueueThread/StreamPrinter call, written from those call sites.
package com.galvedex.printerlib.print;

import com.galvedex.print.connection.PrintConnection;

/**
 * The SPI path of PrintQueueThread (used when IminPrintUtils.connectType != 0). This stand-in has
 * no SPI transport, so those bytes and status reads go through the same USB PrintConnection.
 */
public class PrintUtils {
    private static final PrintUtils INSTANCE = new PrintUtils();

    private PrintUtils() {}

    public static PrintUtils getInstance() {
        return INSTANCE;
    }

    /** Sends bytes to the printer; returns bytes written or -1. */
    public int printSPISelfBytePrint(byte[] bytes) {
        return bytes == null ? -1 : PrintConnection.getInstance().sendData(bytes, bytes.length);
    }

    /** 0 when the printer is reachable, otherwise a negative error code. */
    public static int getPrintStatus() {
        return PrintConnection.getInstance().checkStatus();
    }
}
