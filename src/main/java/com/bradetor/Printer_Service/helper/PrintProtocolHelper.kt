/*
 * Drives printing, test pages and the cash drawer through Printers objects, with a separate Epson
 * connection path alongside. One of the init overloads must run first: each stores the Context and
 * builds the ConnectionPrinterEpson that the print methods dereference with !!, and only the
 * DataPrinter overload sets up the register printer that openCashDrawer needs. The non-Epson
 * methods register a PrinterCallback and then call initialize(), and the output is written from
 * onPrinterReady. The Epson methods instead initialize the connection, finalize and re-create its
 * object, then print or test directly.
 */
package com.bradetor.Printer_Service.helper

import android.content.Context

import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.bradetor.Printer_Service.interfaces.PrinterCallback
import com.bradetor.Printer_Service.model.DataPrinter
import com.bradetor.Printer_Service.printers.Printers
import com.bradetor.Printer_Service.util.epson.ConnectionPrinterEpson

class PrintProtocolHelper {

    private val TAG = "PrintProtocolHelper"
    private var sCtx: Context? = null
    private var sPrinterPackage: PrinterPackage? = null
    private var sPrinterRegister: Printers? = null
    private var sPathPrinterRegister: String? = null

    private var sDataPrinterPackage: String? = null

    private var sPrinterEpson: ConnectionPrinterEpson? = null

    companion object {
        /**
         * Held in the companion, so the instance returned by getInstance is shared by every
         * PrintProtocolHelper object.
         */
        var _Instance: PrintProtocolHelper? = null
    }

    //region Configuración

    fun getInstance(): PrintProtocolHelper {
        // Lazily creates the shared instance on the first call; later calls return that same
        // object, with no locking around the check.
        if (_Instance == null) {
            _Instance = PrintProtocolHelper()
        }
        return _Instance!!
    }

    @Throws(Exception::class)
    fun init(ctx: Context, printerPackage: PrinterPackage?) {
        this.sCtx = ctx
        this.sPrinterPackage = printerPackage

        this.sPrinterEpson = ConnectionPrinterEpson(ctx)
    }

    @Throws(Exception::class)
    fun initPYA(ctx: Context?, printerPackage: String?) {
        this.sCtx = ctx
        this.sDataPrinterPackage = printerPackage

        this.sPrinterEpson = ConnectionPrinterEpson(ctx!!)
    }

    @Throws(Exception::class)
    fun init(ctx: Context, dataPrinter: DataPrinter) {
        this.sCtx = ctx
        this.sPrinterEpson = ConnectionPrinterEpson(ctx)
        // Resolved once here and kept for openCashDrawer; both the path argument and
        // sPathPrinterRegister are empty strings.
        this.sPrinterRegister = Printers.getInstance(this.sCtx, dataPrinter.printModel, "", dataPrinter.fontType)
        this.sPathPrinterRegister = ""
    }

    //endregion

    //region Imresión

    fun print(dataPrinter: DataPrinter) {
       // Requires init(ctx, printerPackage) first, since sPrinterPackage is dereferenced with !!;
       // each ticket printer in the package is passed to callPrint with its own format list.
       var printers =  Printers.getInstance(this.sCtx, dataPrinter.printModel, "", dataPrinter.fontType)
        for (ticketPrinter in sPrinterPackage!!.ticketPrinters) {
            this.callPrint(printers, ticketPrinter.printerModelList, false)
        }
    }

    @Throws(Exception::class)
    fun printPYA(dataPrinter: DataPrinter) {
        var printers =  Printers.getInstance(this.sCtx, dataPrinter.printModel, "", dataPrinter.fontType)
        // A null format list with isPYA true makes the ready callback print from
        // sDataPrinterPackage, so initPYA must have run first.
        this.callPrint(printers, null, true)
    }

    @Throws(Exception::class)
    fun printEpson(dataPrinter: DataPrinter) {
        var printers =  Printers.getInstance(this.sCtx, dataPrinter.printModel, "", dataPrinter.fontType)

        if (printers == null) {
            throw Exception("No hay una impresora configurada")
        }

        for (ticketPrinter in sPrinterPackage!!.ticketPrinters) {
            // The connection is re-initialized for every ticket printer; when initialize returns
            // false, that ticket is skipped without an error.
            if (this.sPrinterEpson!!.initialize(printers)) {
                this.sPrinterEpson!!.finalizeObject()
                this.sPrinterEpson!!.initializeObject()
                this.sPrinterEpson!!.print(ticketPrinter.printerModelList, dataPrinter.fontType)
            }
        }
    }

    /**
     * If printer is null, nothing is printed and no error is raised. The callback is assigned
     * before initialize() so it is already in place when readiness is reported. Exceptions thrown
     * while printing inside it are only printed to the stack trace, while a false initialize()
     * reaches the caller as an exception.
     */
    @Synchronized
    private fun callPrint(printer: Printers?, ticketPrinters: List<TicketFormatToPrint>?, isPYA: Boolean) {
        if (printer != null) {
            printer.printerCallback = object : PrinterCallback {
                override fun onPrinterReady() {
                    printer.delayActivated = false
                    try {
                        if (isPYA) {
                            PrintHelper().printPYA(sCtx!!, printer, sDataPrinterPackage!!)
                        } else {
                            PrintHelper().print(ticketPrinters!!, printer, false, false)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            if (!printer.initialize()) {
                throw Exception("Impresora no detectada, revise la conexion usb")
            }
        }
    }

    @Throws(Exception::class)
    fun sCallPrintTest(dataPrinter:DataPrinter) {
        var printers =  Printers.getInstance(this.sCtx, dataPrinter.printModel, "", dataPrinter.fontType)
        if (printers != null) {
            printers.printerCallback = object : PrinterCallback {
                override fun onPrinterReady() {
                    printers.delayActivated = false
                    // Test output is followed by end() once the printer reports ready; a null
                    // Printers makes the method return quietly.
                    printers.test()
                    printers.end()
                }
            }
            if (!printers.initialize()) {
                throw Exception("Impresora no detectada, revise la conexion usb")
            }
        }
    }

    @Throws(Exception::class)
    fun sCallPrintEpsonTest(dataPrinter: DataPrinter) {
        var printers =  Printers.getInstance(this.sCtx, dataPrinter.printModel, "", dataPrinter.fontType)
        // The path is cleared before initialize; printers!! throws if getInstance returned null.
        this.sPrinterEpson!!.setPathPrinter("")
        if (this.sPrinterEpson!!.initialize(printers!!)) {
            this.sPrinterEpson!!.finalizeObject()
            this.sPrinterEpson!!.initializeObject()
            this.sPrinterEpson!!.test(dataPrinter.fontType)

        }
    }
    //endregion

    //region Cajon Registradora
    @Throws(Exception::class)
    fun openCashDrawer() {
        // Does nothing unless init(ctx, dataPrinter) set sPrinterRegister; the drawer opens and
        // end() runs from the ready callback.
        if (this.sPrinterRegister != null) {
            this.sPrinterRegister!!.printerCallback = object : PrinterCallback {
                override fun onPrinterReady() {
                    sPrinterRegister!!.openCashDrawer()
                    sPrinterRegister!!.end()
                }
            }

            if (!this.sPrinterRegister!!.initialize()) {
                throw Exception("Impresora no detectada, revise la conexion usb")
            }
        }
    }
    //endregion
}
