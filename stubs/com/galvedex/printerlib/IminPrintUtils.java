// Stand-in for the iMin printer library (not served by any registry): only the members this app and the library's own PrintQueueThread/StreamPrinter call, written from those call sites.
package com.galvedex.printerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.galvedex.print.connection.PrintConnection;
import com.galvedex.print.io.PrintQueueThread;
import com.galvedex.print.log.LogFile;
import com.galvedex.print.task.PrintTask;
import com.galvedex.printerlib.print.PrintUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Turns print calls into ESC/POS bytes and queues them, in call order, on printQueueList. One
 * daemon PrintQueueThread drains the queue and writes each task to the USB printer through
 * PrintConnection. Style (alignment, bold, size) is kept here and sent in front of every printed
 * line, so resetDevice() takes effect from the next print on.
 */
public class IminPrintUtils {
    private static final String TAG = "IminPrintUtils";

    public enum PrintConnectType { USB }

    /** Pending tasks; the queue thread peeks the head, sends it, then removes it. */
    public static final Queue<PrintTask> printQueueList = new ConcurrentLinkedQueue<>();
    /** 0 = USB (the only transport of this stand-in). */
    public static volatile int connectType = 0;
    /** Last USB status read: 0 = ready, negative = error, -1 before any read. */
    public static volatile int statusUsb = -1;
    /** 1 makes StreamPrinter log the bytes it sends to LogFile.logDir. */
    public static volatile int isOpenLog = 0;

    private static final int ESC = 0x1B, GS = 0x1D, LF = 0x0A;
    private static final int DOTS_PER_CHAR = 12; // font A glyph width
    private static final int DEFAULT_WIDTH_DOTS = 576; // 48 characters
    private static final long DRAIN_TIMEOUT_MS = 5000;
    private static final int RASTER_BAND = 256; // rows per GS v 0 command
    private static final Charset TEXT_CHARSET = Charset.isSupported("GBK") ? Charset.forName("GBK") : StandardCharsets.UTF_8;

    private static IminPrintUtils instance;

    private final PrintConnection connection = PrintConnection.getInstance();
    private final Object threadLock = new Object();
    private volatile Context context;
    private volatile Callback callback;
    private volatile PrintQueueThread queueThread;

    private int alignment, barCodeHeight, barCodeWidth, qrSize, qrLevel;
    private boolean bold, doubleHeight;
    private int widthDots = DEFAULT_WIDTH_DOTS;

    private IminPrintUtils() {
        resetStyle();
    }

    public static synchronized IminPrintUtils getInstance(Context context) {
        if (instance == null) instance = new IminPrintUtils();
        if (context != null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance.context = app;
            PrintConnection.getInstance().setContext(app);
            File files = app.getFilesDir();
            if (LogFile.logDir == null && files != null) LogFile.logDir = new File(files, "PrintLog").getPath();
        }
        return instance;
    }

    /** Receives the status of every getPrinterStatus call (PrintQueueThread registers itself here). */
    public void setmCallBack(Callback callBack) {
        this.callback = callBack;
    }

    /** 0 when a permitted iMin USB printer is attached, otherwise a negative error code. */
    public int getPrinterStatus(PrintConnectType type) {
        int status = type == PrintConnectType.USB ? connection.checkStatus() : PrintConnection.STATUS_NO_DEVICE;
        if (type == PrintConnectType.USB) statusUsb = status;
        Callback cb = callback;
        if (cb != null) cb.callback(status);
        return status;
    }

    /** Resets the kept style (alignment, bold, size, barcode and QR settings); sends nothing. */
    public synchronized void resetDevice() {
        resetStyle();
    }

    /** Resets the kept style, starts the queue thread if needed and queues ESC @. */
    public synchronized void initPrinter(PrintConnectType type) {
        connectType = 0;
        resetStyle();
        enqueue(new byte[]{ESC, '@'});
    }

    /** Printable width in dots; columns get widthDots / 12 characters (576 -> 48). */
    public synchronized void setTextWidth(int widthDots) {
        this.widthDots = widthDots > 0 ? widthDots : DEFAULT_WIDTH_DOTS;
    }

    /** 0 = left, 1 = center, 2 = right (ESC a n). */
    public synchronized void setAlignment(int alignment) {
        this.alignment = clamp(alignment, 0, 2);
    }

    /** 1 = bold (ESC E 1), 0 = normal (ESC E 0). */
    public synchronized void setTextStyle(int style) {
        this.bold = style == 1;
    }

    /** Sizes of 40 and up print double height (GS ! 0x01), smaller ones normal (GS ! 0x00). */
    public synchronized void setTextSize(int size) {
        this.doubleHeight = size >= 40;
    }

    /** Prints text in the kept style, GBK-encoded; any type other than 0 ends the line with LF. */
    public synchronized void printText(String text, int type) {
        ByteArrayOutputStream out = styled(alignment);
        write(out, encode(text == null ? "" : text));
        if (type != 0) out.write(LF);
        enqueue(out.toByteArray());
    }

    public void printAndLineFeed() {
        enqueue(new byte[]{LF});
    }

    /** GS V 1. */
    public void partialCut() {
        enqueue(new byte[]{GS, 'V', 1});
    }

    /** GS h n, 1..255 dots. */
    public synchronized void setBarCodeHeight(int height) {
        this.barCodeHeight = clamp(height, 1, 255);
    }

    /** GS w n, module width 2..6. */
    public synchronized void setBarCodeWidth(int width) {
        this.barCodeWidth = clamp(width, 2, 6);
    }

    /**
     * type 7 = EAN8 (7 or 8 digits), 12 = EAN13 (12 or 13 digits), printed with GS k format B and
     * the readable digits below. Other types or invalid data throw IllegalArgumentException.
     */
    public synchronized void printBarCode(int type, String data, int align) {
        int m, min;
        if (type == 7) { m = 68; min = 7; }
        else if (type == 12) { m = 67; min = 12; }
        else throw new IllegalArgumentException("unsupported barcode type " + type);
        if (data == null || !data.matches("\\d{" + min + "," + (min + 1) + "}"))
            throw new IllegalArgumentException("barcode type " + type + " needs " + min + " or " + (min + 1) + " digits: " + data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, ESC, 'a', clamp(align, 0, 2), GS, 'H', 2, GS, 'h', barCodeHeight, GS, 'w', barCodeWidth, GS, 'k', m, data.length());
        write(out, data.getBytes(StandardCharsets.US_ASCII));
        enqueue(out.toByteArray());
    }

    /** Module size 1..16 dots. */
    public synchronized void setQrCodeSize(int size) {
        this.qrSize = clamp(size, 1, 16);
    }

    /** Error correction L/M/Q/H as 0..3 or as the ESC/POS values 48..51. */
    public synchronized void setQrCodeErrorCorrectionLev(int level) {
        this.qrLevel = level >= 48 ? clamp(level, 48, 51) : 48 + clamp(level, 0, 3);
    }

    /** QR model 2 through GS ( k: model, size, error level, store, print. */
    public synchronized void printQrCode(String data, int align) {
        byte[] bytes = encode(data == null ? "" : data);
        if (bytes.length == 0 || bytes.length > 7089) throw new IllegalArgumentException("QR data must be 1..7089 bytes");
        int len = bytes.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, ESC, 'a', clamp(align, 0, 2));
        write(out, GS, '(', 'k', 4, 0, 49, 65, 50, 0);
        write(out, GS, '(', 'k', 3, 0, 49, 67, qrSize);
        write(out, GS, '(', 'k', 3, 0, 49, 69, qrLevel);
        write(out, GS, '(', 'k', len & 0xFF, len >> 8, 49, 80, 48);
        write(out, bytes);
        write(out, GS, '(', 'k', 3, 0, 49, 81, 48);
        enqueue(out.toByteArray());
    }

    /** Queues the bitmap as a type-26 task; the queue thread rasterises and sends it via printerBitmaps. */
    public void printSingleBitmap(Bitmap bitmap, int align) {
        if (bitmap == null) throw new IllegalArgumentException("bitmap is null");
        queue(new PrintTask(PrintTask.TYPE_BITMAP, bitmap, clamp(align, 0, 2), connection));
    }

    /**
     * One line: column i gets its weight's share of the line's characters (the last takes the
     * rest), its text cut or padded to that width per its alignment (0 left, 1 center, 2 right),
     * and its own size (>= 40 double height).
     */
    public synchronized void printColumnsText(String[] texts, int[] widths, int[] aligns, int[] sizes) {
        if (texts == null || widths == null || aligns == null) throw new IllegalArgumentException("texts, widths and aligns are required");
        int n = Math.min(texts.length, Math.min(widths.length, aligns.length));
        if (n == 0) return;
        int total = 0;
        for (int i = 0; i < n; i++) total += Math.max(0, widths[i]);
        int chars = Math.max(1, widthDots / DOTS_PER_CHAR), used = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, ESC, 'a', 0, ESC, 'E', bold ? 1 : 0);
        for (int i = 0; i < n; i++) {
            int cols = i == n - 1 ? chars - used : total > 0 ? chars * Math.max(0, widths[i]) / total : chars / n;
            used += cols;
            boolean tall = sizes != null && i < sizes.length ? sizes[i] >= 40 : doubleHeight;
            write(out, GS, '!', tall ? 1 : 0);
            write(out, encode(fit(texts[i] == null ? "" : texts[i], cols, aligns[i])));
        }
        out.write(LF);
        enqueue(out.toByteArray());
    }

    /**
     * Rasterises the bitmaps (GS v 0; a pixel prints when opaque and its luminance is below 128)
     * and sends them straight to the printer. Called by the queue thread for bitmap tasks.
     * Returns bytes written, or -1.
     */
    public int printerBitmaps(List<Bitmap> bitmaps, int alignment) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            write(out, ESC, 'a', clamp(alignment, 0, 2));
            boolean any = false;
            for (Bitmap bitmap : bitmaps == null ? Collections.<Bitmap>emptyList() : bitmaps) {
                if (bitmap == null || bitmap.isRecycled()) continue;
                raster(bitmap, out);
                any = true;
            }
            if (!any) return -1;
            byte[] bytes = out.toByteArray();
            return connectType == 0 ? connection.sendData(bytes, bytes.length) : PrintUtils.getInstance().printSPISelfBytePrint(bytes);
        } catch (RuntimeException e) {
            Log.e(TAG, "printerBitmaps failed", e);
            return -1;
        }
    }

    /** Waits (at most a few seconds) for queued bytes to be sent, then closes the USB connection. */
    public void closePower() {
        drainAndRelease();
    }

    /** No broadcast receiver is registered by this stand-in; like closePower, drains the queue and releases USB. */
    public void unRegisterReceiver() {
        drainAndRelease();
    }

    private void drainAndRelease() {
        awaitDrained();
        connection.release();
    }

    /** Tasks are removed only after they were sent, so an empty queue and an idle thread mean everything went out. */
    private void awaitDrained() {
        if (Thread.currentThread() == queueThread) return;
        long deadline = System.nanoTime() + DRAIN_TIMEOUT_MS * 1_000_000L;
        while (true) {
            if (!printQueueList.isEmpty()) {
                ensureQueueThread();
            } else {
                PrintQueueThread t = queueThread;
                if (t == null || !t.isAlive() || !t.busy) return;
            }
            if (System.nanoTime() - deadline >= 0) {
                Log.w(TAG, "queue not drained in " + DRAIN_TIMEOUT_MS + " ms; " + printQueueList.size() + " task(s) left");
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void enqueue(byte[] bytes) {
        queue(new PrintTask(PrintTask.TYPE_BYTES, bytes, connection));
    }

    private void queue(PrintTask task) {
        printQueueList.add(task);
        ensureQueueThread();
    }

    /** Starts the daemon queue thread unless one is alive and still draining. */
    private void ensureQueueThread() {
        synchronized (threadLock) {
            PrintQueueThread t = queueThread;
            if (t != null && t.isAlive() && t.running) return;
            t = new PrintQueueThread(context);
            t.setName("IminPrintQueue");
            t.setDaemon(true);
            t.ensureConnection();
            queueThread = t;
            t.start();
        }
    }

    private void resetStyle() {
        alignment = 0;
        bold = false;
        doubleHeight = false;
        barCodeHeight = 162;
        barCodeWidth = 3;
        qrSize = 4;
        qrLevel = 48;
    }

    /** ESC a, ESC E and GS ! for the kept style. */
    private ByteArrayOutputStream styled(int align) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, ESC, 'a', align, ESC, 'E', bold ? 1 : 0, GS, '!', doubleHeight ? 1 : 0);
        return out;
    }

    /** Cuts or pads text to cols printed columns (a character takes as many columns as its GBK bytes). */
    private static String fit(String text, int cols, int align) {
        StringBuilder kept = new StringBuilder();
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            int w = ch.getBytes(TEXT_CHARSET).length;
            if (width + w > cols) break;
            kept.append(ch);
            width += w;
            i += Character.charCount(cp);
        }
        int pad = cols - width;
        int left = align == 2 ? pad : align == 1 ? pad / 2 : 0;
        return spaces(left) + kept + spaces(pad - left);
    }

    private static String spaces(int n) {
        char[] c = new char[Math.max(0, n)];
        Arrays.fill(c, ' ');
        return new String(c);
    }

    private static void raster(Bitmap bitmap, ByteArrayOutputStream out) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), rowBytes = (w + 7) / 8;
        for (int y0 = 0; y0 < h; y0 += RASTER_BAND) {
            int rows = Math.min(RASTER_BAND, h - y0);
            int[] px = new int[w * rows];
            bitmap.getPixels(px, 0, w, 0, y0, w, rows);
            write(out, GS, 'v', '0', 0, rowBytes & 0xFF, rowBytes >> 8, rows & 0xFF, rows >> 8);
            byte[] band = new byte[rowBytes * rows];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < w; x++) {
                    int c = px[y * w + x];
                    int lum = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
                    if ((c >>> 24) >= 128 && lum < 128) band[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            write(out, band);
        }
    }

    private static byte[] encode(String text) {
        return text.getBytes(TEXT_CHARSET);
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b);
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
