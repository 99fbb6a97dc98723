// Stand-in for the Epson ePOS2 SDK (not served by any registry): only the members this app calls, written from its call sites.
// The error raised by the stand-in Printer; errorStatus says which kind of failure it was.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    /** An argument is out of range or missing. */
    public static final int ERR_PARAM = 1;
    /** The USB printer could not be opened: no permission, openDevice or claimInterface failed. */
    public static final int ERR_CONNECT = 2;
    /** The call does not fit the current state: connecting twice, sending or disconnecting while not connected. */
    public static final int ERR_ILLEGAL = 5;
    /** A sendData is still writing to the printer; try again later. */
    public static final int ERR_PROCESSING = 6;
    /** No attached Epson USB printer matches the target. */
    public static final int ERR_NOT_FOUND = 7;
    /** A USB bulk transfer failed while sending. */
    public static final int ERR_DISCONNECT = 10;

    private static final long serialVersionUID = 1L;

    private final int errorStatus;

    public Epos2Exception(int errorStatus, String message) {
        super(message + " (ePOS2 error " + errorStatus + ")");
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
