package com.bradetor.Printer_Service.model

/**
 * Request of changePrinter: the printer model and the USB path to store for the printerOut slot.
 */
data class SavePrinter(
    var printerModel: String = "",
    var pathPrinter: String = "",
    var printerOut: String = ""
)
