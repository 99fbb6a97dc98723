/*
 * Provides an Activity that asks for runtime permissions on behalf of a caller, then reports the
 * outcome by broadcast. The caller starts it with the permission names as a string array under
 * PERMISSIONS_KEY. It shows the system request, sends ACTION_PERMISSIONS_GRANTED or
 * ACTION_PERMISSIONS_DENIED, and closes itself. Because the result only comes back as one of these
 * broadcasts, the caller needs a receiver registered for both actions before starting it.
 */
package com.bradetor.Printer_Service.util.bluetooth

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

const val PERMISSIONS_KEY: String                  = "permissions"
const val ACTION_PERMISSIONS_GRANTED: String = "GetPermissionsActivity.permissions_granted"
const val ACTION_PERMISSIONS_DENIED: String = "GetPermissionsActivity.permissions_denied"

class BluetoothPermissionDummyActivity: AppCompatActivity() {

    companion object {
        private val TAG = BluetoothPermissionDummyActivity::class.java.simpleName

        private const val PERMISSION_REQUEST_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "BluetoothPermissionDummyActivity onCreate(): Starting dummy activity")

        // Extraer permisos solicitados.
        val requestedPermissions: Array<String>? = intent.getStringArrayExtra(PERMISSIONS_KEY)

        // Solicitar permisos.
        requestedPermissions?.apply {
            // Without the extra no request is made, so no broadcast is sent and the activity stays
            // open.
            ActivityCompat.requestPermissions(this@BluetoothPermissionDummyActivity, this, PERMISSION_REQUEST_CODE)
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d(TAG, "onRequestPermissionsResult(): requestCode=$requestCode, permissions=$permissions, grantResults=$grantResults")

        when(requestCode) {

            PERMISSION_REQUEST_CODE -> {

                // Only the first result decides: asking for CONNECT and SCAN with CONNECT granted
                // and SCAN denied still broadcasts GRANTED. An empty result array, as from an
                // interrupted request, counts as denied.
                if(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permissions denied.
                    sendBroadcast(Intent(ACTION_PERMISSIONS_DENIED))
                } else {
                    // La solicitud de permiso ha sido concedida.
                    sendBroadcast(Intent(ACTION_PERMISSIONS_GRANTED))
                }
                // Finishing happens only for the known code; any other code is logged and the
                // activity stays open.
                finish()
            }

            else -> Log.e(TAG, "Unknown request code: $requestCode")
        }
    }
}
