// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// Turns print actions into ESC/POS bytes, in the order they are added.
package com.starmicronics.stario10.starxpandcommand;

import android.graphics.Bitmap;

import com.starmicronics.stario10.starxpandcommand.printer.CutType;
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter;
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter;

import standin.Raster;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class PrinterBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * GS v 0 raster bands of the bitmap scaled to the parameter's width (nearest pixel). A pixel is
     * black when its luminance, composited over white, is below half.
     */
    public PrinterBuilder actionPrintImage(ImageParameter parameter) {
        Bitmap image = parameter.getImage();
        int srcW = image.getWidth(), srcH = image.getHeight();
        int width = parameter.getWidth();
        int height = Math.max(1, (int) Math.round((double) srcH * width / srcW));
        for (byte[] band : Raster.bands(image, 0, 0, width, height, 1.0)) add(band);
        return this;
    }

    /** ESC d n: prints the buffer and feeds n lines. */
    public PrinterBuilder actionFeedLine(int lines) {
        if (lines < 0 || lines > 255) throw new IllegalArgumentException("lines must be 0..255");
        add(0x1B, 'd', lines);
        return this;
    }

    /** GS ( k: model 2, module size, error correction level, store the data, print it. */
    public PrinterBuilder actionPrintQRCode(QRCodeParameter parameter) {
        byte[] data = parameter.getContent().getBytes(StandardCharsets.UTF_8);
        int storeLength = data.length + 3;
        if (storeLength > 7092) throw new IllegalArgumentException("QR content is too long");
        add(0x1D, '(', 'k', 4, 0, '1', 'A', '2', 0);
        add(0x1D, '(', 'k', 3, 0, '1', 'C', parameter.getCellSize());
        add(0x1D, '(', 'k', 3, 0, '1', 'E', '0' + parameter.getLevel().ordinal());
        add(0x1D, '(', 'k', storeLength & 0xFF, storeLength >> 8, '1', 'P', '0');
        add(data);
        add(0x1D, '(', 'k', 3, 0, '1', 'Q', '0');
        return this;
    }

    /** GS V 0: full cut. */
    public PrinterBuilder actionCut(CutType type) {
        if (type != CutType.Full) throw new IllegalArgumentException("Unsupported cut type: " + type);
        add(0x1D, 'V', 0);
        return this;
    }

    byte[] toBytes() {
        return out.toByteArray();
    }

    private void add(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private void add(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        add(bytes);
    }
}
