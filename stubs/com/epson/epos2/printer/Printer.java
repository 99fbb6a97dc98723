// Stand-in for the Epson ePOS2 SDK (not served by any registry): only the members this app calls, written from its call sites.
// It turns the calls into ESC/POS bytes and writes them to the attached Epson USB printer through UsbManager.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.epson.epos2.Epos2Exception;

import standin.Raster;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Printer {
    /** Any int parameter may take this to mean "the usual value". */
    public static final int PARAM_DEFAULT = -2;
    public static final int TM_T20 = 6;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int BARCODE_EAN13 = 2;
    public static final int BARCODE_EAN8 = 3;
    public static final int HRI_BELOW = 2;
    public static final int FONT_A = 0;
    public static final int CUT_FEED = 1;

    private static final int EPSON_VENDOR_ID = 0x04B8;
    private static final int DEFAULT_TIMEOUT_MS = 10000;
    private static final int CHUNK = 4096;
    private static final Charset TEXT_CHARSET = Charset.forName("GBK");

    private final Context context;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private volatile ReceiveListener listener;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private boolean sending;

    /** series and lang only need to be valid; every series gets the same ESC/POS bytes. */
    public Printer(int series, int lang, Context context) throws Epos2Exception {
        if (series < 0 || lang < 0 || context == null) throw param("Printer(series, lang, context)");
        this.context = context;
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    // region Command buffer

    public void addCommand(byte[] data) throws Epos2Exception {
        if (data == null) throw param("addCommand");
        add(data);
    }

    public void addText(String data) throws Epos2Exception {
        if (data == null) throw param("addText");
        add(data.getBytes(TEXT_CHARSET));
    }

    public void addTextAlign(int align) throws Epos2Exception {
        add(0x1B, 'a', pick(align, ALIGN_LEFT, ALIGN_LEFT, ALIGN_RIGHT, "addTextAlign"));
    }

    public void addFeedLine(int line) throws Epos2Exception {
        if (line < 0 || line > 255) throw param("addFeedLine");
        add(0x1B, 'd', line);
    }

    public void addBarcode(String data, int type, int hri, int font, int width, int height) throws Epos2Exception {
        int minDigits = type == BARCODE_EAN13 ? 12 : type == BARCODE_EAN8 ? 7 : -1;
        if (minDigits < 0 || data == null || !data.matches("[0-9]+")
                || data.length() < minDigits || data.length() > minDigits + 1) throw param("addBarcode");
        add(0x1D, 'h', pick(height, 162, 1, 255, "addBarcode height"));
        add(0x1D, 'w', pick(width, 3, 2, 6, "addBarcode width"));
        add(0x1D, 'H', pick(hri, HRI_BELOW, HRI_BELOW, HRI_BELOW, "addBarcode hri"));
        add(0x1D, 'f', pick(font, FONT_A, FONT_A, FONT_A, "addBarcode font"));
        add(0x1D, 'k', type == BARCODE_EAN13 ? 67 : 68, data.length());
        add(data.getBytes(TEXT_CHARSET));
    }

    /**
     * Prints the part of the bitmap from (x, y) to its bottom-right corner, scaled to width x height
     * when its size differs, as GS v 0 raster bands. A pixel is black when its luminance, composited
     * over white and corrected by brightness (a gamma, 1.0 by default), is below half.
     * color, mode, halftone and compress accept any value: the output is always that monochrome threshold.
     */
    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                         int halftone, double brightness, int compress) throws Epos2Exception {
        double gamma = brightness == PARAM_DEFAULT ? 1.0 : brightness;
        if (data == null || x < 0 || y < 0 || x >= data.getWidth() || y >= data.getHeight()
                || width < 1 || width > 65535 || height < 1 || gamma <= 0) throw param("addImage");
        for (byte[] band : Raster.bands(data, x, y, width, height, gamma)) add(band);
    }

    /** Only the default drawer and pulse time exist here: drawer pin 2, 50 ms on, 500 ms off. */
    public void addPulse(int drawer, int time) throws Epos2Exception {
        if (drawer != PARAM_DEFAULT || time != PARAM_DEFAULT) throw param("addPulse");
        add(0x1B, 'p', 0, 25, 250);
    }

    public void addCut(int type) throws Epos2Exception {
        pick(type, CUT_FEED, CUT_FEED, CUT_FEED, "addCut");
        add(0x1D, 'V', 66, 0);
    }

    public void clearCommandBuffer() {
        buffer.reset();
    }

    // endregion
    // region USB

    /**
     * target is "USB:" for the first attached Epson printer, or "USB:" followed by a UsbDevice name.
     * The device must have a printer-class interface with a bulk OUT endpoint and USB permission.
     */
    public synchronized void connect(String target, int timeout) throws Epos2Exception {
        if (target == null || !target.regionMatches(true, 0, "USB:", 0, 4)) throw param("connect target");
        pick(timeout, DEFAULT_TIMEOUT_MS, 1, 600000, "connect timeout");
        if (connection != null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL, "Already connected");
        String name = target.substring(4);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (device.getVendorId() != EPSON_VENDOR_ID || !(name.isEmpty() || name.equals(device.getDeviceName()))) continue;
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    UsbEndpoint out = bulkOut(intf);
                    if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER || out == null) continue;
                    if (!manager.hasPermission(device)) {
                        throw new Epos2Exception(Epos2Exception.ERR_CONNECT, "No USB permission for " + device.getDeviceName());
                    }
                    UsbDeviceConnection conn = manager.openDevice(device);
                    if (conn == null) throw new Epos2Exception(Epos2Exception.ERR_CONNECT, "Cannot open " + device.getDeviceName());
                    if (!conn.claimInterface(intf, true)) {
                        conn.close();
                        throw new Epos2Exception(Epos2Exception.ERR_CONNECT, "Cannot claim the printer interface of " + device.getDeviceName());
                    }
                    connection = conn;
                    usbInterface = intf;
                    endpointOut = out;
                    return;
                }
            }
        }
        throw new Epos2Exception(Epos2Exception.ERR_NOT_FOUND, "No Epson USB printer attached for " + target);
    }

    public synchronized void disconnect() throws Epos2Exception {
        if (sending) throw new Epos2Exception(Epos2Exception.ERR_PROCESSING, "Still sending");
        if (connection == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL, "Not connected");
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        usbInterface = null;
        endpointOut = null;
    }

    /**
     * Writes the whole command buffer (it is not cleared; use clearCommandBuffer) and then, on the
     * calling thread, tells the ReceiveListener with code 0. Each bulk transfer gets the timeout.
     */
    public void sendData(int timeout) throws Epos2Exception {
        int timeoutMs = pick(timeout, DEFAULT_TIMEOUT_MS, 1, 600000, "sendData timeout");
        byte[] data;
        UsbDeviceConnection conn;
        UsbEndpoint out;
        synchronized (this) {
            if (connection == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL, "Not connected");
            if (sending) throw new Epos2Exception(Epos2Exception.ERR_PROCESSING, "Still sending");
            sending = true;
            data = buffer.toByteArray();
            conn = connection;
            out = endpointOut;
        }
        try {
            for (int offset = 0; offset < data.length; ) {
                int sent = conn.bulkTransfer(out, data, offset, Math.min(CHUNK, data.length - offset), timeoutMs);
                if (sent <= 0) {
                    throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT, "USB transfer failed at byte " + offset + " of " + data.length);
                }
                offset += sent;
            }
        } finally {
            synchronized (this) {
                sending = false;
            }
        }
        ReceiveListener l = listener;
        if (l != null) l.onPtrReceive(this, 0, new PrinterStatusInfo(), null);
    }

    // endregion
    // region Helpers

    private void add(byte[] bytes) {
        buffer.write(bytes, 0, bytes.length);
    }

    private void add(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        add(bytes);
    }

    private static int pick(int value, int byDefault, int min, int max, String what) throws Epos2Exception {
        if (value == PARAM_DEFAULT) return byDefault;
        if (value < min || value > max) throw param(what);
        return value;
    }

    private static Epos2Exception param(String what) {
        return new Epos2Exception(Epos2Exception.ERR_PARAM, "Invalid parameter: " + what);
    }

    private static UsbEndpoint bulkOut(UsbInterface intf) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) return ep;
        }
        return null;
    }

    // endregion
}
