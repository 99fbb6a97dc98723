package com.bradetor.Printer_Service.util;

/**
 * Outcome of the last print, shared by the printer classes and PrinterServiceReport, which reads
 * and then resets it for each job.
 */
public class ErrorReason {
    public enum PrinterStatus { OK, NO_PAPER, COVER_OPEN }

    public static volatile boolean isConnectedPrinterNet = false;
    public static volatile boolean isConnectedPrinterBt = false;
    public static volatile boolean isConnectedPrinterUsb = false;
    public static volatile PrinterStatus lastPrinterStatus = PrinterStatus.OK;

    public static void setConnectedPrinterBt(boolean connected) {
        isConnectedPrinterBt = connected;
    }

    public static void setConnectedPrinterUsb(boolean connected) {
        isConnectedPrinterUsb = connected;
    }
}
