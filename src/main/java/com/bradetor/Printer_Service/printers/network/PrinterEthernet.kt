/*
 * Collects printer commands for a network printer in memory and sends them as a single write when
 * cutPaper or openCashDrawer flushes the buffer. Text and QR output from this class is appended
 * through sendCommand, so queued bytes reach the printer only on one of those two calls.
 * sendToPrinter connects, retries if needed and writes the concatenated queue through sendAllData.
 * It then queries status and closes the client on every flush. Line width and ticket length come
 * from the injected ClientNetworkPrinter; offsets and spacers follow the last setOffsetForFontType
 * call.
 */
package com.bradetor.Printer_Service.printers.network

import android.util.Log
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.bradetor.Printer_Service.model.Printer
import com.bradetor.Printer_Service.util.Command
import com.bradetor.Printer_Service.util.ErrorReason
import com.bradetor.Printer_Service.util.RecordExceptionUtils
import java.io.IOException
import java.io.UnsupportedEncodingException

class PrinterEthernet(private val clientHelper: ClientNetworkPrinter) : Printer() {

    /**
     * Pending command bytes in send order, shared by sendCommand and the flush, and emptied only
     * when a flush clears it.
     */
    private val queue = ArrayList<ByteArray>()
    private var mCurrentWidth: Int = 1
    override fun getMCurrentWidth() = mCurrentWidth
    override fun setMCurrentWidth(mCurrentWidth: Int) { this.mCurrentWidth = mCurrentWidth }
    /**
     * Integer division of the client's column count, e.g. 42 columns at width 2 give 21.
     */
    override fun getLongitudLinea(): Int = clientHelper.longitudLinea / mCurrentWidth
    /**
     * Appends the cut and then flushes, so the cut closes the batch of queued lines.
     */
    override fun cutPaper() {
        sendCommand(Command.GS_Cut)
        sendToPrinter()
    }

    override fun getLength(): Int = clientHelper.ticketLength

    private var _linesEndFeed: Int = 5
    override fun get_linesEndFeed(): Int {
        return _linesEndFeed
    }

    override fun print(linea: String) {
        printLine(linea)
    }

    override fun openCashDrawer() {
        sendCommand(Command.ESC_CashDrawer)
        sendToPrinter()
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

    override fun printQr(qr: String, n: Int, errLevel: Int) {
        format(1, 1, TicketFormatToPrint.AlineacionEnum.CENTER)
        lineFeed()

        val qrData = qr.toByteArray(Charsets.UTF_8)
        val len = qrData.size
        val pL = if (len <= 255) 0 else len / 256
        val pH = if (len <= 255) len.toByte() else (len % 256).toByte()
        // The length field is the UTF-8 byte count plus 3, as low then high byte, e.g. 10 bytes
        // give 13 and 0.
        val cmdQr = byteArrayOf(0x1D, 0x28, 0x6B, ((len + 3) % 256).toByte(), ((len + 3) / 256).toByte(), 0x31, 0x50, 0x30) + qr.toByteArray(Charsets.UTF_8) + byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)
        sendCommand(cmdQr)

        lineFeed()
        format(1, 1, TicketFormatToPrint.AlineacionEnum.LEFT)
        RecordExceptionUtils.createLog("isBill")

    }

    /**
     * Text is only queued here. When spacers are needed, the line is cut to longitudLinea plus
     * half the offset, so FONT_B with isSam4s (offset 14) allows 7 extra characters. Each piece is
     * sent as GBK after the client's esc_t_euro prefix.
     */
    override fun printLine(linea: String) {
        try {
            var linea = linea
            linea = clearChars(linea)
            val spacers = ArrayList<String>()
            if (checkIfNeedSpacers(linea)) {
                spacers.addAll(addSpacers(linea))
                linea = linea.substring(0, longitudLinea + offset / 2)
            }

            val bytesLinea = linea.toByteArray(charset("GBK"))
            sendCommand(clientHelper.esc_t_euro)
            sendCommand(bytesLinea)
            for (spacer in spacers) {
                val bytesSpacer = spacer.toByteArray(charset("GBK"))
                sendCommand(clientHelper.esc_t_euro)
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
            sendCommand(clientHelper.esc_t_euro)
            sendCommand(bytesCmd)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

    }

    /**
     * Only queues; the bytes reach the printer on the next cutPaper or openCashDrawer.
     */
    override fun sendCommand(command: ByteArray): Boolean {
        queue.add(command)
        return true
    }

    /**
     * With isSam4s, FONT_B gets offset 14 and additional spacer 5 instead of 16 and 4. Other font
     * strings keep the current values.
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
            if (isSam4s) {
                spacerAdditional = 5
                offset = 14
                offsetDoubleWidth = 1
            } else {
                offset = 16
                offsetDoubleWidth = 1
            }
        }
        setFont(fontType)
    }

    /**
     * Synchronized on this instance, as sendAllData is, so two flushes cannot interleave their
     * queue handling.
     */
    @Synchronized
    private fun sendToPrinter() {
        try {
            RecordExceptionUtils.createLog("starting_sendToPrinter() queueIsNotEmpty:" + !queue.isEmpty())
            clientHelper.connectNetPrinter()
            // An empty queue still opens and closes the connection.
            if (!queue.isEmpty()) {
                if (!clientHelper.clientIsConnected()) {
                    // Two further connect attempts, three in total counting the one above.
                    for (i in 0..1) {
                        clientHelper.connectNetPrinter()
                        RecordExceptionUtils.createLog("connectingAttemptN: $i")
                        if (clientHelper.clientIsConnected()) {
                            break
                        }
                    }
                    // The choice rests on clientIsClosed rather than clientIsConnected. A closed
                    // client drops the pending job and clears the connection flag.
                    if (clientHelper.clientIsClosed()) {
                        queue.clear()
                        ErrorReason.isConnectedPrinterNet = false
                        RecordExceptionUtils.createLog("clearQueue")
                    } else {
                        ErrorReason.isConnectedPrinterNet = true
                        sendAllData()
                    }
                } else {
                    ErrorReason.isConnectedPrinterNet = true
                    sendAllData()
                }
            }
            RecordExceptionUtils.createLog("ending_sendToPrinter() queueIsEmpty:" + queue.isEmpty())
            clientHelper.clientClose()
        } catch (e: Exception) {
            RecordExceptionUtils.createLog("sendToPrinter_Exception: $e")
            ErrorReason.isConnectedPrinterNet = false
            runCatching { clientHelper.clientClose() }
        }
    }

    @Synchronized
    @Throws(IOException::class)
    private fun sendAllData() {
        // Needs a non-empty queue, which the caller checks. The first array seeds the buffer and
        // the rest are appended in order.
        var sendToSocket = queue.removeAt(0)
        for (a in queue) {
            sendToSocket += a
        }

        // Cleared before the write, so a failed write does not leave part of this job queued.
        queue.clear()
        clientHelper.clientWrite(sendToSocket)

        // Status is queried on the same connection after the write, before sendToPrinter closes
        // it.
        val printerStatus = checkPrinterStatus()
        ErrorReason.lastPrinterStatus = printerStatus
        Log.d(TAG, "sendAllData: Printer status after print: $printerStatus")
    }

    companion object {
        private const val TAG = "PrinterEthernet"
    }

    // Any failure while querying the status is reported as OK.
    private fun checkPrinterStatus(): ErrorReason.PrinterStatus {
        try {
            clientHelper.clientWrite(Command.DLE_EOT_Printer)
            Thread.sleep(100)

            // Each query waits 100 ms and reads up to 4 bytes. Only the first byte is examined,
            // and a null or empty reply skips that check.
            val statusBytes = clientHelper.clientRead(4)
            if (statusBytes != null && statusBytes.isNotEmpty()) {
                val status = statusBytes[0]
                val statusInt = status.toInt() and 0xFF
                val hexStatus = statusInt.toString(16)
                Log.d(TAG, "checkPrinterStatus: Received status byte: " + statusInt + "" + hexStatus + ")")

                // Bit 0x08 of the first reply triggers the offline query, whose bit 0x04 maps to
                // COVER_OPEN.
                if ((status.toInt() and 0x08) != 0) {
                    clientHelper.clientWrite(Command.DLE_EOT_Offline)
                    Thread.sleep(100)

                    val offlineBytes = clientHelper.clientRead(4)
                    if (offlineBytes != null && offlineBytes.isNotEmpty()) {
                        val offlineStatus = offlineBytes[0]
                        val offlineStatusInt = offlineStatus.toInt() and 0xFF
                        val hexOfflineStatus = offlineStatusInt.toString(16)
                        Log.d(TAG, "checkPrinterStatus: Offline status: " + offlineStatusInt + "" + hexOfflineStatus + ")")

                        if ((offlineStatus.toInt() and 0x04) != 0) {
                            Log.w(TAG, "checkPrinterStatus: Cover is open")
                            return ErrorReason.PrinterStatus.COVER_OPEN
                        }
                    }
                }
            }

            clientHelper.clientWrite(Command.DLE_EOT_Paper)
            Thread.sleep(100)

            val paperBytes = clientHelper.clientRead(4)
            if (paperBytes != null && paperBytes.isNotEmpty()) {
                val paperStatus = paperBytes[0]
                val paperStatusInt = paperStatus.toInt() and 0xFF
                val hexPaperStatus = paperStatusInt.toString(16)
                Log.d(TAG, "checkPrinterStatus: Paper status: " + paperStatusInt + "" + hexPaperStatus + ")")

                // Both bits of 0x60 must be set: 0x72 masks to 0x60 and yields NO_PAPER, while
                // 0x20 masks to 0x20 and falls through to OK.
                if ((paperStatus.toInt() and 0x60) == 0x60) {
                    Log.w(TAG, "checkPrinterStatus: No paper")
                    return ErrorReason.PrinterStatus.NO_PAPER
                }
            }

            return ErrorReason.PrinterStatus.OK
        } catch (e: Exception) {
            Log.e(TAG, "checkPrinterStatus: Error checking status", e)
            return ErrorReason.PrinterStatus.OK
        }
    }

}
