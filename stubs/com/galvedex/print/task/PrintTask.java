// Stand-in for the iMin printer library (not served by any registry): only the members this app and the library's own PrintQueueThread/StreamPrinter call, written from those call sites.
package com.galvedex.print.task;

import android.graphics.Bitmap;

import com.galvedex.print.connection.PrintConnection;

import java.util.Collections;
import java.util.List;

/** One entry of IminPrintUtils.printQueueList: raw ESC/POS bytes (type 1) or one bitmap (type 26). */
public class PrintTask {
    public static final int TYPE_BYTES = 1;
    public static final int TYPE_BITMAP = 26;

    private final int type;
    private final byte[] data;
    private final Bitmap bitmap;
    private final int alignment;
    private final PrintConnection printer;

    public PrintTask(int type, byte[] data, PrintConnection printer) {
        this(type, data, null, 0, printer);
    }

    public PrintTask(int type, Bitmap bitmap, int alignment, PrintConnection printer) {
        this(type, null, bitmap, alignment, printer);
    }

    private PrintTask(int type, byte[] data, Bitmap bitmap, int alignment, PrintConnection printer) {
        this.type = type;
        this.data = data;
        this.bitmap = bitmap;
        this.alignment = alignment;
        this.printer = printer;
    }

    public int getType() { return type; }

    public byte[] getData() { return data; }

    public Bitmap getBitmap() { return bitmap; }

    public List<Bitmap> getBitmaps() {
        return bitmap == null ? Collections.emptyList() : Collections.singletonList(bitmap);
    }

    public int getAlignment() { return alignment; }

    /** The connection the task's bytes are written to. */
    public PrintConnection getPrinter() { return printer; }
}
