/*
 * Callback interface with one hook, onPrinterReady, for implementers to supply.
 */
package com.bradetor.Printer_Service.interfaces

interface PrinterCallback {
    fun onPrinterReady()
}
