package com.bradetor.Printer_Service.printers.bluetooth

import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.bradetor.Printer_Service.connectionType.BTPrinters
import com.bradetor.Printer_Service.model.Printer
import com.bradetor.Printer_Service.util.Command
import com.bradetor.Printer_Service.util.ErrorReason
import com.bradetor.Printer_Service.util.RecordExceptionUtils
import java.io.UnsupportedEncodingException

class Printer3nstarBt : Printer() {
    override var mCurrentWidth = 1
    override val longitudLinea: Int
        get() = 48 / mCurrentWidth
    override var _linesEndFeed: Int = 5
    override var offset = 16
    override var offsetDoubleWidth = 1
    override var spacerProduct = 2
    override var spacerAdditional = 4
    override val length: Int
        get() = ticketLength
    private var ticketLength = 64

    override fun print(linea: String) {
        printLine(linea)
    }

    override fun printLine(linea: String) {
        try {
            var linea = linea
            linea = clearChars(linea!!)
            val spacers = ArrayList<String>()
            if (checkIfNeedSpacers(linea)) {
                spacers.addAll(addSpacers(linea))
                linea = linea.substring(0, this.longitudLinea + offset / 2)
            }

            val bytesLinea = linea.toByteArray(charset(""))
            sendCommand(Command.ESC_t_euro)
            sendCommand(bytesLinea)
            for (spacer in spacers) {
                val bytesSpacer = spacer.toByteArray(charset(""))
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
            val bytesCmd = lineaPrint.toByteArray(charset(""))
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
        val cmdQr = byteArrayOf() + qr.toByteArray(Charsets.UTF_8) + byteArrayOf()
        sendCommand(cmdQr)

        lineFeed()
        format(1, 1, TicketFormatToPrint.AlineacionEnum.LEFT)
        RecordExceptionUtils.createLog("isBill")
    }

    override fun sendCommand(byte: ByteArray): Boolean {
        BTPrinters.write(byte)
        return true
    }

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
