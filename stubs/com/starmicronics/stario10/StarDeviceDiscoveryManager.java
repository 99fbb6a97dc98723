// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// Finds attached Star USB printers through UsbManager.
package com.starmicronics.stario10;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.List;
import java.util.Locale;

public final class StarDeviceDiscoveryManager {
    public interface Callback {
        void onPrinterFound(StarPrinter printer);

        void onDiscoveryFinished();
    }

    private final List<InterfaceType> interfaceTypes;
    private final Context context;
    private int discoveryTime = 10000;
    private Callback callback;

    StarDeviceDiscoveryManager(List<InterfaceType> interfaceTypes, Context context) {
        this.interfaceTypes = interfaceTypes;
        this.context = context;
    }

    /** Kept for the caller: the USB scan reads the current device list at once, so it never needs this long. */
    public int getDiscoveryTime() {
        return discoveryTime;
    }

    public void setDiscoveryTime(int discoveryTime) {
        if (discoveryTime <= 0) throw new IllegalArgumentException("discoveryTime must be positive");
        this.discoveryTime = discoveryTime;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the calling thread: reports every attached USB device with Star's vendor id, a
     * manufacturer name containing "STAR" and a printer-class interface with a bulk OUT endpoint,
     * then reports that discovery finished.
     */
    public void startDiscovery() {
        Callback cb = callback;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (interfaceTypes.contains(InterfaceType.Usb) && manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (isStarPrinter(device) && cb != null) {
                    cb.onPrinterFound(new StarPrinter(new StarConnectionSettings(InterfaceType.Usb, device.getDeviceName(), false), context));
                }
            }
        }
        if (cb != null) cb.onDiscoveryFinished();
    }

    /** startDiscovery has always finished by the time it returns, so there is nothing to stop. */
    public void stopDiscovery() {
    }

    private static boolean isStarPrinter(UsbDevice device) {
        if (device.getVendorId() != StarPrinter.STAR_VENDOR_ID) return false;
        String manufacturer;
        try {
            manufacturer = device.getManufacturerName();
        } catch (SecurityException e) {
            return false;
        }
        return manufacturer != null && manufacturer.toUpperCase(Locale.ROOT).contains("STAR")
                && StarPrinter.printerInterface(device) != null;
    }
}
