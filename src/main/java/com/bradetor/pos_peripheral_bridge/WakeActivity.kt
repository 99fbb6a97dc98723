/*
 * Starts PrintBridgeService as a foreground service and then closes itself at once. On Android 13
 * and later it first asks for the notification permission if it is missing, and starts the service
 * from the permission callback whatever the answer. Every path ends in finish(), including a
 * failed start.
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

class WakeActivity : ComponentActivity() {
    private val tag = "PoCPrintBridge"
    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires. The callback ignores whether the permission was granted.
     */
    private val requestPostNotificationsPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            startBridgeAndFinish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(tag, "WakeActivity onCreate(): iniciando bridge")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                requestPostNotificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                // Returning here leaves the start to the permission callback, so the service is
                // not started twice.
                return
            }
        }
        startBridgeAndFinish()
    }

    private fun startBridgeAndFinish() {
        val i = Intent(this, PrintBridgeService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 this call is required for a background start, and the started
                // service then has to call startForeground itself.
                applicationContext.startForegroundService(i)
            } else {
                applicationContext.startService(i)
            }
            Log.e(tag, "Foreground service start solicitado (wake)")
        } catch (e: Exception) {
            // A failure is only logged, and the finally block still closes the activity.
            Log.e(tag, "Error iniciando servicio (wake): ${e.message}", e)
        } finally {
            finish()
        }
    }
}
