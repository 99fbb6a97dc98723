/*
 * Image and byte helpers for the printer commands: scaling a bitmap with filtering, turning it
 * gray so a single channel can be thresholded, and joining command pieces into one array.
 */
package com.bradetor.Printer_Service.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class ConvertByte {

    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Each pixel becomes its luminance, 0.299 R + 0.587 G + 0.114 B, in all three channels. */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                // Integer weights over 1000 keep l in 0 to 255; pure red (255, 0, 0) gives 76245 /
                // 1000 = 76. Alpha is kept for callers that read it.
                int l = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                gray.setPixel(x, y, Color.argb(Color.alpha(c), l, l, l));
            }
        }
        return gray;
    }

    public static byte[] byteArraysToBytes(byte[][] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : data) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
