/*
 * Drives a Bluetooth receipt printer, turning text lines, QR codes and font choices into byte
 * commands. Each command goes straight out through BTPrinters the moment it is produced.
 * printLine, printLineWithOutLineFeed and printQr all go through sendCommand, and nothing is
 * buffered, so output order matches call order. setOffsetForFontType rewrites the offset and
 * spacer fields that the getters expose and printLine uses, so the font should be set before lines
 * are laid out.
 */
package com.bradetor.Printer_Service.printers.bluetooth

import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.bradetor.Printer_Service.connectionType.BTPrinters
import com.bradetor.Printer_Service.model.Printer
import com.bradetor.Printer_Service.util.Command
import com.bradetor.Printer_Service.util.ErrorReason
import com.bradetor.Printer_Service.util.RecordExceptionUtils
import java.io.UnsupportedEncodingException

class Printer3nstarBt : Printer() {
    private var mCurrentWidth: Int = 1
    override fun getMCurrentWidth() = mCurrentWidth
    override fun setMCurrentWidth(mCurrentWidth: Int) { this.mCurrentWidth = mCurrentWidth }
    /**
     * Integer division of a 48-column line by the width multiplier, so double width (2) gives 24
     * columns.
     */
    override fun getLongitudLinea(): Int = 48 / mCurrentWidth
    private var _linesEndFeed: Int = 5
    override fun get_linesEndFeed(): Int {
        return _linesEndFeed
    }
    private var offset = 16
    private var offsetDoubleWidth = 1
    private var spacerProduct = 2
    private var spacerAdditional = 4
    override fun getOffset(): Int {
        return offset
    }
    override fun getOffsetDoubleWidth(): Int {
        return offsetDoubleWidth
    }
    override fun getSpacerProduct(): Int {
        return spacerProduct
    }
    override fun getSpacerAdditional(): Int {
        return spacerAdditional
    }
    override fun getLength(): Int = ticketLength
    private var ticketLength = 64

    override fun print(linea: String) {
        printLine(linea)
    }

    /**
     * When the base check asks for spacers, the strings from addSpacers are printed after the
     * line. The line itself is cut to longitudLinea plus half the offset, for example 48 + 16/2 =
     * 56 characters with FONT_B at single width. Each piece is encoded as GBK and preceded by
     * ESC_t_euro.
     */
    override fun printLine(linea: String) {
        try {
            var linea = linea
            linea = clearChars(linea)
            val spacers = ArrayList<String>()
            if (checkIfNeedSpacers(linea)) {
                spacers.addAll(addSpacers(linea))
                linea = linea.substring(0, this.longitudLinea + offset / 2)
            }

            val bytesLinea = linea.toByteArray(charset("GBK"))
            sendCommand(Command.ESC_t_euro)
            sendCommand(bytesLinea)
            for (spacer in spacers) {
                val bytesSpacer = spacer.toByteArray(charset("GBK"))
                sendCommand(Command.ESC_t_euro)
                sendCommand(bytesSpacer)
            }
            lineFeed()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    override fun printLineWithOutLineFeed(linea: String) {
        try {
            val lineaPrint = clearChars(linea)
            val bytesCmd = lineaPrint.toByteArray(charset("GBK"))
            sendCommand(Command.ESC_t_euro)
            sendCommand(bytesCmd)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    override fun end() {
        val lastState = BTPrinters.checkPrinterStatus()
        ErrorReason.lastPrinterStatus = lastState
    }

    override fun printQr(qr: String, n: Int, errLevel: Int) {
        format(1, 1, TicketFormatToPrint.AlineacionEnum.CENTER)
        lineFeed()
        val qrData = qr.toByteArray(Charsets.UTF_8)
        val len = qrData.size
        val pL = if (len <= 255) 0 else len / 256
        val pH = if (len <= 255) len.toByte() else (len % 256).toByte()
        // The first block's length field is the UTF-8 byte count plus 3, split into low and high
        // bytes, so a 300-byte string gives 303, sent as 47 and 1. The fixed trailing block
        // follows the data.
        val cmdQr = byteArrayOf(0x1D, 0x28, 0x6B, ((len + 3) % 256).toByte(), ((len + 3) / 256).toByte(), 0x31, 0x50, 0x30) + qr.toByteArray(Charsets.UTF_8) + byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)
        sendCommand(cmdQr)

        lineFeed()
        format(1, 1, TicketFormatToPrint.AlineacionEnum.LEFT)
        RecordExceptionUtils.createLog("isBill")
    }

    /**
     * Writes at once and always reports true, whatever the write did.
     */
    override fun sendCommand(command: ByteArray): Boolean {
        BTPrinters.write(command)
        return true
    }

    /**
     * Strings other than FONT_A and FONT_B leave offsets and spacers unchanged but are still
     * passed to setFont.
     */
    override fun setOffsetForFontType(fontType: String, isSam4s: Boolean) {
        if (fontType == "FONT_A") {
            spacerProduct = 2
            spacerAdditional = 5
            offset = 0
            offsetDoubleWidth = 17
        } else if (fontType == "FONT_B") {
            spacerProduct = 2
            spacerAdditional = 4
            offset = 16
            offsetDoubleWidth = 1
        }
        setFont(fontType)
    }
}
