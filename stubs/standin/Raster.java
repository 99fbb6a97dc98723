// Part of the stand-ins for the Epson ePOS2 and Star StarIO10 SDKs (not served by any registry):
// the GS v 0 raster both of them print images as.
package standin;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class Raster {
    private static final int BAND_ROWS = 256;

    private Raster() {
    }

    /**
     * GS v 0 raster bands of the bitmap's part from (x, y) to its bottom-right corner, scaled to
     * width x height (nearest pixel). A pixel is black when its luminance, composited over white
     * and corrected by gamma (1.0 for none), is below half.
     */
    public static List<byte[]> bands(Bitmap image, int x, int y, int width, int height, double gamma) {
        int srcW = image.getWidth() - x, srcH = image.getHeight() - y;
        int[] pixels = new int[srcW * srcH];
        image.getPixels(pixels, 0, srcW, x, y, srcW, srcH);
        int rowBytes = (width + 7) / 8;
        List<byte[]> bands = new ArrayList<>();
        for (int top = 0; top < height; top += BAND_ROWS) {
            int rows = Math.min(BAND_ROWS, height - top);
            byte[] band = new byte[8 + rowBytes * rows];
            band[0] = 0x1D; band[1] = 'v'; band[2] = '0'; band[3] = 0;
            band[4] = (byte) rowBytes; band[5] = (byte) (rowBytes >> 8);
            band[6] = (byte) rows; band[7] = (byte) (rows >> 8);
            for (int r = 0; r < rows; r++) {
                int sy = (int) ((long) (top + r) * srcH / height);
                for (int c = 0; c < width; c++) {
                    int sx = (int) ((long) c * srcW / width);
                    if (isDark(pixels[sy * srcW + sx], gamma)) band[8 + r * rowBytes + c / 8] |= (byte) (0x80 >> (c % 8));
                }
            }
            bands.add(band);
        }
        return bands;
    }

    private static boolean isDark(int argb, double gamma) {
        int alpha = argb >>> 24, red = (argb >> 16) & 0xFF, green = (argb >> 8) & 0xFF, blue = argb & 0xFF;
        double luminance = (0.299 * red + 0.587 * green + 0.114 * blue) / 255.0;
        luminance = 1.0 - alpha / 255.0 * (1.0 - luminance); // composited over white paper
        if (gamma != 1.0) luminance = Math.pow(luminance, 1.0 / gamma);
        return luminance < 0.5;
    }
}
