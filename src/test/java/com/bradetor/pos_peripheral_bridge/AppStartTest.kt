/*
 * Starts the app's activities, services and application class as Android would, through AppHost
 * under Robolectric, and checks what follows. The checks cover which permissions are asked and in
 * what order, when the bridge service reaches the foreground, the USB permission requests recorded
 * by RecordingUsbManager, and printer preferences. Each test gets a fresh AppHost in start and
 * closes it in stop. Permission answers are delivered by hand through answer and deliver, and each
 * is followed by a pump so services and activities started from the result are created.
 */
package com.bradetor.pos_peripheral_bridge

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.provider.Settings
import com.bradetor.Printer_Service.BaseApplication
import com.bradetor.Printer_Service.helper.PrinterPreferences
import com.bradetor.Printer_Service.model.DataPrinterTest
import com.bradetor.Printer_Service.model.InfoPrinter
import com.bradetor.Printer_Service.service.BluetoothPermissionService
import com.bradetor.Printer_Service.service.ForegroundService
import com.bradetor.Printer_Service.util.RecordExceptionUtils
import com.bradetor.Printer_Service.util.bluetooth.BluetoothPermissionDummyActivity
import com.bradetor.Printer_Service.util.bluetooth.PERMISSIONS_KEY
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

/** App start, the permission flows and the background parts, from their start as Android runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbDeviceConnection::class, StandInBluetoothDevice::class, RecordingUsbManager::class])
class AppStartTest {
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost()
        // requested lives in a companion object, so it is cleared here to keep one test's requests
        // out of the next test's counts.
        RecordingUsbManager.requested.clear()
    }

    @After
    fun stop() = host.close()

    /**
     * Gives false when pump never created PrintBridgeService; otherwise true only when that
     * service's last foreground notification uses channel print_bridge.
     */
    private fun bridgeInForeground(): Boolean {
        val bridge = host.services[PrintBridgeService::class.java.name] ?: return false
        return shadowOf(bridge.get()).lastForegroundNotification?.channelId == "print_bridge"
    }

    /** Answers the activity's last permission request as the user would, and delivers it as Android does. */
    private fun answer(activity: Activity, permission: String, granted: Boolean) {
        // lastRequestedPermission is the activity's latest request, so asserting it holds exactly
        // this one permission also checks the order in which the activity asks.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The grant is made before the result is delivered, so a permission check the activity
        // makes while handling it sees the same answer.
        if (granted) shadowOf(host.app).grantPermissions(permission)
        deliver(activity, request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    private fun deliver(activity: Activity, requestCode: Int, permissions: Array<String>, results: IntArray) {
        // The framework clears this flag when it dispatches a result itself; calling
        // onRequestPermissionsResult directly skips that, so it is cleared here to let the
        // activity's next request go through as a new one.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(requestCode, permissions, results)
        host.pump()
    }

    @Test
    fun launcherStartsTheBridgeInTheForeground() {
        host.grantUserPermissions()
        host.bindablePrinterService()
        assertTrue(host.launch().isFinishing)
        assertTrue(bridgeInForeground())
        assertEquals("ok", host.http("GET", "/health").body)
    }

    @Test
    fun mainActivityAsksBluetoothThenNotificationsAndStartsTheBridgeEvenIfDenied() {
        // Both permissions are denied, so MainActivity has to ask for each, Bluetooth first.
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        answer(activity, Manifest.permission.BLUETOOTH_CONNECT, false)
        // After only the Bluetooth answer the bridge is not yet in the foreground; it starts once
        // the notification answer arrives, even though that answer is a denial.
        assertTrue(!bridgeInForeground())
        answer(activity, Manifest.permission.POST_NOTIFICATIONS, false)
        assertTrue(bridgeInForeground())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wakeActivityAsksNotificationsThenStartsTheBridge() {
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(WakeActivity::class.java).setup().get()
        answer(activity, Manifest.permission.POST_NOTIFICATIONS, true)
        assertTrue(bridgeInForeground())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun applicationCreatesChannelsAndAnalyticsClient() {
        val notifications = host.app.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel("ForegroundServiceChannel"))
        assertNotNull(notifications.getNotificationChannel(BaseApplication.BLUETOOTH_CHANNEL_ID))
        // ANDROID_ID is set and onCreate is run a second time, so the id the app reads at creation
        // is the one set here.
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        (host.app as BaseApplication).onCreate()
        assertEquals("a1b2c3", RecordExceptionUtils.androidId)
        assertNotNull(RecordExceptionUtils.client)
    }

    @Test
    fun foregroundServiceAsksUsbPermissionForAttachedPrinters() {
        // permitted = false makes the app ask; the device keeps the default name
        // /dev/bus/usb/001/002.
        host.usbPrinter(7306, "SAM4S", permitted = false)
        val service = Robolectric.buildService(ForegroundService::class.java).create()
        assertEquals("ForegroundServiceChannel", shadowOf(service.get()).lastForegroundNotification.channelId)
        assertEquals(listOf("/dev/bus/usb/001/002"), RecordingUsbManager.requested)

        // This second printer is attached after the service started, so its request can only come
        // from the service's handling of the attach broadcast.
        val later = host.usbPrinter(8137, "Printer", permitted = false, name = "/dev/bus/usb/001/003")
        host.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, later))
        host.pump()
        assertEquals(listOf("/dev/bus/usb/001/002", later.deviceName), RecordingUsbManager.requested)

        // After destroy the same broadcast adds no request, so the list stays at the two names.
        service.destroy()
        host.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, later))
        host.pump()
        assertEquals(2, RecordingUsbManager.requested.size)
    }

    @Test
    fun bluetoothPermissionRoundTrip() {
        // All three Bluetooth permissions are denied, so the binder call below cannot reach the
        // printer.
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        val service = host.bindablePrinterService()
        val test = Gson().toJson(DataPrinterTest("printerTest", "8137", "PRINTER_REGISTER", "BT", "00:11:22:33:44:55", ""))
        // testConnection runs through await, on another thread while the main looper turns; the
        // reply's codigoMensaje is 707 here, and the app starts BluetoothPermissionService.
        assertEquals(707, JSONObject(host.await { service.testConnection(test) }).getInt("codigoMensaje"))
        // One more pump creates the activity the permission service started.
        host.pump()
        val permissionService = host.services.getValue(BluetoothPermissionService::class.java.name)
        assertNotNull(shadowOf(permissionService.get()).lastForegroundNotification)
        // single fails unless exactly one BluetoothPermissionDummyActivity was started.
        val dummy = host.activities.single { it is BluetoothPermissionDummyActivity }
        val asked = dummy.intent.getStringArrayExtra(PERMISSIONS_KEY)!!.toList()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE), asked)

        val request = shadowOf(dummy).lastRequestedPermission
        host.grantUserPermissions()
        // Three granted results answer the three permissions asked, after the grant is applied to
        // the app, so the dummy activity finishes and the service stops itself.
        deliver(dummy, request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertTrue(dummy.isFinishing)
        assertTrue(shadowOf(permissionService.get()).isStoppedBySelf)
    }

    @Test
    fun printerPreferencesKeepAPrinterPerPlace() {
        val preferences = PrinterPreferences.getInstance(host.app)
        preferences.setPrinter(InfoPrinter("PRINTER_PRIMARY", "SAM4S (USB)", "7306", "SAM4S"))
        // The printer is read back through a second getInstance call rather than through the same
        // object.
        val saved = PrinterPreferences.getInstance(host.app).getPrinter("PRINTER_PRIMARY")!!
        assertEquals(listOf("SAM4S (USB)", "7306", "SAM4S"), listOf(saved.name, saved.model, saved.path))
        // PRINTER_SECONDARY was never set yet gives a printer with an empty name, while an unknown
        // key such as OTRO gives null.
        assertEquals("", preferences.getPrinter("PRINTER_SECONDARY")!!.name)
        assertNull(preferences.getPrinter("OTRO"))
    }
}

/** Records the USB permission requests the app makes, as the system's dialog would see them. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        // Only the device name is recorded; the PendingIntent is never sent, so the app gets no
        // answer to the request.
        requested += device.deviceName
    }

    companion object {
        /**
         * Names in request order, oldest first, shared by every instance of the shadow.
         */
        val requested = ArrayList<String>()
    }
}
