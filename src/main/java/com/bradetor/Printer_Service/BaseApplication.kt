/*
 * Runs once when the process starts. It stores the device's Android ID and an analytics client in
 * RecordExceptionUtils, then registers two notification channels, then starts ForegroundService,
 * but only below API 34, then checks Bluetooth permissions. The permission check reads
 * BLUETOOTH_CONNECT from API 31 and BLUETOOTH before that. When the permission is missing, API 34
 * and up only logs the permissions needed. Lower versions launch MainActivity with an action
 * asking it to check Bluetooth. The steps run in that fixed order inside onCreate, and a failure
 * in the analytics setup does not stop the later ones.
 */
package com.bradetor.Printer_Service

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.amplitude.api.Amplitude
import com.bradetor.Printer_Service.service.ForegroundService
import com.bradetor.Printer_Service.util.RecordExceptionUtils
import com.bradetor.pos_peripheral_bridge.MainActivity

class BaseApplication : Application() {
    /**
     * Read from the runtime class, so a subclass would log under its own simple name.
     */
    private val tag = javaClass.simpleName

    companion object {
        /**
         * Posting again with this same ID replaces the earlier notification instead of adding a
         * second one.
         */
        const val BLUETOOTH_PERMISSION_NOTIFICATION_ID = 1001
        /**
         * This ID must match both the channel registered in createNotificationChannels and the one
         * named in the notification builder. On API 26 and up, a notification posted to an
         * unregistered channel is not shown.
         */
        const val BLUETOOTH_CHANNEL_ID = "bluetooth_permissions_channel"
        const val ACTION_REQUEST_BLUETOOTH_PERMISSIONS = "com.bradetor.Printer_Service.ACTION_REQUEST_BLUETOOTH_PERMISSIONS"
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "BaseApplication onCreate()")
        // The try covers only the analytics setup; an exception is logged and printed, and channel
        // creation, the service start and the permission check still run afterwards.
        try {
            // The device ID goes into a shared field on RecordExceptionUtils before anything else
            // in onCreate runs.
            RecordExceptionUtils.androidId = Settings.Secure.getString(
                applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // initialize returns the Amplitude client, so the chained enableForegroundTracking
            // call and the stored reference both refer to that same instance.
            RecordExceptionUtils.client = (
                Amplitude.getInstance()
                    .initialize(applicationContext, "YOUR_AMPLITUDE_API_KEY")
                    .enableForegroundTracking(this)
            )
        } catch (exception: Exception) {
            RecordExceptionUtils.createLog("sendToPrinter_Exception: $exception")
            exception.printStackTrace()
        }
        
        // Create notification channels
        createNotificationChannels()
        
        // Only start ForegroundService from the application below API 34
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Runs after createNotificationChannels, so both channels already exist by the time
            // the service is started.
            startServices()
        } else {
            Log.d(tag, "Android version is 15 or higher, not starting ForegroundService from Application")
        }
        
        // Check for Bluetooth permissions immediately for all Android versions
        checkBluetoothPermissions()
    }
    
    /**
     * Does nothing below API 26, where channels do not exist. Calling createNotificationChannel
     * with an existing ID does not reset a channel's importance, so running this on every start is
     * harmless.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Foreground service channel
            val serviceChannel = NotificationChannel(
                "ForegroundServiceChannel",
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            
            // Bluetooth permissions channel
            val bluetoothChannel = NotificationChannel(
                BLUETOOTH_CHANNEL_ID,
                "Bluetooth Permissions",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notification for requesting Bluetooth permissions"
                enableVibration(true)
            }
            
            // getSystemService can return null; the safe call then skips both registrations
            // without throwing.
            val manager = getSystemService(NotificationManager::class.java)
            manager?.apply {
                createNotificationChannel(serviceChannel)
                createNotificationChannel(bluetoothChannel)
            }
        }
    }

    private fun startServices() {
        // Below API 26 this method starts no service at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceIntent = Intent(this, ForegroundService::class.java)
            // From API 31 a process started in the background may not start a foreground service;
            // the refusal is logged instead of ending the application's creation.
            try {
                startForegroundService(serviceIntent)
            } catch (e: IllegalStateException) {
                Log.e(tag, "Failed to start ForegroundService: ${e.message}")
            }
        }
    }
    
    /**
     * Check Bluetooth permissions.
     * From API 34 on, the missing permissions are only logged; the calling app must request them.
     * Below API 34, MainActivity is launched to request them.
     */
    fun checkBluetoothPermissions() {
        Log.d(tag, "Checking Bluetooth permissions")
        
        // The permission that is checked depends on the API level; see hasBluetoothPermissions.
        val hasPermissions = hasBluetoothPermissions()
        
        if (hasPermissions) {
            Log.d(tag, "Already have required Bluetooth permissions")
            return
        }
        
        Log.w(tag, "BLUETOOTH PERMISSIONS MISSING!")
        Log.w(tag, "Android ${Build.VERSION.SDK_INT}: Bluetooth permissions are required for printer functionality")
        
        // API 34+: permissions are not requested from here, only listed in the log
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.e(tag, "Android 15+ RESTRICTION: Cannot request permissions from background")
            Log.e(tag, "SOLUTION: The calling app should request Bluetooth permissions before using this service")
            Log.e(tag, "REQUIRED PERMISSIONS:")
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.e(tag, "  - android.permission.BLUETOOTH_CONNECT")
                Log.e(tag, "  - android.permission.BLUETOOTH_SCAN") 
                Log.e(tag, "  - android.permission.BLUETOOTH_ADVERTISE")
            } else {
                Log.e(tag, "  - android.permission.BLUETOOTH")
            }
            
            Log.e(tag, "Please grant these permissions manually in Android Settings > Apps > Printer Service > Permissions")
            return
        }
        
        // Below API 34 - launch MainActivity for permission request
        Log.d(tag, "Android 14-: Attempting to launch MainActivity for Bluetooth permissions")
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because this starts from an Application context
            // rather than an Activity; without it startActivity throws. SINGLE_TOP reuses a
            // MainActivity that is already on top, which then gets the intent through onNewIntent.
            val permissionIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // This is a literal action string, not the companion's
                // ACTION_REQUEST_BLUETOOTH_PERMISSIONS value.
                action = "com.bradetor.Printer_Service.ACTION_CHECK_BLUETOOTH"
            }
            // Any exception from startActivity is caught below and logged, so a refused launch
            // does not end onCreate.
            startActivity(permissionIntent)
        } catch (e: Exception) {
            Log.e(tag, "Failed to launch MainActivity: ${e.message}")
            Log.e(tag, "Please grant Bluetooth permissions manually in Android Settings")
        }
    }
    
    
    private fun showBluetoothPermissionNotification() {
        Log.d(tag, "Showing Bluetooth permission notification")
        
        // On Android 13+, also check POST_NOTIFICATIONS permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notificationPermission = android.Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(this, notificationPermission) != PackageManager.PERMISSION_GRANTED) {
                Log.e(tag, "POST_NOTIFICATIONS permission not granted, cannot show notification")
                Log.d(tag, "Trying to launch MainActivity to request notification permission first")
                
                val intent = Intent(this, MainActivity::class.java).apply {
                    action = ACTION_REQUEST_BLUETOOTH_PERMISSIONS
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                
                try {
                    startActivity(intent)
                    Log.d(tag, "Launched MainActivity to request notification permission")
                } catch (e: Exception) {
                    Log.e(tag, "Failed to launch MainActivity for notification permission: ${e.message}")
                }
                return
            }
        }
        
        val notificationManager = NotificationManagerCompat.from(this)
        
        // Check if notifications are enabled
        if (!notificationManager.areNotificationsEnabled()) {
            Log.e(tag, "Notifications are disabled for this app")
            return
        }
        
        // Create pending intent for opening MainActivity when notification is tapped
        val intent = Intent(this, MainActivity::class.java).apply {
            action = "com.bradetor.Printer_Service.ACTION_CHECK_BLUETOOTH"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        val pendingIntent = PendingIntent.getActivity(
            this, 
            0, 
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Build high-priority notification
        val notification = NotificationCompat.Builder(this, BLUETOOTH_CHANNEL_ID)
            .setContentTitle("Bluetooth Permissions Required")
            .setContentText("Tap to grant permissions needed for printer connection")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOngoing(false)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
        
        // Show notification with error handling
        try {
            notificationManager.notify(BLUETOOTH_PERMISSION_NOTIFICATION_ID, notification)
            Log.d(tag, "Bluetooth permission notification sent successfully")
        } catch (e: SecurityException) {
            Log.e(tag, "SecurityException showing notification: ${e.message}")
            e.printStackTrace()
        } catch (e: Exception) {
            Log.e(tag, "Exception showing notification: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Chooses the check by API level. On API 33, for example, only BLUETOOTH_CONNECT is checked;
     * on API 30 only BLUETOOTH is checked.
     */
    private fun hasBluetoothPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasBluetooth12PlusPermissions()
        } else {
            hasLegacyBluetoothPermissions()
        }
    }
    
    /**
     * Needed because BLUETOOTH_CONNECT exists only from API 31; the caller guards the call with
     * the same SDK check.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private fun hasBluetooth12PlusPermissions(): Boolean {
        val connectPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
        // Returns true when BLUETOOTH_CONNECT alone is granted; no other Bluetooth permission is
        // checked here.
        return connectPermission == PackageManager.PERMISSION_GRANTED
    }
    
    private fun hasLegacyBluetoothPermissions(): Boolean {
        // BLUETOOTH is a normal install-time permission on these versions, so this reports granted
        // whenever the manifest declares it.
        val bluetoothPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH)
        return bluetoothPermission == PackageManager.PERMISSION_GRANTED
    }
}
