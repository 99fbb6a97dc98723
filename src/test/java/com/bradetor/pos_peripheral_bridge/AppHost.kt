package com.bradetor.pos_peripheral_bridge

import android.Manifest
import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.BatteryManager
import android.os.Looper
import com.bradetor.Printer_Service.PrinterServiceAIDL
import com.bradetor.Printer_Service.service.PrinterServiceReport
import com.bradetor.Printer_Service.util.bluetooth.ConexionThread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection
import standin.NetworkPrinterStandIn
import standin.NetworkPrinterStandIn.Sink
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

/**
 * Does the host's part for the app under Robolectric, and no more: grants what a user grants,
 * creates the services and activities the app starts, hands PrinterServiceReport's own onBind
 * binder to a bind of action servicePrinterBinder, keeps the main looper turning, and attaches
 * stand-in printers (network on 127.0.0.1:9100, USB and Bluetooth through Robolectric's shadows).
 * Used by the start command (AppRunner) and the tests. out: folder for net.bin, usb.bin, bt.bin.
 */
class AppHost(private val out: File? = null) {
    val app = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(app)
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    val activities = ArrayList<Activity>()
    private var startId = 0
    private var net: NetworkPrinterStandIn? = null
    val usb = Sink("usb", out?.let { File(it, "usb.bin") })
    val bt = Sink("bt", out?.let { File(it, "bt.bin") })

    init {
        usbSink = usb
        btSink = bt
        // Android keeps the battery state as a sticky broadcast.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
        )
    }

    fun grantUserPermissions() = shadowApp.grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS
    )

    /** Creates PrinterServiceReport and answers binds of action servicePrinterBinder with its binder. */
    fun bindablePrinterService(): PrinterServiceAIDL {
        val intent = Intent("servicePrinterBinder").setClassName(app.packageName, PrinterServiceReport::class.java.name)
        val controller = services.getOrPut(PrinterServiceReport::class.java.name) {
            Robolectric.buildService(PrinterServiceReport::class.java, intent).create()
        }
        val binder = controller.get().onBind(intent)!!
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PrinterServiceReport::class.java), binder
        )
        return PrinterServiceAIDL.Stub.asInterface(binder)
    }

    /** The network printer on 127.0.0.1:9100, replacing the one before. */
    fun netPrinter(status: NetworkPrinterStandIn.Status = NetworkPrinterStandIn.Status.OK): NetworkPrinterStandIn {
        net?.close()
        val sink = Sink("net", out?.let { File(it, "net.bin") })
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            try {
                return NetworkPrinterStandIn(9100, sink, status).also { net = it }
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(50)
            }
        }
    }

    fun usbPrinter(vendorId: Int, manufacturer: String, permitted: Boolean = true, name: String = "/dev/bus/usb/001/002"): UsbDevice {
        val printerInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        printerInterface.setEndpoints(
            arrayOf(
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
            )
        )
        val configuration = UsbConfiguration(1, "printer", 0, 50)
        configuration.setInterfaces(arrayOf(printerInterface))
        val device = UsbDevice.Builder(
            name, vendorId, 1, 0, 0, 0, manufacturer, "$manufacturer printer", "1.0",
            arrayOf(configuration), "0001", false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permitted)
        return device
    }

    fun btPrinter(name: String, mac: String): BluetoothDevice {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
        return device
    }

    /** Runs the main looper's pending work and creates what the app asked Android to start. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            val name = intent.component?.className ?: continue
            activities += Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup().get()
        }
    }

    /** The launcher's start: MainActivity, then whatever it starts. */
    fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        pump()
        return activity
    }

    /** Runs block on another thread while the main looper turns, as the app's binder calls need. */
    fun <T> await(timeoutMs: Long = 60_000, block: () -> T): T {
        val task = FutureTask(Callable { block() })
        Thread(task).apply { isDaemon = true }.start()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!task.isDone) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            pump()
            Thread.sleep(5)
        }
        return task.get()
    }

    class Reply(val code: Int, val body: String, val headers: Map<String?, List<String>>)

    fun http(method: String, path: String, body: String? = null, contentType: String = "application/json"): Reply = await {
        val connection = URL("http://127.0.0.1:9123$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        Reply(code, stream?.bufferedReader()?.readText() ?: "", connection.headerFields)
    }

    /** Waits for the stand-in's drain thread to pass text on. */
    fun waitFor(sink: Sink, text: String, timeoutMs: Long = 10_000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!sink.text().contains(text)) {
            if (System.currentTimeMillis() > deadline) return false
            pump()
            Thread.sleep(10)
        }
        return true
    }

    fun close() {
        services.values.reversed().forEach { runCatching { it.destroy() } }
        net?.close()
        StandInBluetoothDevice.switchOff()
        pump()
    }

    companion object {
        var usbSink: Sink? = null
        var btSink: Sink? = null
    }
}

/** USB connection that passes what the app writes to the USB stand-in's sink, all of it before release. */
@Implements(UsbDeviceConnection::class)
class StandInUsbDeviceConnection : ShadowUsbDeviceConnection() {
    private var written: InputStream? = null

    @Implementation
    override fun claimInterface(intf: UsbInterface?, force: Boolean): Boolean =
        super.claimInterface(intf, force).also {
            written = outgoingDataStream.also { stream -> AppHost.usbSink?.drain(stream) }
        }

    @Implementation
    override fun releaseInterface(intf: UsbInterface?): Boolean {
        val deadline = System.currentTimeMillis() + 5_000
        while ((written?.available() ?: 0) > 0 && System.currentTimeMillis() < deadline) Thread.sleep(5)
        return super.releaseInterface(intf)
    }
}

/** BluetoothDevice whose RFCOMM sockets, a new one per call as on a device, pass what the app writes to the Bluetooth stand-in's sink. */
@Implements(BluetoothDevice::class)
class StandInBluetoothDevice : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java).also {
            drained.add(it)
            AppHost.btSink?.drain(shadowOf(it).outputStreamSink)
        }

    companion object {
        /** The sockets handed out, oldest first. */
        val drained = LinkedHashSet<BluetoothSocket>()

        /** Ends the app's reader of each link, as a printer switched off does (its last byte comes from a thread that ends). */
        fun switchOff() {
            for (socket in drained) Thread { runCatching { shadowOf(socket).inputStreamFeeder.write(0) } }.apply { start(); join(1000) }
            drained.clear()
            Thread.getAllStackTraces().keys.filter { it is ConexionThread }.forEach { it.join(5000) }
        }
    }
}
