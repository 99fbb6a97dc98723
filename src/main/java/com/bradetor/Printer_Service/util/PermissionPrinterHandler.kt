/*
 * Asks for runtime access to each attached USB device that lacks it, then on Android 12 and later
 * asks for BLUETOOTH_CONNECT if it is not yet granted. All USB requests share one broadcast
 * PendingIntent, so each result arrives later as a broadcast with that action instead of being
 * returned here. The Bluetooth request is only made when the context is an Activity.
 */
package com.bradetor.Printer_Service.util

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionPrinterHandler(private val mCtx: Context) {

    companion object {
        private const val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
        private const val ProductIdSEpsonFiscalTMT900FA = 513
        private const val ProductId3Nstart = 22339
        private const val ProductIdSam4s = 14862
        private const val ProductIdSam4sFiscal = 12289
        private const val TAG = "PermissionPrinterHandler"
    }

    fun askPermission() {
        val usbManager: UsbManager = mCtx.getSystemService(Context.USB_SERVICE) as UsbManager
        // The same PendingIntent with request code 0 serves every device; FLAG_UPDATE_CURRENT
        // reuses a matching one, and giving a mutability flag such as FLAG_IMMUTABLE is required
        // by apps targeting Android 12.
        val mPermissionIntent: PendingIntent = PendingIntent.getBroadcast(mCtx, 0, Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val deviceList: HashMap<String, UsbDevice> = usbManager.deviceList
        for (mDevice in deviceList.values) {
            // Devices already granted are skipped so no dialog shows for them; with no devices
            // attached no request is sent.
            if (!usbManager.hasPermission(mDevice)) {
                usbManager.requestPermission(mDevice, mPermissionIntent)
            }
        }

        // Se verifica si el dispositivo tiene el permiso de BLUETOOTH_CONNECT
        Log.d(TAG, "askPermission: "+Build.VERSION.SDK_INT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d(TAG, "askPermission() - Checking for BLUETOOTH_CONNECT permission")
            if (ContextCompat.checkSelfPermission(mCtx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "askPermission() - BLUETOOTH_CONNECT permission not granted, requesting permission")
                // requestPermissions needs an Activity, so with an application or service context
                // the check runs but nothing is asked; 100 is the code that Activity's result
                // callback receives.
                if (mCtx is Activity) {
                    ActivityCompat.requestPermissions(
                        mCtx,
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                        100
                    )
                }
            }
        }

    }
}
