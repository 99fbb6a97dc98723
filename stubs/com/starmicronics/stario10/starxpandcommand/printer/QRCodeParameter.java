// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// A QR code to print: its content (sent as UTF-8), error correction level and module size in dots.
package com.starmicronics.stario10.starxpandcommand.printer;

public class QRCodeParameter {
    private final String content;
    private QRCodeLevel level = QRCodeLevel.L;
    private int cellSize = 8;

    public QRCodeParameter(String content) {
        if (content == null || content.isEmpty()) throw new IllegalArgumentException("content is required");
        this.content = content;
    }

    public QRCodeParameter setLevel(QRCodeLevel level) {
        if (level == null) throw new IllegalArgumentException("level is required");
        this.level = level;
        return this;
    }

    public QRCodeParameter setCellSize(int cellSize) {
        if (cellSize < 1 || cellSize > 16) throw new IllegalArgumentException("cellSize must be 1..16");
        this.cellSize = cellSize;
        return this;
    }

    public String getContent() {
        return content;
    }

    public QRCodeLevel getLevel() {
        return level;
    }

    public int getCellSize() {
        return cellSize;
    }
}
