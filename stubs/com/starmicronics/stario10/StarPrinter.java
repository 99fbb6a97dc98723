// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// It opens the Star USB printer named by the connection settings through UsbManager and writes the
// command bytes built by StarXpandCommandBuilder to its bulk OUT endpoint.
package com.starmicronics.stario10;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Job;

/**
 * Each *Async method does its work on the calling thread and returns an already-completed Deferred:
 * completed with Unit, or exceptionally with the failure (await() then throws it).
 */
public class StarPrinter {
    static final int STAR_VENDOR_ID = 0x0519;
    private static final int CHUNK = 4096;
    private static final int TIMEOUT_MS = 10000;

    private final StarConnectionSettings connectionSettings;
    private final Context context;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;

    public StarPrinter(StarConnectionSettings connectionSettings, Context context) {
        if (connectionSettings == null || context == null) throw new IllegalArgumentException("connectionSettings and context are required");
        this.connectionSettings = connectionSettings;
        this.context = context;
    }

    public StarConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    /** Fails if already open, if no attached USB device has the identifier as name, or without USB permission. */
    public Deferred<Unit> openAsync() {
        return run(this::open);
    }

    /** commands is the String from StarXpandCommandBuilder.getCommands(); fails if not open. */
    public Deferred<Unit> printAsync(String commands) {
        return run(() -> print(commands));
    }

    /** Never fails; does nothing when not open. */
    public Deferred<Unit> closeAsync() {
        return run(this::close);
    }

    private synchronized void open() throws IOException {
        if (connection != null) throw new IllegalStateException("Printer is already open");
        String name = connectionSettings.getIdentifier();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        if (manager != null) {
            for (UsbDevice d : manager.getDeviceList().values()) {
                if (d.getDeviceName().equals(name)) device = d;
            }
        }
        if (device == null) throw new IOException("Star printer not attached: " + name);
        UsbInterface intf = printerInterface(device);
        if (intf == null) throw new IOException("No printer interface with a bulk OUT endpoint on " + name);
        if (!manager.hasPermission(device)) throw new SecurityException("No USB permission for " + name);
        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null) throw new IOException("Cannot open " + name);
        if (!conn.claimInterface(intf, true)) {
            conn.close();
            throw new IOException("Cannot claim the printer interface of " + name);
        }
        connection = conn;
        usbInterface = intf;
        endpointOut = bulkOut(intf);
    }

    private synchronized void print(String commands) throws IOException {
        if (commands == null) throw new IllegalArgumentException("commands is required");
        if (connection == null) throw new IllegalStateException("Printer is not open");
        byte[] data = commands.getBytes(StandardCharsets.ISO_8859_1);
        for (int offset = 0; offset < data.length; ) {
            int sent = connection.bulkTransfer(endpointOut, data, offset, Math.min(CHUNK, data.length - offset), TIMEOUT_MS);
            if (sent <= 0) throw new IOException("USB transfer failed at byte " + offset + " of " + data.length);
            offset += sent;
        }
    }

    private synchronized void close() {
        if (connection == null) return;
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        usbInterface = null;
        endpointOut = null;
    }

    /** The device's printer-class interface that has a bulk OUT endpoint, or null. */
    static UsbInterface printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && bulkOut(intf) != null) return intf;
        }
        return null;
    }

    private static UsbEndpoint bulkOut(UsbInterface intf) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) return ep;
        }
        return null;
    }

    private interface Work {
        void run() throws Exception;
    }

    private static Deferred<Unit> run(Work work) {
        CompletableDeferred<Unit> result = CompletableDeferredKt.CompletableDeferred((Job) null);
        try {
            work.run();
            result.complete(Unit.INSTANCE);
        } catch (Exception e) {
            result.completeExceptionally(e);
        }
        return result;
    }
}
