// Stand-in for a network receipt printer (a device, not rebuilt): a TCP server on 127.0.0.1 that
// keeps every byte it receives and answers the ESC/POS DLE EOT status queries (n = 1, 2, 4) as a
// printer does, with paper and the cover closed unless told otherwise. Used by the start command
// and the tests.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class NetworkPrinterStandIn implements Closeable {
    public enum Status { OK, NO_PAPER, COVER_OPEN }

    /** What a stand-in printer received: kept in memory, appended to a file, one log line a write. */
    public static class Sink {
        private final String name;
        private final File file;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        /** file may be null to keep the bytes in memory only. */
        public Sink(String name, File file) {
            this.name = name;
            this.file = file;
        }

        public synchronized void write(byte[] data, int offset, int length) {
            received.write(data, offset, length);
            if (file != null) {
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write(data, offset, length);
                } catch (IOException e) {
                    System.out.println("[" + name + "] " + e);
                }
            }
            String text = new String(data, offset, length, StandardCharsets.ISO_8859_1)
                    .replaceAll("[^\\x20-\\x7E]+", " ").replaceAll(" +", " ").trim();
            System.out.println("[" + name + "] " + length + " bytes: " + text);
        }

        public synchronized byte[] bytes() {
            return received.toByteArray();
        }

        /** The bytes read as ISO-8859-1, so each byte is one character. */
        public String text() {
            return new String(bytes(), StandardCharsets.ISO_8859_1);
        }

        /**
         * Copies everything from in until it ends or is closed, on a daemon thread. A pipe whose
         * last writer thread ended is read again: the next writer may be another thread.
         */
        public Thread drain(InputStream in) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[4096];
                while (true) {
                    try {
                        int n = in.read(buffer);
                        if (n < 0) return;
                        write(buffer, 0, n);
                    } catch (IOException e) {
                        if (String.valueOf(e.getMessage()).contains("closed")) return;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                    }
                }
            }, name + "-stand-in");
            thread.setDaemon(true);
            thread.start();
            return thread;
        }
    }

    public final Sink sink;
    public volatile Status status;
    private final ServerSocket server;
    private final Thread accept;

    public NetworkPrinterStandIn(int port, Sink sink, Status status) throws IOException {
        this.sink = sink;
        this.status = status;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        accept = new Thread(this::acceptLoop, "net-printer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> serve(client), "net-printer-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            byte[] buffer = new byte[4096];
            int state = 0; // bytes of DLE EOT seen so far
            for (int n; (n = in.read(buffer)) > 0; ) {
                sink.write(buffer, 0, n);
                for (int i = 0; i < n; i++) {
                    byte b = buffer[i];
                    if (state == 2) {
                        out.write(answer(b));
                        out.flush();
                        state = 0;
                    } else if (state == 1 && b == 0x04) {
                        state = 2;
                    } else {
                        state = b == 0x10 ? 1 : 0;
                    }
                }
            }
        } catch (IOException ignored) {
            // the app closed the connection
        }
    }

    /** Status byte for DLE EOT n: 0x12 (fixed bits) plus offline, cover-open or paper-end bits. */
    private int answer(int n) {
        Status s = status;
        switch (n) {
            case 1: return s == Status.OK ? 0x12 : 0x1A;
            case 2: return s == Status.COVER_OPEN ? 0x16 : s == Status.NO_PAPER ? 0x32 : 0x12;
            case 4: return s == Status.NO_PAPER ? 0x72 : 0x12;
            default: return 0x12;
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        // The port keeps listening until the blocked accept returns, so wait for that.
        try {
            accept.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
