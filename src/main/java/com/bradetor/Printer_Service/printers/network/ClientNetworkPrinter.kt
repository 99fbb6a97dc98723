/*
 * Declares the connect, read, write and close operations, plus the line width, ticket length and
 * esc_t_euro prefix, that PrinterEthernet uses.
 */
package com.bradetor.Printer_Service.printers.network

import java.io.IOException

interface ClientNetworkPrinter {
    var longitudLinea: Int
    var esc_t_euro: ByteArray
    fun clientIsConnected(): Boolean
    fun clientClose()
    fun connectNetPrinter()
    @Throws(IOException::class)
    fun clientWrite(bytes: ByteArray)
    fun clientRead(size: Int): ByteArray?
    fun clientIsClosed(): Boolean
    var ticketLength: Int
}
