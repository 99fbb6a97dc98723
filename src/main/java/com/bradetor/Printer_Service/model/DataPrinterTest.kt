/*
 * Six mutable String fields with no defaults, so every constructor call must pass all six.
 */
package com.bradetor.Printer_Service.model

data class DataPrinterTest(
    var opt: String,
    var printerModel: String,
    var printerOut: String,
    var printerType: String,
    var ethernet: String,
    var pathPrinter: String
)
