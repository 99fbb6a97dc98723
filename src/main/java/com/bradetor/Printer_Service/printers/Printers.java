package com.bradetor.Printer_Service.printers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.bradetor.Printer_Service.interfaces.PrinterCallback;
import com.bradetor.Printer_Service.model.Printer;
import com.bradetor.Printer_Service.printers.usb.HprtUsb;
import com.bradetor.Printer_Service.printers.usb.Printer3nstart005Usb;
import com.bradetor.Printer_Service.printers.usb.Printer3nstartUsb;
import com.bradetor.Printer_Service.printers.usb.PrinterEpsonUsb;
import com.bradetor.Printer_Service.printers.usb.PrinterIminD1;
import com.bradetor.Printer_Service.printers.usb.PrinterIminI21D01;
import com.bradetor.Printer_Service.printers.usb.PrinterSam4sUsb;
import com.bradetor.Printer_Service.printers.usb.PrinterStarUsb;
import com.bradetor.Printer_Service.util.ErrorReason;
import com.bradetor.Printer_Service.util.PrintersTable;

/**
 * USB printer: the ESC/POS bytes of Printer go out through the bulk OUT endpoint of the attached
 * printer's printer-class interface.
 */
public abstract class Printers extends Printer {
    private static final String TAG = "Printers";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int CHUNK = 16384, TIMEOUT_MS = 5000;

    /** Called by openusb once the printer is open. */
    public PrinterCallback printerCallback;
    /** Product name of the device openusb found, "" when it has none. */
    public String mEpsonProductName;

    private final Context mCtx;
    private final String mPrinterModel;
    private final String mPathPrinter;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointOut;

    public Printers(Context context, String printerModel, String pathPrinter) {
        mCtx = context;
        mPrinterModel = printerModel;
        mPathPrinter = pathPrinter;
    }

    /**
     * The printer class for printModel, set up for fontType, or null when no model is given
     * ("" or "null"). Models without a class of their own (HASAR 1137, SEITON 26728, unknown
     * printers) print as the 3NSTAR RPT008 (1659), as unknown USB printers are listed.
     */
    public static Printers getInstance(Context ctx, String printModel, String path, String fontType) {
        if (printModel == null || printModel.isEmpty() || printModel.equals("null")) return null;
        Printers printer;
        switch (printModel) {
            case "7306":
                printer = new PrinterSam4sUsb(ctx, printModel, path);
                break;
            case "1155":
                printer = new Printer3nstart005Usb(ctx, printModel, path);
                break;
            case "8401":
            case "10927":
                printer = new HprtUsb(ctx, printModel, path);
                break;
            case "1208":
                printer = new PrinterEpsonUsb(ctx, printModel, path);
                break;
            case "1305STAR":
                printer = new PrinterStarUsb(ctx, printModel, path);
                break;
            case "1305ALT":
                printer = new PrinterIminI21D01(ctx, printModel, path);
                break;
            case "1305MASUNGTechnology":
                printer = new PrinterIminD1(ctx, printModel, path);
                break;
            default:
                printer = printModel.contains("EPSON")
                        ? new PrinterEpsonUsb(ctx, printModel, path)
                        : new Printer3nstartUsb(ctx, printModel, path);
        }
        printer.setOffsetForFontType(fontType);
        return printer;
    }

    /**
     * Opens the printer, asking for USB permission when it is missing: the device the path names
     * (its device name, or its manufacturer name as the service lists USB paths), or without a path
     * the attached printer of this model, or else the first attached printer. On success it sets
     * the USB connection flag and calls printerCallback.
     */
    public boolean openusb() {
        boolean opened = mConnection != null || connect(true);
        ErrorReason.setConnectedPrinterUsb(opened);
        if (opened && printerCallback != null) printerCallback.onPrinterReady();
        return opened;
    }

    /** Writes command to the printer, opening it first if needed; false when it cannot. */
    @Override
    public boolean sendCommand(byte[] command) {
        if (mConnection == null && !connect(false)) return false;
        for (int offset = 0; offset < command.length; offset += CHUNK) {
            int length = Math.min(CHUNK, command.length - offset);
            if (mConnection.bulkTransfer(mEndpointOut, command, offset, length, TIMEOUT_MS) < 0) return false;
        }
        return true;
    }

    /** Releases the device. */
    @Override
    public void end() {
        if (mConnection == null) return;
        mConnection.releaseInterface(mInterface);
        mConnection.close();
        mConnection = null;
    }

    private boolean connect(boolean askPermission) {
        UsbManager manager = (UsbManager) mCtx.getSystemService(Context.USB_SERVICE);
        UsbDevice found = null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (printerInterface(device) == null) continue;
            if (!mPathPrinter.isEmpty()) {
                if (mPathPrinter.equals(device.getDeviceName()) || mPathPrinter.equals(device.getManufacturerName())) found = device;
            } else if (modelOf(device).equals(mPrinterModel)) {
                found = device;
                break;
            } else if (found == null) {
                found = device;
            }
        }
        if (found == null) {
            Log.d(TAG, "connect(): no hay una impresora USB conectada");
            return false;
        }
        mEpsonProductName = found.getProductName() == null ? "" : found.getProductName();
        if (!manager.hasPermission(found)) {
            if (askPermission) {
                manager.requestPermission(found, PendingIntent.getBroadcast(mCtx, 0, new Intent(ACTION_USB_PERMISSION),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            return false;
        }
        UsbInterface usbInterface = printerInterface(found);
        UsbEndpoint endpointOut = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                endpointOut = endpoint;
            }
        }
        UsbDeviceConnection connection = endpointOut == null ? null : manager.openDevice(found);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            Log.d(TAG, "connect(): no se pudo abrir la impresora " + found.getDeviceName());
            return false;
        }
        mConnection = connection;
        mInterface = usbInterface;
        mEndpointOut = endpointOut;
        return true;
    }

    private static UsbInterface printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return device.getInterface(i);
        }
        return null;
    }

    /** The model key the service lists for the device, e.g. "7306" or "1305STAR". */
    private static String modelOf(UsbDevice device) {
        String name = device.getManufacturerName() == null ? "" : device.getManufacturerName();
        return new PrintersTable().getVendorId(device.getVendorId(), name.replace(" ", ""));
    }
}
