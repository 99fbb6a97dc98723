/*
 * At process start, reads the device's ANDROID_ID setting into the static
 * RecordExceptionUtils.androidId, where exception records can use it; a failure is recorded
 * through createLog and does not stop startup.
 */
package com.bradetor.Printer_Service;

import android.app.Application;
import android.provider.Settings;
import android.util.Log;

import com.bradetor.Printer_Service.util.RecordExceptionUtils;

public class PrinterServiceApplication extends Application {
    private static final String TAG = PrinterServiceApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            RecordExceptionUtils.androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            RecordExceptionUtils.createLog("sendToPrinter_Exception: " + e);
            e.printStackTrace();
        }

        Log.i(TAG, "onCreate()");
    }
}
