/*
 * Data class of nine mutable String fields; all default to empty except fontType, which defaults
 * to FONT_B.
 */
package com.bradetor.Printer_Service.model

data class DataPrinter(
    var opt: String = "",
    var printModel: String = "",
    var ethernet: String = "",
    var printerType: String = "",
    var printerOut: String = "",
    var printerPackage: String = "",
    var modo: String = "",
    var cashdrawer: String = "",
    var fontType: String = "FONT_B"
)
