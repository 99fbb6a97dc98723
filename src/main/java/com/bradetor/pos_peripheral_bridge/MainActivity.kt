/*
 * Asks in turn for the Bluetooth connect permission on Android 12 and later and the notification
 * permission on Android 13 and later, then starts PrintBridgeService and closes. A refusal never
 * blocks the flow: each permission callback moves on to the next step, so the service starts
 * whether or not either permission was granted. Each step that launches a request returns at once
 * and lets its callback resume the chain.
 */
package com.bradetor.pos_peripheral_bridge

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

// Activity temporal: arranca PrintBridgeService (foreground) y se cierra.
class MainActivity : ComponentActivity() {

    private val tag = "PoCPrintBridge"

    /**
     * Launchers must be registered before the activity is started, and creating them as field
     * initializers meets that rule.
     */
    private val requestBluetoothConnectPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Sea cual sea el resultado, seguimos con el flujo.
            ensurePostNotificationsThenStart()
        }

    private val requestPostNotificationsPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Sea cual sea el resultado, arrancamos el servicio.
            startBridgeAndFinish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Log visible en logcat inmediatamente al entrar en la Activity.
        Log.e(tag, "Bootstrap Activity onCreate(): iniciando bridge")

        // 1) Bluetooth Connect (Android 12+) tolerante.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                requestBluetoothConnectPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
                // Returning here stops the notification step from running now; the launcher
                // callback runs it once the user answers.
                return
            }
        }

        // 2) Notificaciones (Android 13+) tolerante.
        ensurePostNotificationsThenStart()
    }

    private fun ensurePostNotificationsThenStart() {
        // 2) Notificaciones (Android 13+) tolerante.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                requestPostNotificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }

        // 3) Todo listo: start service & cerrar activity.
        startBridgeAndFinish()
    }

    /**
     * finish() sits in finally, so the activity closes even when the start call throws. That error
     * is only logged and never shown to the user.
     */
    private fun startBridgeAndFinish() {
        val intent = Intent(this, PrintBridgeService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(intent)
            } else {
                applicationContext.startService(intent)
            }
            Log.e(tag, "Foreground service start solicitado")
        } catch (e: Exception) {
            Log.e(tag, "Error iniciando servicio: ${e.message}", e)
        } finally {
            finish()
        }
    }
}
