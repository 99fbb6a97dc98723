/*
 * Drives a Bluetooth receipt printer over an RFCOMM socket. connectBt checks the permission and
 * the address, then reuses or replaces the shared link and starts a ConexionThread that carries
 * all later writes and status queries. sendToPrintProtocol connects first, then builds a
 * Printer3nstarBt and routes the job by dataPrinter.modo to the cash drawer, a test print,
 * PrintHelper for routed ticket lists, or the PYA path. Socket, thread, address and isConnected
 * sit in the companion, so every instance and the static write and checkPrinterStatus calls see
 * the same link, and ErrorReason is updated whenever the connection state changes.
 */
package com.bradetor.Printer_Service.connectionType

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage
import com.ar.calneno.printerPackpageProtocol.model.TicketPrinter
import com.google.gson.Gson
import com.bradetor.Printer_Service.helper.PrintHelper
import com.bradetor.Printer_Service.model.BtDevicesInfo
import com.bradetor.Printer_Service.model.DataPrinter
import com.bradetor.Printer_Service.model.Printer
import com.bradetor.Printer_Service.printers.bluetooth.Printer3nstarBt
import com.bradetor.Printer_Service.util.Command
import com.bradetor.Printer_Service.util.ErrorReason
import com.bradetor.Printer_Service.util.RecordExceptionUtils
import com.bradetor.Printer_Service.util.bluetooth.ConexionThread
import java.io.IOException
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Connection state (address, socket, connection thread, isConnected) lives in the companion, so
 * every instance shares one link.
 */
class BTPrinters(private val dataPrinter: DataPrinter,private val mCtx: Context) {

    /**
     * Created anew on each sendToPrintProtocol call, only after a successful connect; the !! uses
     * below rely on that assignment having happened first.
     */
    private var btPrinter: Printer? = null;
    private var printHelper: PrintHelper = PrintHelper()
    private val tag:String = this::class.java.simpleName

    companion object {
        /**
         * Service UUID passed to createRfcommSocketToServiceRecord; changing it changes which
         * service the socket asks the remote device for.
         */
        private val SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Last address requested, compared in connectBt to detect a switch to another printer; it
         * starts empty, so the first valid address always counts as a change.
         */
        private var btAddress = ""
        private var btSocket: BluetoothSocket? = null
        private var myConnectionBT: ConexionThread? = null
        const val CASHDRAWER = "OPEN_CASHDRAWER"
        /**
         * Public and shared by all instances; connectBt refreshes it from the thread's liveness
         * before deciding whether to open a new socket.
         */
        var isConnected = false
        const val PRINT_GENERIC = "printGeneric";
        const val PRINT_PYA = "PYA";
        const val TEST = "test";

        /**
         * Sends without waiting for a reply; when not connected the bytes are dropped with only a
         * debug log, and a null thread drops them with no log at all.
         */
        fun write(data: ByteArray) {
            if (isConnected) {
                myConnectionBT?.write(data)
            }else{
                Log.d("NC_BT_SEND", "Solo se puede enviar datos si el dispositivo esta vinculado")
            }
        }
        /**
         * Queries status in up to three steps, each passing a 300 timeout to writeAndWaitResponse
         * and reading only the first reply byte. Without a live link it returns OK, and any
         * exception is logged and also returns OK, so COVER_OPEN or NO_PAPER come back only when
         * the printer actually answered with those bits.
         */
        fun checkPrinterStatus(): ErrorReason.PrinterStatus {
            if (!isConnected || myConnectionBT == null) return ErrorReason.PrinterStatus.OK
            return try {
                // DLE EOT 1: printer status
                val queryCmd = Command.DLE_EOT_Printer
                var resp = myConnectionBT?.writeAndWaitResponse(queryCmd, 300)
                if (resp != null && resp.isNotEmpty()) {
                    val status = (resp[0].toInt() and 0xFF)
                    Log.d("BTPrinters", "checkPrinterStatus: status=$status (0x${Integer.toHexString(status)})")
                    // Offline bit set: ask for the offline cause
                    if ((resp[0].toInt() and 0x08) != 0) {
                        // Runs only when bit 0x08 of the status byte is set; e.g. a reply of 0x1A
                        // gives 0x1A & 0x08 = 0x08, so this offline-cause query is sent.
                        val queryCmdOffline = Command.DLE_EOT_Offline
                        resp = myConnectionBT?.writeAndWaitResponse(queryCmdOffline, 300)
                        if (resp != null && resp.isNotEmpty()) {
                            val offlineStatus = (resp[0].toInt() and 0xFF)
                            Log.d("BTPrinters","checkPrinterStatus: offlineStatus=$offlineStatus (0x${Integer.toHexString(offlineStatus)})")
                            // Bit 0x04 of the offline-cause byte is treated as cover open, and
                            // returning here skips the paper query entirely.
                            if ((resp[0].toInt() and 0x04) != 0) {
                                Log.w("BTPrinters", "checkPrinterStatus: Cover is open")
                                return ErrorReason.PrinterStatus.COVER_OPEN
                            }
                        }
                    }
                }
                // DLE EOT 4: paper roll sensor status
                val queryCmdPaper = Command.DLE_EOT_Paper
                // Sent even when the status reply was missing or empty, or the offline check found
                // no open cover.
                resp = myConnectionBT?.writeAndWaitResponse(queryCmdPaper, 300)
                if (resp != null && resp.isNotEmpty()) {
                    val paperVal = (resp[0].toInt() and 0xFF)
                    Log.d("BTPrinters", "checkPrinterStatus: paperStatus=$paperVal (0x${Integer.toHexString(paperVal)})")
                    // Both bits of 0x60 must be set: 0x6C & 0x60 = 0x60 gives NO_PAPER, while 0x20
                    // & 0x60 = 0x20 falls through to OK.
                    if ((resp[0].toInt() and 0x60) == 0x60) {
                        Log.w("BTPrinters", "checkPrinterStatus: No paper")
                        return ErrorReason.PrinterStatus.NO_PAPER
                    }
                }
                ErrorReason.PrinterStatus.OK
            } catch (e: Exception) {
                Log.e("BTPrinters", "checkPrinterStatus error", e)
                return ErrorReason.PrinterStatus.OK
            }
        }
    }

    /**
     * Entry point for one print job, using dataPrinter.ethernet as the Bluetooth address. With no
     * link it logs and returns; a modo value matching no branch does nothing beyond the connect
     * and printer setup.
     */
    fun sendToPrintProtocol() {
        if (!connectBt(dataPrinter.ethernet)){
            Log.d(tag, "sendToPrintProtocol() -> No hay una impresora conectada")
            return
        }
        btPrinter = Printer3nstarBt();
        val fontType = dataPrinter.fontType
        // Set before the mode dispatch, so every branch prints with the same font offset.
        btPrinter!!.setOffsetForFontType(fontType)
        when (dataPrinter.modo) {
            CASHDRAWER -> {
                Log.d(tag, "sendToPrintProtocol() -> open cashdrawer BLUETOOTH")
                btPrinter!!.openCashDrawer()
            }
            TEST -> {
                Log.d(tag, "sendToPrintProtocol() -> print test BLUETOOTH")
                btPrinter!!.test()
            }
            PRINT_GENERIC -> {
                Log.d(tag, "sendToPrintProtocol() -> print Generic BLUETOOTH")
                // A null parse result throws NullPointerException at the !!, ending the job before
                // any ticket prints.
                val pp: PrinterPackage = Gson().fromJson(dataPrinter.printerPackage, PrinterPackage::class.java)!!
                // Each ticket has one output, so at most one of the three checks prints it; e.g.
                // preference COCINA prints only SECUNDARIA tickets, while TODAS prints PRINCIPAL,
                // SECUNDARIA and ADICIONAL tickets alike.
                for (ticketPrinter in pp.ticketPrinters){
                    if (
                        (pp.preferenciaDeImpresion == PrinterPackage.PreferenciaDeImpresion.MOSTRADOR || pp.preferenciaDeImpresion == PrinterPackage.PreferenciaDeImpresion.TODAS)
                        && ticketPrinter.salidaDeImpresion == TicketPrinter.SalidaDeImpresionEnum.PRINCIPAL
                        ){
                        printHelper.print(ticketPrinter.printerModelList, btPrinter!!)
                    }
                    if ((pp.preferenciaDeImpresion == PrinterPackage.PreferenciaDeImpresion.COCINA || pp.preferenciaDeImpresion == PrinterPackage.PreferenciaDeImpresion.TODAS)
                        && ticketPrinter.salidaDeImpresion == TicketPrinter.SalidaDeImpresionEnum.SECUNDARIA
                        ){
                        printHelper.print(ticketPrinter.printerModelList, btPrinter!!)
                    }
                    if ((pp.preferenciaDeImpresion == PrinterPackage.PreferenciaDeImpresion.ADICIONAL || pp.preferenciaDeImpresion == PrinterPackage.PreferenciaDeImpresion.TODAS)
                        && ticketPrinter.salidaDeImpresion == TicketPrinter.SalidaDeImpresionEnum.ADICIONAL
                        ){
                        printHelper.print(ticketPrinter.printerModelList, btPrinter!!)
                    }
                }
            }
            PRINT_PYA -> {
                Log.d(tag, "sendToPrintProtocol() -> print pya")
                RecordExceptionUtils.createLog("print pya")
                // Receives the raw printerPackage string, not the parsed PrinterPackage used by
                // the generic branch.
                printHelper.printPYA(mCtx, btPrinter!!, dataPrinter.printerPackage)
            }
        }
    }

    /**
     * Returns whether a link is up after trying to reuse or open one. The order matters:
     * permission check, liveness refresh of any existing thread, address validation, closing the
     * old link on an address change, and only then socket creation and connect, so a new socket is
     * made only while isConnected is false.
     */
    fun connectBt(mBtAddress: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(mCtx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(tag, "connectBt() -> No se tiene permiso BLUETOOTH_CONNECT")
            ErrorReason.setConnectedPrinterBt(false)
            return false
        }
        // A dead thread sets isConnected to false here, which lets the steps below build a fresh
        // socket instead of reporting the stale link as up.
        if (myConnectionBT != null)  {
            isConnected = myConnectionBT!!.isAlive
            ErrorReason.setConnectedPrinterBt(isConnected)
        }
        if (!BluetoothAdapter.checkBluetoothAddress(mBtAddress)){
            Log.e(tag, "connectBt() -> No es una mac valida")
            isConnected = false
            ErrorReason.setConnectedPrinterBt(false)
            return false
        }
        // Switching to a new address closes the old socket and stops its thread so the next steps
        // connect to the new device; repeating the same address keeps the existing link.
        if (mBtAddress != "" && mBtAddress != btAddress  ) {
            btAddress = mBtAddress
            if (isConnected) {
                Log.d(tag, "connectBt() -> Se desconecto correctamente la impresora")
                btSocket?.close()
                try {
                    myConnectionBT?.stop()
                } catch(e: Exception){
                    Log.e(tag, "connectBt() -> Error al desconectar la impresora: $e")
                }
                isConnected = false
                ErrorReason.setConnectedPrinterBt(false)
            }
        }
        btAdapter = BluetoothAdapter.getDefaultAdapter()
        // The !! assumes the device has a default Bluetooth adapter; the adapter is also kept in
        // the instance field.
        val bluetoothDevice: BluetoothDevice = btAdapter!!.getRemoteDevice(mBtAddress)
        try {
            if (!isConnected) {
                btSocket = createBluetoothSocket(bluetoothDevice)
                // A null socket, returned when the permission is missing, yields false here, and
                // the connect block below then takes its null-socket branch.
                isConnected = btSocket?.isConnected ?: false
            }
        } catch (e: IOException) {
            Log.e(tag, "connectBt() -> La creacci\u00f3n del Socket fallo")
        }

        try {
            if (!isConnected) {
                if (btSocket != null) {
                    // Only after connect() returns without an IOException are isConnected,
                    // ErrorReason and the new ConexionThread set, so a failed attempt leaves no
                    // thread running on this socket.
                    btSocket!!.connect()
                    isConnected = true
                    ErrorReason.setConnectedPrinterBt(true)
                    myConnectionBT = ConexionThread(btSocket!!)
                    myConnectionBT!!.start()
                    Log.d(tag, "connectBt() -> Conexion Realizada Exitosamente")
                } else {
                    Log.e(tag, "connectBt() -> No se pudo realizar la conexi\u00f3n")
                    ErrorReason.setConnectedPrinterBt(false)
                    btSocket?.close()
                }
            } else {
                Log.d(tag,"connectBt() -> Ya esta vinculado")
            }
        } catch (e: IOException) {
            // isConnected stays false on this path, so the method returns false and the next call
            // tries again with a new socket.
            Log.e(tag, "econnectBt() -> rror: $e")
            ErrorReason.setConnectedPrinterBt(false)
            btSocket?.close()
        }
        return isConnected
    }

    @Throws(IOException::class)
    private fun createBluetoothSocket(device: BluetoothDevice): BluetoothSocket? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(mCtx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e("BTPrinters", "Permiso BLUETOOTH_CONNECT no concedido. No se puede crear el socket Bluetooth.")
            return null
        }
        return device.createRfcommSocketToServiceRecord(SERIAL_UUID)
    }

    /**
     * Assigned by connectBt; getPairedBtDevices reads the default adapter directly and does not
     * use this field.
     */
    var btAdapter: BluetoothAdapter? = null
    /**
     * Maps each bonded device's address to a display name; it returns an empty map when
     * BLUETOOTH_CONNECT is missing.
     */
    fun getPairedBtDevices(): BtDevicesInfo {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(mCtx, android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                android.util.Log.e(tag, "Permiso BLUETOOTH_CONNECT no concedido. No se puede acceder a bondedDevices.")
                return BtDevicesInfo(HashMap())
            }
        }
        val btDeviceSet = adapter.bondedDevices
        val btDevices: HashMap<String, String> = HashMap<String, String>()
        val nameCounts = LinkedHashMap<String, Int>()
        for (device in btDeviceSet) {
            var displayName = device.name
            // Repeated names get a numeric suffix so each entry stays distinguishable
            if (nameCounts.containsKey(displayName)) {
                // The first device with a name keeps it and stores count 0; the second with that
                // name becomes "Name (1)", the third "Name (2)".
                val n = (nameCounts[displayName] ?: 0) + 1
                nameCounts[displayName] = n
                displayName = "$displayName ($n)"
            } else {
                nameCounts[displayName] = 0
            }
            // Keyed by address, so devices with repeated names still get separate entries.
            btDevices[device.address] = displayName
            Log.d(tag, "Added BT device: $displayName (${device.address})")
        }
        Log.d(tag, "getPairedBtDevices() -> btDevices: $btDevices")
        return BtDevicesInfo(btDevices)
    }

    /**
     * Does nothing when isConnected is already false; otherwise it clears the shared flag before
     * stopping the thread and closing the socket.
     */
    private fun disconnectBt() {
        if (isConnected) {
            isConnected = false
            myConnectionBT?.stop()
            btSocket?.close()
        }
    }
}
