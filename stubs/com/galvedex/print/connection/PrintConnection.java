// Stand-in for the iMin printer library (not served by any registry): only the members this app and the library's own PrintQueueThread/StreamPrinter call, written from those call sites.
package com.galvedex.print.connection;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.galvedex.printerlib.interfaces.PrintResultCallback;

/**
 * The USB link to the built-in iMin printer: the first attached device with vendor id 0x0519 that
 * has a printer-class interface with a bulk OUT endpoint and that the app has permission for. The
 * device is opened lazily on the first write and kept open until release().
 */
public class PrintConnection {
    private static final String TAG = "PrintConnection";
    public static final int IMIN_VENDOR_ID = 1305; // 0x0519
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_DEVICE = -1;
    public static final int STATUS_NO_PERMISSION = -2;
    private static final int CHUNK = 16 * 1024;
    private static final int TIMEOUT_MS = 5000;

    private static final PrintConnection INSTANCE = new PrintConnection();

    private volatile Context context;
    private PrintResultCallback resultCallback;
    private boolean checkBeforeSend;
    private UsbDeviceConnection connection;
    private UsbInterface claimed;
    private UsbEndpoint out;

    private PrintConnection() {}

    public static PrintConnection getInstance() {
        return INSTANCE;
    }

    /** Gives the connection a Context to reach UsbManager; IminPrintUtils.getInstance does this. */
    public void setContext(Context context) {
        if (context != null) this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** callback hears every sendData result; with check, each write first re-checks the device is attached and permitted. */
    public synchronized void setResultCallback(PrintResultCallback callback, boolean check) {
        this.resultCallback = callback;
        this.checkBeforeSend = check;
    }

    /** 0 when a matching, permitted printer is attached; -2 if one is attached without permission; -1 otherwise. */
    public int checkStatus() {
        UsbManager manager = manager();
        if (manager == null) return STATUS_NO_DEVICE;
        int status = STATUS_NO_DEVICE;
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (printerInterface(device) == null) continue;
            if (manager.hasPermission(device)) return STATUS_OK;
            status = STATUS_NO_PERMISSION;
        }
        return status;
    }

    /** Writes the first length bytes with bulk transfers; returns the count written, or -1. */
    public synchronized int sendData(byte[] data, int length) {
        int result = write(data, length);
        if (resultCallback != null) resultCallback.onResult(result);
        return result;
    }

    private int write(byte[] data, int length) {
        if (data == null || length < 0 || length > data.length) return -1;
        if (length == 0) return 0;
        if (checkBeforeSend && checkStatus() != STATUS_OK) {
            release();
            return -1;
        }
        if (!open()) return -1;
        int offset = 0;
        while (offset < length) {
            int n = connection.bulkTransfer(out, data, offset, Math.min(CHUNK, length - offset), TIMEOUT_MS);
            if (n <= 0) {
                Log.w(TAG, "bulkTransfer failed at " + offset + "/" + length + " (" + n + ")");
                release(); // the device may be gone; reopen on the next write
                return -1;
            }
            offset += n;
        }
        return length;
    }

    private boolean open() {
        if (connection != null) return true;
        UsbManager manager = manager();
        if (manager == null) return false;
        for (UsbDevice device : manager.getDeviceList().values()) {
            UsbInterface intf = printerInterface(device);
            if (intf == null || !manager.hasPermission(device)) continue;
            UsbDeviceConnection c = manager.openDevice(device);
            if (c == null) continue;
            if (!c.claimInterface(intf, true)) {
                c.close();
                continue;
            }
            connection = c;
            claimed = intf;
            out = bulkOut(intf);
            return true;
        }
        Log.w(TAG, "no permitted iMin USB printer attached");
        return false;
    }

    /** Closes the USB connection if open; the next write reopens it. */
    public synchronized void release() {
        if (connection == null) return;
        try {
            connection.releaseInterface(claimed);
        } finally {
            connection.close();
            connection = null;
            claimed = null;
            out = null;
        }
    }

    private UsbManager manager() {
        Context c = context;
        return c == null ? null : (UsbManager) c.getSystemService(Context.USB_SERVICE);
    }

    /** The device's first printer-class interface with a bulk OUT endpoint, if it is an iMin device. */
    private static UsbInterface printerInterface(UsbDevice device) {
        if (device.getVendorId() != IMIN_VENDOR_ID) return null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && bulkOut(intf) != null) return intf;
        }
        return null;
    }

    private static UsbEndpoint bulkOut(UsbInterface intf) {
        for (int e = 0; e < intf.getEndpointCount(); e++) {
            UsbEndpoint ep = intf.getEndpoint(e);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) return ep;
        }
        return null;
    }
}
