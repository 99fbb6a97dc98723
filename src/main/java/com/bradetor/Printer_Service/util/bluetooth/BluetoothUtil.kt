/*
 * Reports whether the app already holds the Bluetooth runtime permissions, without asking for any.
 * Below Android 12 it returns true at once, since those permissions are not runtime-checked there.
 * From Android 12 it checks BLUETOOTH_CONNECT, BLUETOOTH_SCAN and BLUETOOTH_ADVERTISE in turn and
 * returns false at the first one missing. The list it checks is kept in a companion field that
 * each call replaces.
 */
package com.bradetor.Printer_Service.util.bluetooth

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

class BluetoothUtil {
    companion object {
        private val TAG: String = BluetoothUtil::class.java.simpleName

        private var requiredPermissionsList: List<String> = mutableListOf()


        fun checkBluetoothPermission(context: Context): Boolean {

            // Los permisos de bluetooth no se requieren para versiones inferiores a Android 12 (S).
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Log.i(TAG, "checkBluetoothPermission(): Permission not required for versions below Android 12")
                return true
            }

            // Lista de permisos para versiones SDK 31 o superior.
            requiredPermissionsList = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mutableListOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE
                )
            } else {
                // Lista de permisos para la versión SDK 30 o inferior.
                mutableListOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
                )
            }

            // All three must be granted: if CONNECT and SCAN are held but ADVERTISE is not, the
            // loop stops at ADVERTISE and the result is false.
            for(permission in requiredPermissionsList) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "checkBluetoothPermission(): Permission not granted: $permission")
                    return false
                }
            }

            Log.i(TAG, "checkBluetoothPermission(): All permissions already granted")
            return true
        }
    }
}
