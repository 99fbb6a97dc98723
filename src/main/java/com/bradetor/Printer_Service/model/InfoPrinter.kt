/*
 * Four nullable String fields default to empty and two Boolean flags default to false, so no
 * argument is required.
 */
package com.bradetor.Printer_Service.model

data class InfoPrinter(
    var place: String? = "",
    var name:  String?="",
    var model: String? = "",
    var path:  String?="",
    var isConnected: Boolean = false,
    var isUsb: Boolean = false
)
