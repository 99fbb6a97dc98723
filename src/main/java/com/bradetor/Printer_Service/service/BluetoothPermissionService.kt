/*
 * Runs as a foreground service that asks for the Bluetooth connect, scan and advertise permissions
 * through a helper activity, and lives only until an answer arrives. onCreate puts the service in
 * the foreground and registers the result receiver before onStartCommand launches the activity.
 * Either broadcast, granted or denied, therefore reaches the receiver and ends the service, and
 * onDestroy then unregisters it.
 */
package com.bradetor.Printer_Service.service

import android.Manifest
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.bradetor.Printer_Service.BaseApplication
import com.bradetor.Printer_Service.R
import com.bradetor.Printer_Service.util.bluetooth.ACTION_PERMISSIONS_DENIED
import com.bradetor.Printer_Service.util.bluetooth.ACTION_PERMISSIONS_GRANTED
import com.bradetor.Printer_Service.util.bluetooth.BluetoothPermissionDummyActivity
import com.bradetor.Printer_Service.util.bluetooth.PERMISSIONS_KEY

/**
 * Started by PrinterServiceReport when the Bluetooth permissions are missing: opens
 * BluetoothPermissionDummyActivity to ask for them and stops once it broadcasts the result.
 */
class BluetoothPermissionService : Service() {
    companion object {
        private const val TAG = "BluetoothPermissionService"
    }

    /**
     * Stops on granted and denied alike and only logs which one came, since the filter built in
     * onCreate admits just those two actions.
     */
    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive(): ${intent.action}")
            stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForeground(
            BaseApplication.BLUETOOTH_PERMISSION_NOTIFICATION_ID,
            NotificationCompat.Builder(this, BaseApplication.BLUETOOTH_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .build()
        )
        val filter = IntentFilter(ACTION_PERMISSIONS_GRANTED).apply { addAction(ACTION_PERMISSIONS_DENIED) }
        // From Android 13 a receiver must state whether other apps may reach it, and not exported
        // keeps the result broadcasts to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(resultReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command opens the activity again. The new-task flag is needed because a
        // service has no task of its own to start it in.
        startActivity(
            Intent(this, BluetoothPermissionDummyActivity::class.java)
                .putExtra(
                    PERMISSIONS_KEY,
                    arrayOf(
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE
                    )
                )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // Not sticky: if the system kills the service, it is not restarted, so the request is not
        // repeated on its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(resultReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
