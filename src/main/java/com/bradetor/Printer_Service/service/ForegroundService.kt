/*
 * Holds a persistent foreground notification while a receiver for attached USB devices is
 * registered, and at creation asks permission for the printers already attached. The receiver is
 * kept in a field so onDestroy can unregister the same instance. START_STICKY makes the system
 * recreate the service after killing it, which runs onCreate again and repeats both steps.
 */
package com.bradetor.Printer_Service.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.bradetor.Printer_Service.R
import com.bradetor.Printer_Service.helper.UsbAttachedReceiver
import com.bradetor.Printer_Service.util.PermissionPrinterHandler

/**
 * Keeps the printer service in the foreground. While it runs, USB printers attached later are
 * asked for permission by UsbAttachedReceiver; those already attached are asked on start.
 */
class ForegroundService : Service() {
    companion object {
        private const val TAG = "ForegroundService"
        private const val CHANNEL_ID = "ForegroundServiceChannel"
        private const val NOTIFICATION_ID = 1003
    }

    private var usbAttachedReceiver: UsbAttachedReceiver? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate()")
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build()
        )
        val receiver = UsbAttachedReceiver(this)
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The USB attach broadcast comes from the system, so from Android 13 the receiver is
            // registered as exported to receive it.
            registerReceiver(receiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        usbAttachedReceiver = receiver
        PermissionPrinterHandler(this).askPermission()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Cleared after unregistering so a second call cannot unregister the same receiver twice,
        // which throws.
        usbAttachedReceiver?.let { unregisterReceiver(it) }
        usbAttachedReceiver = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
