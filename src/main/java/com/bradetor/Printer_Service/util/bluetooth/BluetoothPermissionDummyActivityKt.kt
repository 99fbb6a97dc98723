@file:JvmName("BluetoothPermissionDummyActivityKt")

package com.bradetor.Printer_Service.util.bluetooth

/**
 * Intent extra key for the String array of permissions to request.
 */
const val PERMISSIONS_KEY: String                  = "permissions"
/**
 * Broadcast actions sent after the permission result.
 */
const val ACTION_PERMISSIONS_GRANTED: String = "GetPermissionsActivity.permissions_granted"
const val ACTION_PERMISSIONS_DENIED: String = "GetPermissionsActivity.permissions_denied"
