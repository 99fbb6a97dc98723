/*
 * Listens for USB attach broadcasts and, when the newly attached device lacks permission, asks
 * UsbManager to request it. The system reports the user's answer as a broadcast carrying
 * ACTION_USB_PERMISSION. The context given to the constructor, not the one passed to onReceive, is
 * used for the system service and the PendingIntent.
 */
package com.bradetor.Printer_Service.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbAttachedReceiver extends BroadcastReceiver {
    private static final String TAG = UsbAttachedReceiver.class.getSimpleName();
    /**
     * The action of the broadcast the system sends back with the permission answer; whoever
     * handles that answer must register for this same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private final Context mCtx;

    public UsbAttachedReceiver(Context ctx) {
        mCtx = ctx;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbManager mUsbManager = (UsbManager) mCtx.getSystemService(Context.USB_SERVICE);
        try {
            // A missing action or missing extras throws NullPointerException here, which the catch
            // below logs; broadcasts with other actions are ignored.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                UsbDevice usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                // Devices that already have permission are skipped, so a re-attach does not ask
                // the user again.
                if (!mUsbManager.hasPermission(usbDevice)) {
                    // Request code 0 with FLAG_UPDATE_CURRENT means repeated attaches reuse and
                    // update one PendingIntent rather than creating a new one each time.
                    mUsbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(mCtx, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onReceive: ERROR e=", e);
            e.printStackTrace();
        }
    }
}
