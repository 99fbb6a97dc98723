// Stand-in for the iMin printer library (not served by any registry): only the members this app and the library's own PrintQueueThread/StreamPrinter call, written from those call sites.
package com.galvedex.print.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class LogFile {
    /** Directory for log files; IminPrintUtils points it at the app's files dir when first created. */
    public static volatile String logDir;

    private LogFile() {}

    /** Appends text to dir/name, creating the directory if needed. Returns false (never throws) on failure. */
    public static synchronized boolean write(String dir, String name, String text) {
        if (dir == null || name == null || text == null) return false;
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) return false;
        try (OutputStream out = new FileOutputStream(new File(folder, name), true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
