// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// A bitmap to print, scaled to the given width in dots (height keeps the aspect ratio).
package com.starmicronics.stario10.starxpandcommand.printer;

import android.graphics.Bitmap;

public class ImageParameter {
    private final Bitmap image;
    private final int width;

    public ImageParameter(Bitmap image, int width) {
        if (image == null || width < 1 || width > 65535) throw new IllegalArgumentException("image and a width of 1..65535 dots are required");
        this.image = image;
        this.width = width;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getWidth() {
        return width;
    }
}
