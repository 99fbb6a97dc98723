/*
 * Builds Epson receipt jobs from ticket rows and sends them over USB through the epos2 Printer,
 * blocking the caller until the printer reports the job back. The Printer, the connection flag,
 * the send counter and the finish flag live in the companion object, so every instance shares
 * them. The expected order is initialize to open USB and read the product name, then
 * initializeObject to build the Printer and register this class as listener, then test or print,
 * and finalizeObject to detach. print queues commands, printData connects and sends, and
 * onPtrReceive disconnects and sets isFinished, which ends the caller's wait.
 */
package com.bradetor.Printer_Service.util.epson

import android.content.Context
import android.util.Log

import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.ar.calneno.printerPackpageProtocol.model.helper.ConvertHelper
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import com.bradetor.Printer_Service.printers.Printers
import com.bradetor.Printer_Service.printers.usb.PrinterEpsonTmt20Usb
import com.bradetor.Printer_Service.util.ErrorReason

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConnectionPrinterEpson(private val mCtx: Context) : ReceiveListener {

    /**
     * Milliseconds slept between disconnect retries while the printer answers ERR_PROCESSING.
     */
    private val DISCONNECT_INTERVAL = 500

    private val TAG = ConnectionPrinterEpson::class.java.simpleName

    companion object {
        /**
         * Null until initializeObject succeeds and again after finalizeObject; test, print and
         * printData each check it before use.
         */
        private var mPrinter: Printer? = null

        // Flag para saber si ya se conecto a la impresora
        @Volatile
        private var isConnected = false
        // Contador de cuantas veces se enviaron datos a la impresora
        private var countSendData = 0
        // Flag para saber si se termino de imprimir todo un ticket
        @Volatile
        private var isFinished = false
    }

    private var pathPrinter: String? = null
    /**
     * Product name stored by initialize; while it is empty getPrinterSerie falls back to TM_T20.
     */
    private var epsonSerie = ""

    /**
     * Prints the wrapper's test page in the given font and waits like print does, but it is not
     * synchronized and has no catch that reports the USB state.
     */
    fun test(fontType: String) {
        if(mPrinter == null)
            throw IllegalArgumentException("No tiene un impresora configurada")

        val printerEpsonTmt20Usb = PrinterEpsonTmt20Usb(mPrinter!!)
        printerEpsonTmt20Usb.setFont(fontType)
        printerEpsonTmt20Usb.test()
        // Cleared before sending, so only a disconnect run after this send can end the wait below.
        isFinished = false

        if (!printData()) {
            throw Exception("Error al imprimir, impresora no conectada")
        }
        // Polls every 10 ms with no timeout; it returns only after disconnectPrinter runs with
        // cleanBuffer true.
        while (!isFinished)
            Thread.sleep(10)

        // Resetear el flag
        isFinished = false

    }

    /**
     * Serialises print calls on this instance, while the Printer and flags it uses are shared
     * through the companion object.
     */
    @Synchronized
    fun print(tickets : List<TicketFormatToPrint>, fontType: String){

        if(mPrinter == null)
            throw IllegalArgumentException("No tiene un impresora configurada")

        val printerEpsonTmt20Usb = PrinterEpsonTmt20Usb(mPrinter!!)

        printerEpsonTmt20Usb.setFont(fontType)

        try {
            if(tickets.isNotEmpty()){

                var i = 0
                for(ticket in tickets){

                    // Called before every row, including line-feed rows.
                    printerEpsonTmt20Usb.cancelCurrentFormat()
                    // Per-row try: a row that throws is logged and skipped, and the remaining rows
                    // are still queued.
                    try {
                        // Rows are matched in priority order: line feed, separator, barcode, QR,
                        // image, then text chosen by which alignment fields are non-empty. The
                        // first match wins, and its continue also skips i++, so i counts only rows
                        // that throw or reach printLine("ERROR"), not list positions.
                        if (ticket.isIsLinefeed) {
                            printerEpsonTmt20Usb.lineFeed()
                            continue
                        }

                        if (ticket.separadorHorizontal != null) {
                            val separador = ticket.separadorHorizontal
                            // The local copy lets the compiler smart-cast the nullable property.
                            if (separador != null) {
                                printerEpsonTmt20Usb.sendSeparadorHorizontal(separador,true)
                            }
                            continue
                        }

                        if (ticket.isBarcodeToPrint) {
                            printerEpsonTmt20Usb.printBarCode(
                                ticket.barcodeTypeEnum,
                                ticket.textAlignLeft
                            )
                            continue
                        }

                        if (ticket.isQRToPrint) {
                            // The QR is built from the left-aligned text with the argument 320; a
                            // null result prints nothing for this row.
                            val qr = ConvertHelper.qrConvert(ticket.textAlignLeft, 320)
                            if (qr != null) {
                                printerEpsonTmt20Usb.printBitmap(qr, qr.width, qr.height)
                            }
                            continue
                        }

                        if (ticket.isIsImgToPrint) {
                            val logo = ConvertHelper.getBitmapImage(ticket.imgToPrint)
                            if (logo != null) {
                                // Landscape logos are passed as (width, 200), portrait as (200,
                                // height), square as (200, 200); e.g. 600×300 gives (600, 200) and
                                // 300×600 gives (200, 600).
                                val bmResized = when {
                                    logo.width > logo.height -> ConvertHelper.getResizedBitmap(
                                        logo,
                                        logo.width,
                                        200
                                    )
                                    logo.width < logo.height -> ConvertHelper.getResizedBitmap(
                                        logo,
                                        200,
                                        logo.height
                                    )
                                    else -> ConvertHelper.getResizedBitmap(logo, 200, 200)
                                }

                                printerEpsonTmt20Usb.printBitmap(
                                    bmResized,
                                    bmResized.width,
                                    bmResized.height
                                )
                            }
                            continue
                        }

                        // These seven checks cover every combination with at least one non-empty
                        // field; e.g. left "Total", empty center and right "12.00" goes to
                        // printLeftRightTogether.
                        if (ticket.textAlignLeft.isNotEmpty() && ticket.textAlignCenter.isEmpty() && ticket.textAlignRight.isEmpty()) {
                            PrinterEpsonUtil.printOnly(ticket,
                                printerEpsonTmt20Usb,
                                TicketFormatToPrint.AlineacionEnum.LEFT
                            )
                            continue
                        }

                        if (ticket.textAlignLeft.isEmpty() && ticket.textAlignCenter.isNotEmpty() && ticket.textAlignRight.isEmpty() ){
                            PrinterEpsonUtil.printOnly(ticket,
                                printerEpsonTmt20Usb,
                                TicketFormatToPrint.AlineacionEnum.CENTER
                            )
                            continue
                        }

                        if (ticket.textAlignLeft.isEmpty() && ticket.textAlignCenter.isEmpty() && ticket.textAlignRight.isNotEmpty() ){
                            PrinterEpsonUtil.printOnly(ticket,
                                printerEpsonTmt20Usb,
                                TicketFormatToPrint.AlineacionEnum.RIGHT
                            )
                            continue
                        }

                        if (ticket.textAlignLeft.isNotEmpty() && ticket.textAlignCenter.isNotEmpty() && ticket.textAlignRight.isEmpty() ){
                            PrinterEpsonUtil.printLeftCenterTogether(ticket, printerEpsonTmt20Usb)
                            continue
                        }

                        if (ticket.textAlignLeft.isNotEmpty() && ticket.textAlignCenter.isEmpty() && ticket.textAlignRight.isNotEmpty() ){
                            PrinterEpsonUtil.printLeftRightTogether(ticket, printerEpsonTmt20Usb)
                            continue
                        }

                        if (ticket.textAlignLeft.isEmpty() && ticket.textAlignCenter.isNotEmpty() && ticket.textAlignRight.isNotEmpty() ){
                            PrinterEpsonUtil.printCenterRightTogether(ticket, printerEpsonTmt20Usb)
                            continue
                        }

                        if (ticket.textAlignLeft.isNotEmpty() && ticket.textAlignCenter.isNotEmpty() && ticket.textAlignRight.isNotEmpty() ){
                            PrinterEpsonUtil.printThreeSide(ticket, printerEpsonTmt20Usb)
                            continue
                        }

                        // The case left over after the seven checks: all three fields empty, which
                        // is logged and skipped.
                        if (ticket.textAlignLeft.isEmpty() && ticket.textAlignCenter.isEmpty() && ticket.textAlignRight.isEmpty() ) {
                            Log.e("NC","No hay texto para imprimir")
                            continue
                        }
                        printerEpsonTmt20Usb.printLine("ERROR")
                    } catch (exLineToPrint: Exception) {
                        Log.e(TAG, "print: Error al imprimir la linea$i")
                        Log.e(TAG, "e:" + exLineToPrint.message)
                    }
                    i++
                }
                // Two line feeds and a cut end the job; they are queued only for a non-empty list.
                printerEpsonTmt20Usb.lineFeed()
                printerEpsonTmt20Usb.lineFeed()
                printerEpsonTmt20Usb.cutPaper()

                // Sends everything queued on the Printer since this call began; false means
                // connect or send failed, and it becomes an exception for the catch below.
                if (!printData()) {

                    throw Exception("Error al imprimir, impresora no conectada")
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // The ticket was not sent, so no callback will end the wait: the caller is told instead.
            ErrorReason.setConnectedPrinterUsb(false)
            throw e
        }
        // Blocks until onPtrReceive's disconnect sets isFinished. An empty list sends no job, so
        // there is nothing to wait for.
        while (tickets.isNotEmpty() && !isFinished)
            Thread.sleep(10)

        // Resetear el flag
        isFinished = false
    }

    /**
     * Opens the USB device and keeps its product name for getPrinterSerie, returning openusb's
     * result. The !! throws if the name is null even after a successful open. Call it before
     * initializeObject so the series lookup has a name.
     */
    fun initialize(printer: Printers): Boolean {

        val resultOpenUsb = printer.openusb()
        epsonSerie =
            printer.mEpsonProductName!!

        return resultOpenUsb

    }

    fun initializeObject(): Boolean {

        try {
            // If construction throws, the error is logged, false is returned and mPrinter keeps
            // its previous value.
            mPrinter = Printer(getPrinterSerie(), 0, mCtx)
        } catch (e: Exception) {
            Log.e(TAG, "initializeObject(): Failed to initialize Epson printer", e)
            return false
        }

        // Registers this instance so onPtrReceive runs when a sent job is reported back.
        mPrinter?.setReceiveEventListener(this)


        return true
    }

    fun finalizeObject() {
        if (mPrinter == null) {
            return
        }
        // The listener is detached before the reference is dropped, so later callbacks do not
        // reach this instance.
        mPrinter!!.setReceiveEventListener(null)
        mPrinter = null
    }

    fun setPathPrinter(pathPrinter: String) {
        this.pathPrinter = pathPrinter
    }

    /**
     * Si no se puede convertir la serie del puerto USB, se usa con el valor por defecto
     * @return Serie de la impresora Epson
     */
    private fun getPrinterSerie(): Int {

        // The lookup tries an exact match in strEpsonSeries first, then any entry contained in the
        // product name; the first match in list order wins, and any miss returns TM_T20.
        if (epsonSerie == "") {
            return Printer.TM_T20
        }

        var epsonStr =
            EpsonSeries.strEpsonSeries.filter { serie -> serie == epsonSerie }
        if (epsonStr.isEmpty()) {
            epsonStr =
                EpsonSeries.strEpsonSeries.filter { serie -> epsonSerie.contains(serie) }
        }

        if (epsonStr.isEmpty()) {
            return Printer.TM_T20
        }

        return EpsonSeries.epsonSeries[epsonStr[0]] ?: return Printer.TM_T20
    }

    /**
     * Connects if needed and sends the queued commands, reporting USB state through ErrorReason.
     */
    private fun printData(): Boolean {

        if (mPrinter == null) {
            return false
        }

        if (!connectPrinter()) {
            // A failed connect discards the queued commands, so they are not sent with the next
            // job.
            mPrinter!!.clearCommandBuffer()
            return false
        }

        try {
            // On the first send after a disconnect countSendData goes from 0 to 1. On a later send
            // while still connected, the session is closed with cleanBuffer false, which keeps the
            // buffer and sets isFinished false, and reopened before sending; that disconnect
            // resets the counter to 0.
            if (countSendData > 0) {
                disconnectPrinter(false)
                if (!connectPrinter()) {
                    mPrinter!!.clearCommandBuffer()
                    return false
                }
                mPrinter!!.sendData(Printer.PARAM_DEFAULT)
            } else {
                mPrinter!!.sendData(Printer.PARAM_DEFAULT)
                countSendData += 1
            }

        } catch (e: Exception) {
            // On send failure the buffer is cleared, USB is reported down and a disconnect is
            // tried; if that also throws, the whole app process is killed.
            mPrinter!!.clearCommandBuffer()
            ErrorReason.setConnectedPrinterUsb(false)
            Log.d("NC_EPSON", "error sendData: ${e.message}")
            try {
                mPrinter!!.disconnect()

            } catch (e: Exception) {
                ErrorReason.setConnectedPrinterUsb(false)
                Log.d("NC_EPSON", "error disconnect: ${e.message}")
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            return false
        }
        // USB is reported as connected only after sendData returned without throwing.
        ErrorReason.setConnectedPrinterUsb(true)
        return true
    }

    override fun onPtrReceive(
        printerObj: Printer?,
        code: Int,
        status: PrinterStatusInfo?,
        printJobId: String?
    ) {
        // The work moves to an IO coroutine because disconnectPrinter may sleep and retry; code
        // and status are not inspected, so any reported result ends the caller's wait.
        CoroutineScope(Dispatchers.IO).launch {
            disconnectPrinter()
        }
    }

    // region Connect & Disconnect
    private fun connectPrinter(): Boolean {
        if (mPrinter == null) {
            return false
        }

        try {
            // isConnected keeps repeated calls from reconnecting an open session; only
            // disconnectPrinter or a failed connect resets it.
            if (!isConnected) {
                mPrinter!!.connect("USB:", Printer.PARAM_DEFAULT)
                isConnected = true
            }
        } catch (e1: Exception) {
            Log.d("NC_EPSON", "error connect: ${e1.message}")
            isConnected = false
            return false
        }

        return true

    }

    private fun disconnectPrinter(cleanBuffer: Boolean = true) {

        if (mPrinter != null) {
            // Retries every DISCONNECT_INTERVAL ms while the printer answers ERR_PROCESSING; any
            // other error is logged and the printer is treated as disconnected.
            while (true) {
                try {
                    mPrinter!!.disconnect()
                } catch (e: Exception) {
                    if(e is Epos2Exception){
                        // Reintentar mientras la impresora siga procesando
                        if (e.errorStatus == Epos2Exception.ERR_PROCESSING) {
                            try {
                                Thread.sleep(DISCONNECT_INTERVAL.toLong())
                            } catch (e: java.lang.Exception) {
                                continue
                            }
                            continue
                        }
                        Log.d("NC_EPSON", "disconnect")
                    }else {
                        Log.d("NC_EPSON", "disconnect")
                    }
                }
                isConnected = false
                countSendData = 0
                break
            }
            // isFinished becomes true only on the callback path, where cleanBuffer defaults to
            // true; printData's internal disconnect passes false so a waiting caller is not
            // released early.
            isFinished = cleanBuffer
            if (cleanBuffer) {
                mPrinter!!.clearCommandBuffer()
            }
        }
    }

    // endregion
}
