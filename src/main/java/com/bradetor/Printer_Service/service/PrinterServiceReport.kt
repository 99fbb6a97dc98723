/*
 * Runs as an Android bound service that lets client apps print jobs, send raw byte commands, test
 * printer connections, assign device paths to printer roles and list printers. Each binder call
 * takes a JSON string that Gson decodes into a model and hands to printAction, sendRawToPrinter or
 * connectionTest. Those methods dispatch on printerType: NET and BT by exact match, and every
 * other value goes to the USB code. They write a PrinterResponse into a volatile field, and the
 * waiting binder thread serializes that response back to JSON. Four companion path fields, one per
 * printerOut role, are written by changePrinter or a USB test and read by raw USB sends.
 * ErrorReason flags and status are read after each send and then reset.
 */
package com.bradetor.Printer_Service.service

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.bradetor.Printer_Service.PrinterServiceAIDL
import com.bradetor.Printer_Service.connectionType.BTPrinters
import com.bradetor.Printer_Service.connectionType.NetworkPrinters
import com.bradetor.Printer_Service.connectionType.USBPrinters
import com.bradetor.Printer_Service.helper.CallComanderaPrintHelper
import com.bradetor.Printer_Service.model.BtDevicesInfo
import com.bradetor.Printer_Service.model.DataPrinter
import com.bradetor.Printer_Service.model.DataPrinterTest
import com.bradetor.Printer_Service.model.InfoPrinter
import com.bradetor.Printer_Service.model.PrinterResponse
import com.bradetor.Printer_Service.model.SavePrinter
import com.bradetor.Printer_Service.printers.Printers
import com.bradetor.Printer_Service.util.ErrorReason
import com.bradetor.Printer_Service.util.PrintersTable
import com.bradetor.Printer_Service.util.RecordExceptionUtils
import com.bradetor.Printer_Service.util.bluetooth.BluetoothUtil
import java.net.InetSocketAddress
import java.net.Socket
import java.util.LinkedList
import java.util.Queue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Keeps the per-instance answer fields and the binder here, while the role paths and printer
 * catalogs sit in the companion object and are shared by every instance in the process.
 */
class PrinterServiceReport : Service() {
    /**
     * Companion members are static state, so the stored paths and the queue outlive any single
     * binding or service instance.
     */
    companion object {

        private const val TAG = "PrinterServiceReport"
        /**
         * Holds decoded jobs between sendCommandToPrinter adding one and polling it back. It is a
         * plain LinkedList with no locking of its own, and the binder method that uses it is
         * synchronized.
         */
        var queueDataPrinter: Queue<DataPrinter> = LinkedList()

        @JvmStatic
        var pathPrinterBar = ""
            private set
        /**
         * Path for the PRINTER_SECONDARY role, written and read along the same routes as
         * pathPrinterBar.
         */
        @JvmStatic
        var pathPrinterKitchen = ""
            private set
        /**
         * Path for the ADDITIONAL_PLACE_PRINTER role, written and read along the same routes as
         * pathPrinterBar.
         */
        @JvmStatic
        var pathPrinterAdditional = ""
            private set
        /**
         * Path for the PRINTER_REGISTER role, written and read along the same routes as
         * pathPrinterBar.
         */
        @JvmStatic
        var pathPrinterRegister = ""
            private set

        // Se reinicia cada vez que se consultan las impresoras USB
        @JvmStatic
        var samePrinterConnected = false
            private set

        /**
         * Fixed catalog of eight network entries, each with a display name, a model key and a
         * default path, which getPrinterList appends after the USB entries. Two pairs of entries
         * share the same path, so the path alone does not identify an entry.
         */
        private val networkPrinters = ArrayList<InfoPrinter>(mutableListOf(
            InfoPrinter(
                name = "3NSTAR RPT004/006 (NET)",
                model = "8022",
                path = "192.168.123.100"
            ),
            InfoPrinter(
                name = "3NSTAR RPT008 (NET)",
                model = "1659",
                path = "192.168.123.150"
            ),
            InfoPrinter(
                name = "SAM4S (NET)",
                model = "7306",
                path = "192.168.123.99"
            ),
            InfoPrinter(
                name = "HPRT TP80BE (NET)",
                model = "8401",
                path = "192.168.123.101"
            ),
            InfoPrinter(
                name = "HASAR (NET)",
                model = "1137",
                path = "192.168.123.123"
            ),
            InfoPrinter(
                name = "SEITON (NET)",
                model = "26728",
                path = "192.168.123.154"
            ),
            InfoPrinter(
                name = "HPRT TP80K (NET)",
                model = "10927",
                path = "192.168.123.101"
            ),
            InfoPrinter(
                name = "TELPO M804 (NET)",
                model = "1155",
                path = "192.168.123.100"
            ),
        ))

        /**
         * Single Bluetooth catalog entry with no path. getPrinterList lists it last.
         */
        private val bluetoothPrinters = ArrayList<InfoPrinter>(mutableListOf(
            InfoPrinter(
                name = "3NSTAR RPT006 (BT)",
                model = "8137"
            )
        ))

        /**
         * In this class it is read only by getDetectedNetworkPrinters, which needs every entry to
         * carry a non-null path.
         */
        private val detectedNetworkPrinters = ArrayList<InfoPrinter>()

    }
    @Volatile
    private var responsePrintGeneric: PrinterResponse? = null
    /**
     * Written by connectionTest on an IO coroutine while the binder thread polls it, so the
     * volatile read is what lets the loop see the answer.
     */
    @Volatile
    private var responseConnectionTest: PrinterResponse? = null

    // Path de la impresora USB identificada en la última prueba de conexión
    private var pathPrinterResponse = ""

    /**
     * Returns the base result, so the system does not call onRebind for later bindings.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Only an intent whose action is servicePrinterBinder gets the AIDL binder. A null intent
        // or any other action returns null, and that refuses the bind.
        return when (intent?.action) {
            "servicePrinterBinder" -> servicePrinterBinder
            else -> null
        }
    }

    /**
     * The calls that poll a shared response field are synchronized on this binder, so concurrent
     * clients take turns and each gets its own result.
     */
    private val servicePrinterBinder = object : PrinterServiceAIDL.Stub() {
        // Decodes a print job, runs printAction and returns its PrinterResponse as JSON.
        // runBlocking returns only after printAction has finished on this binder thread, so the
        // poll that follows normally finds the value at once. Setting the field to null first
        // keeps a previous job's answer from being returned.
        @Synchronized
        override fun sendCommandToPrinter(dataRecv: String): String {
            Log.d(TAG, "sendCommandToPrinter(): dataRecv -> $dataRecv")
            run {
                val dataPrinter = Gson().fromJson(dataRecv, DataPrinter::class.java)
                // The job is queued and then polled straight back, so printAction receives the
                // head of the queue, which is this job when the queue was empty before. If Gson
                // yields null, for example for an empty string, that null is queued and
                // printAction answers with code 701.
                queueDataPrinter.add(dataPrinter)
                this@PrinterServiceReport.responsePrintGeneric = null
                runBlocking { printAction(queueDataPrinter.poll())}

                // Polls every 10 ms while holding the binder lock, so the other synchronized calls
                // wait until this answer exists.
                while (this@PrinterServiceReport.responsePrintGeneric == null) {
                    Thread.sleep(10)
                }
                // The !! holds because the loop above exits only once the field is non-null.
                return Gson().toJson(this@PrinterServiceReport.responsePrintGeneric!!)
            }
        }

        // Sends caller-built bytes unchanged to the printer described by the JSON. It follows the
        // same reset, run and poll order as sendCommandToPrinter, and the answer comes from
        // sendRawToPrinter through responsePrintGeneric. Unlike that method, it does not go
        // through the queue.
        @Synchronized
        override fun sendRawCommandToPrinter(dataPrinter: String, rawCommands: ByteArray): String {
            Log.d(TAG, "sendRawCommandToPrinter(): dataPrinter -> $dataPrinter")

            val printerModel = Gson().fromJson(dataPrinter, DataPrinter::class.java)
            this@PrinterServiceReport.responsePrintGeneric = null

            runBlocking { sendRawToPrinter(printerModel, rawCommands)}

            while (this@PrinterServiceReport.responsePrintGeneric == null) {
                Thread.sleep(10)
            }

            return Gson().toJson(this@PrinterServiceReport.responsePrintGeneric!!)
        }


        // Runs connectionTest on an IO coroutine and blocks this binder thread until
        // responseConnectionTest is written, then returns that answer as JSON. The method is
        // synchronized, so a second test waits for the first to finish and the shared field holds
        // one test's answer at a time.
        @Synchronized
        override fun testConnection(dataTest: String): String {
            Log.d(TAG, "testConnection(): dataTest -> $dataTest")

            // A null decode is passed through, and connectionTest answers it with code 701.
            val dataPrinterTest = Gson().fromJson(dataTest, DataPrinterTest::class.java)
            this@PrinterServiceReport.responseConnectionTest = null

            // Usar una corrutina en lugar de runBlocking para llamar a connectionTest
            CoroutineScope(Dispatchers.IO).launch {
                connectionTest(dataPrinterTest)
            }

            // The coroutine writes the answer from another thread. This 10 ms poll relies on
            // responseConnectionTest being volatile.
            while (this@PrinterServiceReport.responseConnectionTest == null) {
                Thread.sleep(10)
            }

            return Gson().toJson(this@PrinterServiceReport.responseConnectionTest!!)
        }

        // Stores the path a client chose for one printer role. printerOut selects which of the
        // four companion paths changes. Any other value changes none of them, and the call still
        // returns OK. Unlike the polling calls, this method is not synchronized.
        override fun changePrinter(dataPrinter: String): String {
            Log.d(TAG, "changePrinter(): dataPrinter -> $dataPrinter")
            val savePrinter = Gson().fromJson(dataPrinter, SavePrinter::class.java)
            Log.d(TAG, "changePrinter(): printerModel -> ${savePrinter.printerModel}")
            Log.d(TAG, "changePrinter(): pathPrinter  -> ${savePrinter.pathPrinter}")
            Log.d(TAG, "changePrinter(): printerOut   -> ${savePrinter.printerOut}")

            val responseModel = DataPrinter(
                "",
                savePrinter.printerModel,
                "",
                "",
                savePrinter.printerOut,
                "",
                "",
                ""
            )

            // The same role-to-field mapping appears in sendRawToUsbPrinter and setPathPrinter. A
            // role added here must be added there too, or raw USB sends for that role fall back to
            // an empty path.
            when (savePrinter.printerOut) {
                "PRINTER_PRIMARY" ->
                    pathPrinterBar = savePrinter.pathPrinter
                "ADDITIONAL_PLACE_PRINTER" ->
                    pathPrinterAdditional = savePrinter.pathPrinter
                "PRINTER_SECONDARY" ->
                    pathPrinterKitchen = savePrinter.pathPrinter
                "PRINTER_REGISTER" ->
                    pathPrinterRegister = savePrinter.pathPrinter
            }

            return "OK"
        }

        // Returns fixed text rather than a list. Connected USB printers reach clients through
        // getPrinters instead.
        override fun getConnectedUsbPrinters(): String {
            Log.d(TAG, "getConnectedUsbPrinters()")
            return "not use"
        }

        // Serializes the paired-device info. When Bluetooth permission is missing it returns a map
        // holding an Error entry and also starts a permission request.
        override fun getBtPrinters(): String {
            Log.d(TAG, "getBtDevices()")
            return Gson().toJson(this@PrinterServiceReport.getBtDevices())
        }

        // Returns the combined list from getPrinterList as a JSON array of InfoPrinter entries.
        override fun getPrinters(): String {
            Log.d(TAG, "getPrinters()")
            return Gson().toJson(this@PrinterServiceReport.getPrinterList())
        }
    }

    /*
        Envía comandos RAW a la impresora según el tipo de conexión
         */
    fun sendRawToPrinter(dataPrinter: DataPrinter, rawCommands: ByteArray) {
        // NET and BT are matched exactly, and every other printerType, including USB, empty or
        // unknown values, takes the USB branch. Each branch sends, builds the answer from the
        // ErrorReason flag and lastPrinterStatus the sender just set, then resets both so the next
        // job starts from false and OK. An exception anywhere is answered with
        // validateConnection(false), which gives the failure code for the type.
        try {
            // Determinar tipo de conexión y enviar
            when (dataPrinter.printerType) {
                "NET" -> {
                    sendRawToNetPrinter(dataPrinter, rawCommands)
                    // validateConnection checks status before the flag. The NET sender sets
                    // lastPrinterStatus to OK and never changes it, so this branch answers only 0
                    // or 702.
                    responsePrintGeneric = validateConnection(ErrorReason.isConnectedPrinterNet, dataPrinter, ErrorReason.lastPrinterStatus)

                    // Resetear estados
                    ErrorReason.isConnectedPrinterNet = false
                    ErrorReason.lastPrinterStatus = ErrorReason.PrinterStatus.OK
                }
                "BT" -> {
                    sendRawToBtPrinter(dataPrinter, rawCommands)
                    // The Bluetooth sender stores the status read after the write. A NO_PAPER or
                    // COVER_OPEN status therefore gives 708 or 709 even though the flag is true.
                    responsePrintGeneric = validateConnection(ErrorReason.isConnectedPrinterBt, dataPrinter, ErrorReason.lastPrinterStatus)

                    // Resetear estados
                    ErrorReason.isConnectedPrinterBt = false
                    ErrorReason.lastPrinterStatus = ErrorReason.PrinterStatus.OK
                }
                else -> { // USB
                    sendRawToUsbPrinter(dataPrinter, rawCommands)
                    responsePrintGeneric = validateConnection(ErrorReason.isConnectedPrinterUsb, dataPrinter, ErrorReason.lastPrinterStatus)

                    // Resetear estados
                    ErrorReason.isConnectedPrinterUsb = false
                    ErrorReason.lastPrinterStatus = ErrorReason.PrinterStatus.OK
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "sendRawToPrinter() failed", e)
            responsePrintGeneric = validateConnection(false, dataPrinter)
        }
    }

    /**
     * Opens a TCP socket to the host in dataPrinter.ethernet, writes the bytes and closes the
     * socket. The connected flag becomes true only after both write and flush return, so a timeout
     * or a refused connection leaves it false. No status is read back over this socket, so
     * lastPrinterStatus stays OK.
     */
    private fun sendRawToNetPrinter(dataPrinter: DataPrinter, rawCommands: ByteArray) {
        ErrorReason.isConnectedPrinterNet = false
        ErrorReason.lastPrinterStatus = ErrorReason.PrinterStatus.OK

        val ip = dataPrinter.ethernet
        val port = 9100

        var socket: Socket? = null
        try {
            socket = Socket()
            // The connect timeout is 10 000 ms, so an unreachable host holds the binder call for
            // about ten seconds before 702 is answered.
            socket.connect(InetSocketAddress(ip, port), 10_000)
            socket.soTimeout = 1_000 // evita que read() quede bloqueado

            socket.getOutputStream().write(rawCommands)
            socket.getOutputStream().flush()

            ErrorReason.isConnectedPrinterNet = true

        } catch (e: Exception) {
            Log.e(TAG, "sendRawToNetPrinter() error", e)
            ErrorReason.isConnectedPrinterNet = false
        } finally {
            // Closing in finally releases the socket on success and failure alike. A failure to
            // close is ignored, so it cannot change the flag already set.
            try { socket?.close() } catch (_: Exception) {}
        }
    }


    /**
     * Connects to the Bluetooth address held in dataPrinter.ethernet. On success it writes the
     * bytes, stores the printer status read afterwards and marks the flag true. When connectBt
     * returns false nothing is written, and the flag and status stay false and OK.
     */
    private fun sendRawToBtPrinter(dataPrinter: DataPrinter, rawCommands: ByteArray) {
        ErrorReason.isConnectedPrinterBt = false
        ErrorReason.lastPrinterStatus = ErrorReason.PrinterStatus.OK

        if (BTPrinters(dataPrinter, applicationContext).connectBt(dataPrinter.ethernet)) {
            BTPrinters.write(rawCommands)
            val status = BTPrinters.checkPrinterStatus()
            ErrorReason.lastPrinterStatus = status
            ErrorReason.isConnectedPrinterBt = true
            return
        }

        ErrorReason.isConnectedPrinterBt = false
    }

    /**
     * Sends raw bytes through the Printers instance for the job's model, using the path stored for
     * its printerOut role. The flag ends true only when initialize succeeds and sendCommand
     * reports the bytes as sent. A null instance, a failed initialize or an exception leaves it
     * false.
     */
    private fun sendRawToUsbPrinter(dataPrinter: DataPrinter, rawCommands: ByteArray) {
        ErrorReason.isConnectedPrinterUsb = false
        ErrorReason.lastPrinterStatus = ErrorReason.PrinterStatus.OK

        // Paths come from changePrinter or from a USB connection test. A role that was never
        // configured in this process, or an unknown role, passes an empty string.
        val path = when (dataPrinter.printerOut) {
            "PRINTER_PRIMARY" -> pathPrinterBar
            "ADDITIONAL_PLACE_PRINTER" -> pathPrinterAdditional
            "PRINTER_SECONDARY" -> pathPrinterKitchen
            "PRINTER_REGISTER" -> pathPrinterRegister
            else -> ""
        }

        val printerInstance = Printers.getInstance(
            applicationContext,
            dataPrinter.printModel,
            path,
            dataPrinter.fontType
        ) ?: run {
            ErrorReason.isConnectedPrinterUsb = false
            return
        }

        try {
            if (!printerInstance.initialize()) {
                ErrorReason.isConnectedPrinterUsb = false
                return
            }

            val sent = printerInstance.sendCommand(rawCommands)
            ErrorReason.isConnectedPrinterUsb = sent
            // end() runs after sendCommand whatever sendCommand returned. The catch also calls it,
            // so an exception while sending still ends the session.
            printerInstance.end()

        } catch (e: Exception) {
            Log.e(TAG, "sendRawToUsbPrinter() error", e)
            ErrorReason.isConnectedPrinterUsb = false
            try { printerInstance.end() } catch (_: Exception) {}
        }
    }

    /**
     * Builds the selection list in a fixed order: the NINGUNA placeholder, then connected USB
     * printers marked isUsb, then the eight network entries and the one Bluetooth entry. With no
     * USB printer attached the list has 10 entries, and with two attached it has 12.
     */
    private fun getPrinterList(): List<InfoPrinter> {
        // Las impresoras USB se marcan como tales
        val usbPrinters = getPrintersUSBForSpinner().map { printer ->
            InfoPrinter(
                name = printer.name,
                model = printer.model,
                path = printer.path,
                isUsb = true
            )
        }

        val defaultPrinter = listOf(InfoPrinter(name = "NINGUNA"))
        val printerList = defaultPrinter +
                usbPrinters +
                networkPrinters +
                bluetoothPrinters

        Log.d(TAG, "getPrinterList(): printerList=$printerList")
        return printerList
    }

    /**
     * Turns detectedNetworkPrinters into display entries. It keeps the first entry for each path,
     * names each one from its path and gives all of them the same fixed model key, so two entries
     * with the same path yield one. A null path throws at the !! in distinctBy.
     */
    private fun getDetectedNetworkPrinters(): List<InfoPrinter> {
        return detectedNetworkPrinters
            .distinctBy { it.path!! } // Elimina duplicados por IP/path
            .map { printer ->
                val name = "${printer.path!!} (NET) 3"
                InfoPrinter(
                    name = name,
                    model = "7306",
                    path = printer.path!!
                )
            }
    }

    // Impresoras USB conectadas, con el nombre que se muestra en el spinner
    private fun getPrintersUSBForSpinner(): List<InfoPrinter> {
        // Each map from getUSBPrinters holds one entry, a model key mapped to a device path. The
        // display name is looked up in PrintersTable by that key, with a fixed fallback. The model
        // is the key up to its first space, or the whole key when it has none, so a key of 1659
        // gives model 1659.
        val usbPrinters     = getUSBPrinters()          // Obtenemos las impresoras USB conectadas.
        return usbPrinters.map { map ->
            val name = PrintersTable().tableForSpinner[map.keys.elementAt(0)] ?: "IMPRESORA DESCONOCIDA USB"
            val model = map.keys.elementAt(0).split(" ")[0]
            val path         = map.values.elementAt(0)
            InfoPrinter(name = name, model = model, path = path)
        }
    }

    // Función para obtener los dispositivos Bluetooth vinculados
    private fun getBtDevices(): BtDevicesInfo {
        // With permission granted, it lists paired devices through a BTPrinters built on an empty
        // DataPrinter, since only the pairing query is used. Without permission it starts the
        // request and returns the error map at once, without waiting for the user.
        return if (BluetoothUtil.checkBluetoothPermission(applicationContext)) {
            BTPrinters(DataPrinter("", "", "", "", "", "", "", ""), applicationContext).getPairedBtDevices()
        } else {
            requestBluetoothPermissions()
            BtDevicesInfo(hashMapOf("Error" to "Permisos Bluetooth no otorgados"))
        }
    }

    // Obtenemos las impresoras USB conectadas
    private fun getUSBPrinters(): List<HashMap<String, String>> {
        // Builds one single-entry map per connected USB device, mapping a model key to the
        // device's value. The key is PrintersTable.getVendorId for the device map's first key and
        // its value with spaces removed, and a result equal to the text null becomes 1659. Two
        // devices that resolve to the same key still give two maps, because each device gets its
        // own map. An empty device list gives an empty result.
        val printersUSB         = ArrayList<HashMap<String, String>>()
        val usbPrinters         = HashMap<String, String>()
        val usbPathsConnected   = USBPrinters(DataPrinter(modo = "test"), applicationContext).getUsbPathNames(
            applicationContext
        )

        Log.d(TAG, "getUSBPrinters() -> $usbPathsConnected")

        //Validamos si hay varias impresoras usb conectadas
        samePrinterConnected = false
        if (usbPathsConnected.size > 1){ //Significa que hay mas de una impresora conenctada al dispositivo
            for (path in usbPathsConnected){
                //obetenemos el modelo de la impresora
                val model = path.values.elementAt(0).replace(" ", "")
                val printerModel = PrintersTable().getVendorId(path.keys.elementAt(0), model)
                //agregar la impresora y su valor
                usbPrinters[if (printerModel != "null") printerModel else "1659"] = path.values.elementAt(0)
                // The working map is reused for every device, so it is cloned before being added
                // and cleared afterwards. Adding it directly would leave every list element
                // pointing at one cleared map.
                printersUSB.add(usbPrinters.clone() as HashMap<String, String>)
                usbPrinters.clear()
            }
        } else if (usbPathsConnected.isNotEmpty()) { //el equipo solo tiene conectado una impresora USB
            val model = usbPathsConnected[0].values.elementAt(0).replace(" ", "")
            val printerModel = PrintersTable().getVendorId(usbPathsConnected[0].keys.elementAt(0), model)
            //agregar la impresora y su valor
            usbPrinters[if (printerModel != "null") printerModel else "1659"] = usbPathsConnected[0].values.elementAt(0)
            // With a single device the map is added without a clone, because it is not reused.
            printersUSB.add(usbPrinters)
        }
        return printersUSB //retornamos la lista de impresoras USB
    }


    //Area para identificar el tipo de prueba de la conexion que se realiza
    fun connectionTest(dataPrinterTest: DataPrinterTest?) {
        // Writes an answer into responseConnectionTest on each branch shown. A null request, an
        // opt other than printerTest, or a printerType other than NET, BT or USB gives 701.
        if (dataPrinterTest == null) {
            Log.d(TAG, "connectionTest(): dataPrinterTest es null")
            responseConnectionTest = PrinterResponse(
                vendido = true,
                vinculado = false,
                codigoMensaje = 701,
                mensaje = "La opción enviada no corresponde a un test valido, comuníquese con soporte técnico.",
                pathImpresora = "ERROR"
            )
            return
        }

        Log.d(TAG, "connectionTest(): opt            -> ${dataPrinterTest.opt}")
        Log.d(TAG, "connectionTest(): printerModel   -> ${dataPrinterTest.printerModel}")
        Log.d(TAG, "connectionTest(): printerOut     -> ${dataPrinterTest.printerOut}")
        Log.d(TAG, "connectionTest(): printerType    -> ${dataPrinterTest.printerType}")
        Log.d(TAG, "connectionTest(): ethernet       -> ${dataPrinterTest.ethernet}")
        Log.d(TAG, "connectionTest(): pathPrinter    -> ${dataPrinterTest.pathPrinter}")

        // Only these four fields of the test request are copied. The other DataPrinter fields keep
        // their default values.
        val printerToCheck = DataPrinter(
            printModel = dataPrinterTest.printerModel,
            ethernet = dataPrinterTest.ethernet,
            printerType = dataPrinterTest.printerType,
            printerOut = dataPrinterTest.printerOut,
        )

        // Se verifica que la prueba sea para revisar la conexion de la impresora
        if (dataPrinterTest.opt == "printerTest"){
            when (dataPrinterTest.printerType) {
                "NET" -> {
                    //Creamos y enviamos la respuesta generica
                    val infPrinter = NetworkPrinters(printerToCheck, applicationContext).connectPrinter()
                    responseConnectionTest = if (infPrinter){
                        Log.d(TAG, "connectionTest(): NET_SUCCESS: path printer response: $pathPrinterResponse")
                        // checkConnectionUSB is called only for its side effect, and its returned
                        // response is discarded. If a connected USB device resolves to the
                        // requested model, or is the only device, its path is stored for
                        // printerOut and in pathPrinterResponse, which becomes pathImpresora. A
                        // USB mismatch therefore does not turn this network success into an error.
                        checkConnectionUSB(dataPrinterTest.printerModel, dataPrinterTest.printerOut, dataPrinterTest.pathPrinter)
                        PrinterResponse(
                            vendido = true,
                            vinculado = infPrinter,
                            codigoMensaje = 0,
                            mensaje = "¡Conexión exitosa!",
                            modeloImpresora =  printerToCheck.printModel,
                            tipoImpresora = dataPrinterTest.printerOut,
                            pathImpresora = pathPrinterResponse,
                            conexionImpresora = printerToCheck.ethernet
                        )
                    }else{
                        // On failure pathImpresora is ERROR, and no stored role path is changed.
                        PrinterResponse(
                            vendido = true,
                            vinculado = infPrinter,
                            codigoMensaje = 702,
                            mensaje = "No se pudo establecer la conexión. " +
                                    "Verifique que su dispositivo este conectado a la misma red que la impresora, " +
                                    "la IP sea correcta y la impresora no se encuentre apagada.",
                            modeloImpresora =  printerToCheck.printModel,
                            tipoImpresora = dataPrinterTest.printerOut,
                            pathImpresora = "ERROR",
                            conexionImpresora = printerToCheck.ethernet
                        )
                    }
                }
                "BT" -> {
                    //Validamos si los permisos de bluetooth estan concedidos
                    //En el caso de que no lo esten los solicitamos nuevamente
                    if (!BluetoothUtil.checkBluetoothPermission(applicationContext)){
                        Log.w(TAG, "connectionTest(): BT_ERROR: No se cuenta con los permisos necesarios")
                        // The request is started but not awaited, so this test answers 707 at
                        // once. A later test can succeed after permission is granted.
                        requestBluetoothPermissions()
                        responseConnectionTest = PrinterResponse(
                            vendido = true,
                            vinculado = false,
                            codigoMensaje = 707,
                            mensaje = "La aplicación no tiene habilitado el permiso al bluetooth " +
                                    "o de dispositivos cercanos. " +
                                    "Por favor, diríjase a la configuración de su dispositivo " +
                                    "para habilitarlo en las Apps de BistroV2 y Printer Service. " +
                                    "Error 707.",
                            modeloImpresora =  dataPrinterTest.printerModel,
                            tipoImpresora = dataPrinterTest.printerOut,
                            pathImpresora = "ERROR",
                            conexionImpresora = dataPrinterTest.ethernet
                        )
                        return
                    }

                    //Creamos y enviamos la respuesta generica
                    val infPrinter = BTPrinters(printerToCheck, applicationContext).connectBt(dataPrinterTest.ethernet)
                    responseConnectionTest = if (infPrinter){
                        Log.d(TAG, "connectionTest(): BT_SUCCESS: path printer response: $pathPrinterResponse")
                        // Same side effect as in the network branch: a matching USB device's path
                        // is stored and reported, and the USB check's own answer is ignored.
                        checkConnectionUSB(dataPrinterTest.printerModel, dataPrinterTest.printerOut, dataPrinterTest.pathPrinter)
                        PrinterResponse(
                            vendido = true,
                            vinculado = infPrinter,
                            codigoMensaje = 0,
                            mensaje = "¡Conexión exitosa!",
                            modeloImpresora =  printerToCheck.printModel,
                            tipoImpresora = dataPrinterTest.printerOut,
                            pathImpresora = pathPrinterResponse,
                            conexionImpresora = printerToCheck.ethernet
                        )
                    }else{
                        PrinterResponse(
                            vendido = true,
                            vinculado = infPrinter,
                            codigoMensaje = 705,
                            mensaje = "No se pudo establecer la conexión. Verifique que su dispositivo este " +
                                    "encendido y se vinculo previamente con el equipo.",
                            modeloImpresora =  printerToCheck.printModel,
                            tipoImpresora = dataPrinterTest.printerOut,
                            pathImpresora = "ERROR",
                            conexionImpresora = printerToCheck.ethernet
                        )
                    }
                }
                "USB" ->{
                    //Verifica la vinculación física, identifica el path y modelo de la impresora conectada
                    responseConnectionTest = checkConnectionUSB(dataPrinterTest.printerModel, dataPrinterTest.printerOut, dataPrinterTest.pathPrinter)
                    // Unlike the other branches, the USB check's answer is returned as is, so no
                    // device gives 703 and a model mismatch gives 704.
                    Log.d(TAG, "connectionTest(): USB_SUCCESS: path printer response: $pathPrinterResponse")
                }
                else -> {
                    Log.d(TAG, "connectionTest(): else: dataPrinterTest.printerType")
                    responseConnectionTest = invalidTestResponse(dataPrinterTest)
                }
            }
        } else {
            /*
             Esta respuesta se retorna cuando la opcion recibida no corresponde
             a una prueba de conexion valida
             */
            responseConnectionTest = invalidTestResponse(dataPrinterTest)
        }
    }

    /**
     * Shared 701 answer for tests with an unknown option or type. It echoes the request's model,
     * role and address and reports the path as ERROR.
     */
    private fun invalidTestResponse(dataPrinterTest: DataPrinterTest) = PrinterResponse(
        vendido = true,
        vinculado = false,
        codigoMensaje = 701,
        mensaje = "La opción enviada no corresponde a un test valido, comuníquese con soporte técnico.",
        modeloImpresora =  dataPrinterTest.printerModel,
        tipoImpresora = dataPrinterTest.printerOut,
        pathImpresora = "ERROR",
        conexionImpresora = dataPrinterTest.ethernet
    )

    /* Identifica el vendorId de la impresora USB conectada y valida si corresponde
    al modelo de la impresora seleccionado
     */
    private fun checkConnectionUSB(
        printerModel: String,
        printerOut: String,
        pathPrinter: String
    ): PrinterResponse {
        // Returns 703 when no USB device is attached. Otherwise it returns 0 when the resolved key
        // equals printerModel and 704 when it does not. With one device, that device's path is
        // stored for printerOut before the comparison, so the path is kept even when the answer is
        // 704. With several devices, differentPrinterModel stores a path only on a match.
        val printUsb = USBPrinters(DataPrinter("", "", "", "", "", "", "test", ""), applicationContext)
        val usbNames = printUsb.getUsbPathNames(applicationContext)

        Log.d(TAG, "checkConnectionUSB(): $usbNames")

        // Example: printerModel is 8022 and the one attached device's lookup returns null. The key
        // becomes 1659, the two models differ, and the answer is 704.
        val printer =
            if (usbNames.isEmpty())
                ""
            else if (usbNames.isNotEmpty() && usbNames.size > 1) {
                //Identificamos cual de las impresoras conectadas corresponde al modelo enviado
                differentPrinterModel(printerModel, printerOut, usbNames)
            } else {
                //Si solo hay un dispositivo conectado buscamos su vendId y confirmamos si es el mismo
                //que el seleccionado en el spinner
                setPathPrinter(printerOut, usbNames[0])
                val model = usbNames[0].values.elementAt(0).replace(" ", "")
                val printerModelUsb = PrintersTable().getVendorId(usbNames[0].keys.elementAt(0), model)
                if (printerModelUsb != "null") printerModelUsb else "1659"
            }
        //imprimimos el modelo de la impresora resultante
        Log.d(TAG,"checkConnectionUSB(): printer -> $printer")

        // Validamos si existe una impresora conectada al sistema
        return if (usbNames.isEmpty()) {
            PrinterResponse(
                vendido = true,
                vinculado = false,
                codigoMensaje = 703,
                mensaje = "No se pudo establecer la conexión. Verifique que su dispositivo este conectado.",
                modeloImpresora =  printerModel,
                tipoImpresora = printerOut,
                pathImpresora = "ERROR",
                conexionImpresora = ""
            )
        }else{
            // En el caso de que se encuentre una impresora se identifica si es la misma que la que se tiene configurada en el printer service
            if (printerModel == printer) {
                // pathImpresora comes from pathPrinterResponse, which setPathPrinter updated on
                // this match for a known role. For any other role it still holds the earlier
                // value.
                PrinterResponse(
                    vendido = true,
                    vinculado = true,
                    codigoMensaje = 0,
                    mensaje = "¡Conexión exitosa!",
                    modeloImpresora = printerModel,
                    tipoImpresora = printerOut,
                    pathImpresora = pathPrinterResponse,
                    conexionImpresora = ""
                )
            }else {
                // En el caso de no ser la misma impresora retornamos el mensaje de error
                PrinterResponse(
                    vendido = true,
                    vinculado = false,
                    codigoMensaje = 704,
                    mensaje = "La impresora que intenta configurar difiere del modelo conectado al dispositivo.",
                    modeloImpresora = printerModel,
                    tipoImpresora = printerOut,
                    pathImpresora = "ERROR",
                    conexionImpresora = ""
                )
            }
        }
    }

    /**
     * Resolves the first device's key and, if that differs from printerModel, the second device's
     * key. The third device is tried only when exactly three are attached, so with four or more
     * only the first two are checked. The first match stores that device's path through
     * setPathPrinter. It returns the key of the last device examined, which equals printerModel
     * only on a match.
     */
    private fun differentPrinterModel(
        printerModel: String,
        printerOut: String,
        usbNames: List<HashMap<Int, String>>
    ): String {
        // Logica correspondiente para identificar si el modelo de la impresora conectada difiere con el modelo de la impresora configurado
        var model = usbNames[0].values.elementAt(0).replace(" ", "")
        var printerModelUsb = PrintersTable().getVendorId(usbNames[0].keys.elementAt(0), model)
        var printer = if (printerModelUsb != "null") printerModelUsb else "1659"
        // Example: keys resolving to 1659 and 8022 with printerModel 8022. The first key differs
        // and the second matches, so usbNames[1]'s path is stored and 8022 is returned.
        if (printerModel == printer) {
            setPathPrinter(printerOut, usbNames[0])
        } else {
            model = usbNames[1].values.elementAt(0).replace(" ", "")
            printerModelUsb = PrintersTable().getVendorId(usbNames[1].keys.elementAt(0), model)
            printer = if (printerModelUsb != "null") printerModelUsb else "1659"
            if (printerModel == printer) {
                setPathPrinter(printerOut, usbNames[1])
            } else {
                if (usbNames.size == 3){
                    model = usbNames[2].values.elementAt(0).replace(" ", "")
                    printerModelUsb = PrintersTable().getVendorId(
                        usbNames[2].keys.elementAt(0),
                        model
                    )
                    printer = if (printerModelUsb != "null") printerModelUsb else "1659"
                    if (printerModel == printer) {
                        setPathPrinter(printerOut, usbNames[2])
                    }
                }
            }
        }
        return printer
    }

    /**
     * Stores the first value of the device map as the path for the given role and copies it to
     * pathPrinterResponse. An unknown role changes neither.
     */
    private fun setPathPrinter(printerOut: String, usbNames:  HashMap<Int, String>) {
        val key = usbNames.keys.elementAt(0)
        when(printerOut){
            "PRINTER_PRIMARY"->{
                pathPrinterBar =  usbNames.getValue(key)
                pathPrinterResponse = pathPrinterBar
            }
            "ADDITIONAL_PLACE_PRINTER"->{
                pathPrinterAdditional =  usbNames.getValue(key)
                pathPrinterResponse = pathPrinterAdditional
            }
            "PRINTER_SECONDARY"->{
                pathPrinterKitchen =  usbNames.getValue(key)
                pathPrinterResponse = pathPrinterKitchen
            }
            "PRINTER_REGISTER"->{
                pathPrinterRegister =  usbNames.getValue(key)
                pathPrinterResponse = pathPrinterRegister
            }
        }
    }

    /**
     * Prints a full job through the connection class for printerType: NET and BT by exact match,
     * and every other type through USBPrinters. The answer is built from the ErrorReason flag and
     * status as they stand when that class returns. Both are then reset so the next job does not
     * reuse them.
     */
    private fun sendToPrintProtocol(dataPrinter: DataPrinter) {
        // Writes the same fixed log entry for every job, before the type is checked.
        RecordExceptionUtils.createLog("BuildType: release")
        try {
            when (dataPrinter.printerType) {
                "NET" -> {
                    NetworkPrinters(dataPrinter, applicationContext).sendToPrintProtocol()
                    responsePrintGeneric = validateConnection(ErrorReason.isConnectedPrinterNet, dataPrinter, ErrorReason.lastPrinterStatus)
                    ErrorReason.isConnectedPrinterNet = false
                    ErrorReason.lastPrinterStatus = ErrorReason.PrinterStatus.OK
                }
                "BT" -> {
                    BTPrinters(dataPrinter, applicationContext).sendToPrintProtocol()
                    responsePrintGeneric = validateConnection(ErrorReason.isConnectedPrinterBt, dataPrinter, ErrorReason.lastPrinterStatus)
                    ErrorReason.isConnectedPrinterBt = false
                    ErrorReason.lastPrinterStatus = ErrorReason.PrinterStatus.OK
                }
                else -> {
                    USBPrinters(dataPrinter, applicationContext).sendToPrintProtocol()
                    responsePrintGeneric = validateConnection(ErrorReason.isConnectedPrinterUsb, dataPrinter, ErrorReason.lastPrinterStatus)
                    ErrorReason.isConnectedPrinterUsb = false
                    ErrorReason.lastPrinterStatus = ErrorReason.PrinterStatus.OK
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A job that failed before its answer was built is answered as not printed.
            responsePrintGeneric = validateConnection(false, dataPrinter)
        }
    }

    /**
     * For NET and BT the drawer request goes through the same sendToPrintProtocol path as
     * printing, driven by the job's own fields. Other types use CallComanderaPrintHelper.
     * Exceptions are printed and not rethrown, and no flag is read here, so the caller's answer
     * does not reflect whether the drawer opened.
     */
    private fun openCashDrawer(dataPrinter: DataPrinter) {
        try {
            when (dataPrinter.printerType) {
                "NET" -> NetworkPrinters(
                    dataPrinter,
                    applicationContext
                ).sendToPrintProtocol()
                "BT"  -> BTPrinters(
                    dataPrinter,
                    applicationContext
                ).sendToPrintProtocol()
                else  -> CallComanderaPrintHelper(this, dataPrinter).openCashDrawer()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Routes a decoded job by opt to comandera printing, PYA printing or opening the cash drawer.
     * A null job or any other opt gives 701. The answer goes to responsePrintGeneric, where the
     * waiting binder call picks it up.
     */
    fun printAction(dataPrinter: DataPrinter?) {
        if (dataPrinter == null) {
            Log.d(TAG, "dataPrinter es null")
            responsePrintGeneric = PrinterResponse(
                codigoMensaje = 701,
                mensaje = "La opción enviada no corresponde a una impresión valida, comuníquese con soporte técnico."
            )
            return
        }

        Log.d(TAG, "printAction(): opt            -> ${dataPrinter.opt}")
        Log.d(TAG, "printAction(): printModel     -> ${dataPrinter.printModel}")
        Log.d(TAG, "printAction(): ethernet       -> ${dataPrinter.ethernet}")
        Log.d(TAG, "printAction(): printerType    -> ${dataPrinter.printerType}")
        Log.d(TAG, "printAction(): printerOut     -> ${dataPrinter.printerOut}")
        Log.d(TAG, "printAction(): printerPackage -> ${dataPrinter.printerPackage}")
        Log.d(TAG, "printAction(): modo           -> ${dataPrinter.modo}")
        Log.d(TAG, "printAction(): cashdrawer     -> ${dataPrinter.cashdrawer}")
        Log.d(TAG, "printAction(): fontType       -> ${dataPrinter.fontType}")

        when (dataPrinter.opt) {
            "sendToPrintProtocolComandera" -> {
                // The saveDevicePrinter answer reports vinculado true without any connection being
                // tried.
                if (dataPrinter.modo == "saveDevicePrinter") {
                    // En modo saveDevicePrinter no se imprime
                    responsePrintGeneric = PrinterResponse(
                        vendido = false,
                        vinculado = true,
                        codigoMensaje = 0,
                        mensaje = "Impresora guardada",
                        modeloImpresora = dataPrinter.printModel,
                        tipoImpresora = dataPrinter.printerOut,
                        pathImpresora = "",
                        conexionImpresora = dataPrinter.ethernet
                    )
                } else {
                    // sendToPrintProtocol catches its own exceptions and writes a failure answer,
                    // so this outer catch only sees what escapes that handler.
                    try { sendToPrintProtocol(dataPrinter) } catch (e: Exception) {
                        e.printStackTrace()
                        Log.d(TAG, "Fail sendToPrintProtocol: ${e.message}")
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            "sendToPrintPYA" -> printPYA(dataPrinter)
            "openCashDrawer" -> {
                // A cashdrawer value of NINGUNO skips the drawer, yet the same code-0 answer is
                // returned either way.
                if (dataPrinter.cashdrawer != "NINGUNO") openCashDrawer(dataPrinter)
                responsePrintGeneric = PrinterResponse(
                    vendido = false,
                    vinculado = true,
                    codigoMensaje = 0,
                    mensaje = "Apertura de cajon de dinero",
                    modeloImpresora = dataPrinter.printModel,
                    tipoImpresora = dataPrinter.printerOut,
                    pathImpresora = "",
                    conexionImpresora = dataPrinter.ethernet
                )
            }
            else -> {
                Log.e(TAG, dataPrinter.opt)
                responsePrintGeneric = PrinterResponse(
                    codigoMensaje = 701,
                    mensaje = "La opción enviada no corresponde a una impresión valida, comuníquese con soporte técnico.",
                    modeloImpresora = dataPrinter.printModel,
                    tipoImpresora = dataPrinter.printerOut,
                    conexionImpresora = dataPrinter.ethernet
                )
            }
        }
    }

    /**
     * No printer status is passed to validateConnection, so the answer comes from the connected
     * flag alone: 0 or the type's failure code, never 708 or 709. Only the flag is reset here, and
     * lastPrinterStatus is left as it was.
     */
    private fun printPYA(dataPrinter: DataPrinter){
        try {
            // A printerPackage that is empty or is the literal string "null" skips printing, and
            // is answered as a request with nothing to print.
            if(dataPrinter.printerPackage != "" && dataPrinter.printerPackage != "null") {
                when(dataPrinter.printerType ){
                    "NET" -> {
                        NetworkPrinters(dataPrinter, applicationContext).sendToPrintProtocol()
                        responsePrintGeneric = validateConnection(ErrorReason.isConnectedPrinterNet, dataPrinter)
                        ErrorReason.isConnectedPrinterNet = false
                    }
                    "BT" -> {
                        BTPrinters(dataPrinter, applicationContext).sendToPrintProtocol()
                        responsePrintGeneric = validateConnection(ErrorReason.isConnectedPrinterBt, dataPrinter)
                        ErrorReason.isConnectedPrinterBt = false
                    }
                    else -> {
                        USBPrinters(dataPrinter, applicationContext).sendToPrintProtocol()
                        responsePrintGeneric = validateConnection(ErrorReason.isConnectedPrinterUsb, dataPrinter)
                        ErrorReason.isConnectedPrinterUsb = false
                    }
                }
            } else {
                responsePrintGeneric = PrinterResponse(
                    codigoMensaje = 701,
                    mensaje = "No se recibió un ticket para imprimir.",
                    modeloImpresora = dataPrinter.printModel,
                    tipoImpresora = dataPrinter.printerOut,
                    conexionImpresora = dataPrinter.ethernet
                )
            }
        }catch (e:Exception){
            e.printStackTrace()
            responsePrintGeneric = validateConnection(false, dataPrinter)
        }
    }

    /**
     * Turns a connection flag and a printer status into the client answer, with vendido false and
     * an empty pathImpresora. Status is checked first, so NO_PAPER gives 708 and COVER_OPEN gives
     * 709 whatever the flag says. Otherwise a true flag gives 0, and a false flag gives 702 for
     * NET, 705 for BT and 703 for any other type. Example: a Bluetooth send that connected but
     * read NO_PAPER is answered 708 with vinculado false.
     */
    private fun validateConnection(
        isConnectedPrinter: Boolean,
        dataPrinter: DataPrinter,
        printerStatus: ErrorReason.PrinterStatus = ErrorReason.PrinterStatus.OK
    ): PrinterResponse {

        return when (printerStatus) {
            ErrorReason.PrinterStatus.NO_PAPER -> {
                PrinterResponse(
                    vendido = false,
                    vinculado = false,
                    codigoMensaje = 708,
                    mensaje = "No hay papel en la impresora. " +
                            "Por favor, coloque un nuevo rollo de papel y vuelva a intentar.",
                    modeloImpresora = dataPrinter.printModel,
                    tipoImpresora = dataPrinter.printerOut,
                    pathImpresora = "",
                    conexionImpresora = dataPrinter.ethernet
                )
            }

            ErrorReason.PrinterStatus.COVER_OPEN -> {
                PrinterResponse(
                    vendido = false,
                    vinculado = false,
                    codigoMensaje = 709,
                    mensaje = "La tapa de la impresora está abierta. " +
                            "Por favor, cierre la tapa y vuelva a intentar.",
                    modeloImpresora = dataPrinter.printModel,
                    tipoImpresora = dataPrinter.printerOut,
                    pathImpresora = "",
                    conexionImpresora = dataPrinter.ethernet
                )
            }

            else -> {
                if (isConnectedPrinter) {
                    PrinterResponse(
                        vendido = false,
                        vinculado = isConnectedPrinter,
                        codigoMensaje = 0,
                        mensaje = "¡Conexión exitosa!",
                        modeloImpresora = dataPrinter.printModel,
                        tipoImpresora = dataPrinter.printerOut,
                        pathImpresora = "",
                        conexionImpresora = dataPrinter.ethernet
                    )
                } else {
                    // Every type other than NET and BT, USB included, shares the 703 message.
                    when (dataPrinter.printerType) {
                        "NET" -> PrinterResponse(
                            vendido = false,
                            vinculado = isConnectedPrinter,
                            codigoMensaje = 702,
                            mensaje = "No se pudo establecer la conexión. Verifique que su " +
                                    "dispositivo este conectado a la misma red que la impresora, " +
                                    "la IP sea correcta y la impresora no se encuentre apagada.",
                            modeloImpresora = dataPrinter.printModel,
                            tipoImpresora = dataPrinter.printerOut,
                            pathImpresora = "",
                            conexionImpresora = dataPrinter.ethernet
                        )

                        "BT" -> PrinterResponse(
                            vendido = false,
                            vinculado = isConnectedPrinter,
                            codigoMensaje = 705,
                            mensaje = "No se pudo establecer la conexión. Verifique que su " +
                                    "dispositivo este encendido y se vinculo previamente con el equipo.",
                            modeloImpresora = dataPrinter.printModel,
                            tipoImpresora = dataPrinter.printerOut,
                            pathImpresora = "",
                            conexionImpresora = dataPrinter.ethernet
                        )

                        else -> PrinterResponse(
                            vendido = false,
                            vinculado = isConnectedPrinter,
                            codigoMensaje = 703,
                            mensaje = "No se pudo establecer la conexión. Verifique que su " +
                                    "dispositivo este conectado.",
                            modeloImpresora = dataPrinter.printModel,
                            tipoImpresora = dataPrinter.printerOut,
                            pathImpresora = "",
                            conexionImpresora = dataPrinter.ethernet
                        )
                    }
                }
            }
        }
    }

    // Permisos Bluetooth
    private fun requestBluetoothPermissions() {
        // The request is handed to BluetoothPermissionService, and this method returns without
        // waiting for the outcome.
        try {
            // Usar startForegroundService para Android 8.0+
            val intent = Intent(applicationContext, BluetoothPermissionService::class.java)
            // From Android 8.0 on, a service started this way must call startForeground shortly
            // after it starts, and a plain startService from the background can be refused. Older
            // versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(intent)
            } else {
                applicationContext.startService(intent)
            }
        } catch (e: Exception) {
            // Start failures are logged and swallowed, so the callers still return their
            // permission error answer.
            Log.e(TAG, "requestBluetoothPermissions(): Failed to start BluetoothPermissionService: ${e.message}")
            // No crashear la app por esto
        }
    }
}
