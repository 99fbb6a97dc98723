/*
 * Drives a raw TCP printer on port 9100 for one DataPrinter request. An anonymous
 * ClientNetworkPrinter adapter gives PrinterEthernet access to the outer Socket and isConnected
 * flag. sendToPrintProtocol first sets the adapter's line width, ticket length and codepage
 * command from printModel, then builds the PrinterEthernet and dispatches on modo. Every socket is
 * opened in connectNetPort, which reports through UiExecute callbacks that run synchronously on
 * the caller's thread. connectPrinter is a separate reachability probe that opens the socket and
 * closes it again at once.
 */
package com.bradetor.Printer_Service.connectionType

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage
import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage.PreferenciaDeImpresion.ADICIONAL
import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage.PreferenciaDeImpresion.COCINA
import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage.PreferenciaDeImpresion.MOSTRADOR
import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage.PreferenciaDeImpresion.TODAS
import com.ar.calneno.printerPackpageProtocol.model.TicketPrinter.SalidaDeImpresionEnum
import com.google.gson.Gson
import com.bradetor.Printer_Service.helper.PrintHelper
import com.bradetor.Printer_Service.model.DataPrinter
import com.bradetor.Printer_Service.model.Printer
import com.bradetor.Printer_Service.printers.network.ClientNetworkPrinter
import com.bradetor.Printer_Service.printers.network.PrinterEthernet
import com.bradetor.Printer_Service.util.Command
import com.bradetor.Printer_Service.util.RecordExceptionUtils
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

class NetworkPrinters(
    private val dataPrinter: DataPrinter,
    private val mCtx: Context
) {
    /**
     * Adapter handed to PrinterEthernet. Its methods read and write the outer client and
     * isConnected fields, so a close here also clears the state that connectPrinter and connectNet
     * set.
     */
    private val clientHelper = object : ClientNetworkPrinter {
        // Reconnects from scratch: any existing socket is closed first, with clientClose's 300 ms
        // pause, before connectNet opens a new one to the configured address.
        override fun connectNetPrinter() {
            val ethIP = dataPrinter.ethernet
            if (client != null) {
                clientClose()
            }
            connectNet(ethIP)
        }

        override fun clientIsClosed(): Boolean {
            return !isConnected
        }

        /* SIZE LETTER CODE */
        override var longitudLinea: Int = 48 // Char of Line
        // These are defaults; sendToPrintProtocol's model switch overwrites them for known models
        // before PrinterEthernet is built.
        override var ticketLength: Int = 64
        override var esc_t_euro: ByteArray = Command.ESC_t_euro

        override fun clientIsConnected(): Boolean {
            return isConnected
        }

        @Throws(IOException::class)
        override fun clientWrite(bytes: ByteArray) {
            // With no socket open, the null-checked calls skip the write and nothing happens. An
            // IOException from the stream propagates to the caller.
            client?.getOutputStream()?.write(bytes)
        }

        // Reads at most size bytes in one call and returns a copy trimmed to the count actually
        // read, so size 16 with 3 bytes waiting gives a 3-byte array. End of stream (-1), zero
        // bytes, no socket, or any exception, including a timeout from the 500 ms read limit set
        // in connectNetPort, all yield null.
        override fun clientRead(size: Int): ByteArray? {
            return try {
                val buffer = ByteArray(size)
                val bytesRead = client?.getInputStream()?.read(buffer, 0, size) ?: -1

                if (bytesRead > 0) {
                    buffer.copyOf(bytesRead) // ByteArray trimmed
                } else {
                    null
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "clientRead error: ${e.message}")
                null
            }
        }

        // Closes and drops the socket, marks the adapter disconnected, then blocks the calling
        // thread for 300 ms before logging. Every socket close in this class goes through here, so
        // each one costs that pause.
        override fun clientClose() {
            if (client != null) {
                client!!.close()
            }
            if (client != null) {
                client = null
            }
            isConnected = false
            Thread.sleep(300)
            RecordExceptionUtils.createLog("clientClose")
            Log.d(TAG, "clientClose")
        }
    }
    /**
     * Set per printer model and passed both to setOffsetForFontType and to each PrintHelper.print
     * call.
     */
    private var notUseQrMethod: Boolean = false
    private lateinit var netPrinter: Printer

    private var printHelper: PrintHelper = PrintHelper()
    /**
     * Assigned only in connectNetPort and set back to null only in clientClose.
     */
    private var client: Socket? = null
    private var isConnected: Boolean = false
    fun sendToPrintProtocol() {
        val ethernetIP: String = dataPrinter.ethernet
        Log.d(TAG, "ethernetIP:$ethernetIP")
        RecordExceptionUtils.createLog("ethernetIP:$ethernetIP")
        // This switch changes the shared adapter before PrinterEthernet is created, so the new
        // sizes and codepage command are in place when the adapter is handed over.
        when (dataPrinter.printModel) {
            "1137" -> {
                clientHelper.longitudLinea = 48
                clientHelper.ticketLength = 62
                notUseQrMethod = true
            }

            PRINTER_SAM4S -> {
                clientHelper.longitudLinea = 42
                clientHelper.ticketLength = 56
                notUseQrMethod = true
            }

            "8401" -> {
                // This branch leaves longitudLinea and notUseQrMethod untouched. They keep their
                // current values: 48 and false on a fresh instance, or whatever an earlier call on
                // this instance set.
                clientHelper.esc_t_euro = Command.ESC_t_euro_HPRT
                clientHelper.ticketLength = 64
            }

            else -> {
                clientHelper.longitudLinea = 48
                clientHelper.ticketLength = 64
                notUseQrMethod = false
            }

        }
        netPrinter = PrinterEthernet(clientHelper)
        netPrinter.setOffsetForFontType(dataPrinter.fontType, notUseQrMethod)
        // Only these four modes act. Any other modo value builds the printer and then does
        // nothing.
        when (dataPrinter.modo) {
            CASHDRAWER -> {
                Log.d(TAG, "open sam4s")
                RecordExceptionUtils.createLog("open cash drawer")
                netPrinter.openCashDrawer()
            }
            TEST -> {
                Log.d(TAG, "print test")
                RecordExceptionUtils.createLog("print test")
                netPrinter.test()
            }
            PRINT_PYA -> {
                Log.d(TAG, "print pya")
                RecordExceptionUtils.createLog("print pya")
                printHelper.printPYA(mCtx, netPrinter, dataPrinter.printerPackage)
            }
            PRINT_GENERIC -> {
                Log.d(TAG, "print Generic print")
                // The package arrives as a JSON string and is decoded here. The battery level is
                // read only to be written to the log.
                val printerPackage = Gson().fromJson(dataPrinter.printerPackage, PrinterPackage::class.java)
                RecordExceptionUtils.createLog("Printer Package: ${dataPrinter.printerPackage}")
                val level = getBatteryLevel(mCtx).first
                RecordExceptionUtils.createLog("Battery level: $level%")
                // Each ticket is matched against the package-wide preference. MOSTRADOR prints
                // PRINCIPAL outputs, COCINA prints SECUNDARIA, ADICIONAL prints ADICIONAL, and
                // TODAS prints all three in list order. For example, with preference COCINA and
                // tickets [PRINCIPAL, SECUNDARIA], only the second ticket is printed.
                printerPackage.ticketPrinters.forEach { ticketPrinter ->
                    if (printerPackage.preferenciaDeImpresion == MOSTRADOR || printerPackage.preferenciaDeImpresion == TODAS){
                        if (ticketPrinter.salidaDeImpresion == SalidaDeImpresionEnum.PRINCIPAL) {
                            printHelper.print(ticketPrinter.printerModelList, netPrinter, true, notUseQrMethod)
                        }
                    }
                    if (printerPackage.preferenciaDeImpresion == COCINA || printerPackage.preferenciaDeImpresion == TODAS){
                        if (ticketPrinter.salidaDeImpresion == SalidaDeImpresionEnum.SECUNDARIA) {
                            printHelper.print(ticketPrinter.printerModelList, netPrinter, true, notUseQrMethod)
                        }
                    }
                    if (printerPackage.preferenciaDeImpresion == ADICIONAL || printerPackage.preferenciaDeImpresion == TODAS){
                        if (ticketPrinter.salidaDeImpresion == SalidaDeImpresionEnum.ADICIONAL) {
                            printHelper.print(ticketPrinter.printerModelList, netPrinter, true, notUseQrMethod)
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes up to two attempts to open a socket on port 9100. On success, res is set and the
     * socket is closed at once, so no connection stays open afterwards. connectNetPort calls back
     * synchronously, so res is already updated when it is checked after each attempt.
     */
    fun connectPrinter(): Boolean {
        var res = false
        val ethernetIP: String = dataPrinter.ethernet
        Log.d(TAG, "ethernetIP:$ethernetIP")
        for (i in 0 until 2) {
            // Clears a socket left by an earlier call before trying again.
            if (client != null) clientHelper.clientClose()
            connectNetPort(ethernetIP, 9100, object : UiExecute {
                    override fun onSucess() {
                        isConnected = true
                        Log.d(TAG, "onSuccess Ethernet")
                        res = true
                        clientHelper.clientClose()
                    }

                    override fun onFailed() {
                        Log.d(TAG, "onFailed Ethernet")
                        clientHelper.clientClose()
                    }
                }
            )
            if (res == true) {
                break
            }
        }

        return res
    }

    /**
     * Unlike connectPrinter, success here keeps the socket open for the print job; only a failure
     * closes it.
     */
    private fun connectNet(ethIP: String) {
        connectNetPort(ethIP, 9100, object : UiExecute {
            override fun onSucess() {
                isConnected = true
                Log.d(TAG, "onSuccess Ethernet")
                RecordExceptionUtils.createLog("connectNet_Success")
            }

            override fun onFailed() {
                Log.d(TAG, "onFailed Ethernet")
                RecordExceptionUtils.createLog("connectNet_Failure")
                clientHelper.clientClose()
            }
        })
    }

    /**
     * Synchronized on this instance so concurrent connects cannot interleave their writes to
     * client. A bad IP format or a non-positive port fails through the callback instead of
     * throwing. Any connect exception, including the 10-second connect timeout, also ends in
     * onFailed.
     */
    @Synchronized
    private fun connectNetPort(ethIP: String, ethPort: Int, execute: UiExecute) {

        try {
            if (validateIp(ethIP)) {
                if (ethPort <= 0) {
                    Log.d(TAG, "is not a valid Port")
                    execute.onFailed()
                } else {
                    Log.d(TAG, "Is connected??")
                    client = Socket()
                    val socketAddress: SocketAddress = InetSocketAddress(ethIP, ethPort)
                    // Waits up to 10 s to connect. The 500 ms read timeout set next makes
                    // clientRead give up quickly when the printer sends nothing back.
                    client!!.connect(socketAddress, 10000) //10 sec.

                    //connected
                    client!!.soTimeout = 500
                    execute.onSucess()
                }
            } else {
                execute.onFailed()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Exception: $e")
            RecordExceptionUtils.createLog("connectNetPort_Exception: $e")
            execute.onFailed()
        }
    }

    private fun validateIp(ip: String): Boolean {
        val regex = Regex(
            "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}" +
                "(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$"
        )
        return regex.matches(ip)
    }

    interface UiExecute {
        fun onFailed()
        fun onSucess()
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver. The level is scaled to a
     * percentage: EXTRA_LEVEL 45 with EXTRA_SCALE 50 gives 90.0. The second element is "-N" when
     * neither charging nor full, "-U" when charging on USB, and otherwise "-B".
     */
    private fun getBatteryLevel(context: Context): Pair<String, String> {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent? = context.registerReceiver(null, filter)

        // Battery charging
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        // USB or Battery
        val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        val usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB
        val level = (batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)!! * 100).toFloat() /
                batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val stateSys = if (!isCharging) {
            "-N"
        } else {
            if (usbCharge) {
                "-U"
            } else {
                "-B"
            }
        }
        // Truncates toward zero and pads to three digits, so 7.9 becomes "007" and 90.0 becomes
        // "090".
        val batteryLevel = level.toInt().toString().padStart(3, '0')
        Log.d(TAG, "Info Battery: $batteryLevel$stateSys")
        return Pair(batteryLevel, stateSys)
    }

    companion object{
        private const val TAG = "NetworkPrinters"
        // modo
        const val CASHDRAWER = "OPEN_CASHDRAWER"
        /**
         * These mode names are compared against dataPrinter.modo in sendToPrintProtocol.
         */
        const val PRINT_GENERIC = "printGeneric"
        const val TEST = "test"
        const val PRINT_PYA = "PYA"
        // Printer Models
        const val PRINTER_3NSTAR = "8137"
        const val PRINTER_SAM4S = "7306"
    }
}
