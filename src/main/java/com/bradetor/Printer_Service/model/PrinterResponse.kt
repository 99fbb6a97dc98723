package com.bradetor.Printer_Service.model

/**
 * Answer of every print and connection call, sent to the client as JSON. codigoMensaje is 0 on
 * success, otherwise the error code (701 to 709).
 */
data class PrinterResponse(
    var vendido: Boolean = false,
    var vinculado: Boolean = false,
    var codigoMensaje: Int = 0,
    var mensaje: String = "",
    var modeloImpresora: String = "",
    var tipoImpresora: String = "",
    var pathImpresora: String = "",
    var conexionImpresora: String = ""
)
