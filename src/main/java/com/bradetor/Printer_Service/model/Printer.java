package com.bradetor.Printer_Service.model;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint.AlineacionEnum;
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint.BarcodeTypeEnum;
import com.bradetor.Printer_Service.util.Command;
import com.bradetor.Printer_Service.util.ConvertByte;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * ESC/POS printer. Subclasses give the per-model values and send the bytes (network queue,
 * Bluetooth link or USB); everything here is built on sendCommand. The text layout helpers follow
 * PrinterEpsonTmt20Usb. The column hooks (printLeft ... printThreeSide) do nothing here: models
 * that lay columns out themselves override them, the others print the aligned line that
 * PrintHelper builds with the helpers below.
 */
public abstract class Printer {

    /** When false, delay() returns at once. USB printing turns it off once the printer is ready. */
    public boolean delayActivated = true;

    /** Font command sent with every format; set by setFont. */
    private byte[] fontCommand = Command.FONT_B;

    //region Per-model values
    public abstract int getMCurrentWidth();

    public abstract void setMCurrentWidth(int mCurrentWidth);

    public abstract int get_linesEndFeed();

    /** Characters per line at the current width. */
    public abstract int getLongitudLinea();

    /** Extra characters per line of the current font: 0 for FONT_A, the model's value for FONT_B. */
    public abstract int getOffset();

    public abstract int getLength();

    public abstract int getOffsetDoubleWidth();

    /** Indent of the continuation lines of a product line. */
    public abstract int getSpacerProduct();

    /** Indent of the continuation lines of an additional line (one that starts with a space). */
    public abstract int getSpacerAdditional();

    /** Models with other offsets per font override this to set them before the font. */
    public void setOffsetForFontType(String fontType, boolean isSam4s) {
        setFont(fontType);
    }
    //endregion

    //region Output
    public abstract boolean sendCommand(byte[] command);

    public abstract void print(String linea);

    public abstract void printLine(String linea);

    public abstract void printLineWithOutLineFeed(String linea);

    public boolean initialize() {
        return true;
    }

    public void end() {
    }

    public boolean isQrPrintSupported() {
        return false;
    }

    public void delay(long millis) {
        if (!delayActivated) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    //endregion

    //region Format
    public void setOffsetForFontType(String fontType) {
        setOffsetForFontType(fontType, false);
    }

    /** FONT_A or FONT_B, sent from the next format on; any other name keeps the current font. */
    public void setFont(String fontType) {
        if ("FONT_A".equals(fontType)) {
            fontCommand = Command.FONT_A;
        } else if ("FONT_B".equals(fontType)) {
            fontCommand = Command.FONT_B;
        }
    }

    /** Zero height or width counts as 1. From here getLongitudLinea() follows the width. */
    public void format(int alto, int ancho) {
        int height = alto == 0 ? 1 : alto;
        int width = ancho == 0 ? 1 : ancho;
        byte size = (byte) ((height - 1) + (width - 1) * 16);
        sendCommand(ConvertByte.byteArraysToBytes(new byte[][]{Command.GS_FormatSize, {size}}));
        sendCommand(fontCommand);
        setMCurrentWidth(width);
    }

    public void format(int alto, int ancho, AlineacionEnum alineacion) {
        format(alto, ancho);
        if (alineacion == AlineacionEnum.CENTER) {
            sendCommand(Command.ESC_AlignCenter);
        } else if (alineacion == AlineacionEnum.RIGHT) {
            sendCommand(Command.ESC_AlignRight);
        } else {
            sendCommand(Command.ESC_AlignLeft);
        }
    }

    /** Back to left alignment, normal size, width 1, no bold. */
    public void cancelCurrentFormat() {
        sendCommand(Command.ESC_AlignLeft);
        sendCommand(ConvertByte.byteArraysToBytes(new byte[][]{Command.GS_FormatSize, {0}}));
        setMCurrentWidth(1);
        cancelFormat();
    }

    public void cancelFormat() {
        sendCommand(Command.ESC_N_CANCEL_FORMAT);
    }

    public void setBold() {
        sendCommand(Command.ESC_N_BOLD);
    }

    public void setDoubleBold() {
        sendCommand(Command.ESC_N_DOBLE_SIZE);
    }
    //endregion

    //region Print
    public void lineFeed() {
        sendCommand(Command.LineFeed);
    }

    public void cutPaper() {
        sendCommand(Command.GS_Cut);
    }

    public void openCashDrawer() {
        sendCommand(Command.ESC_CashDrawer);
    }

    /** Feeds get_linesEndFeed() lines, then cuts. */
    public void footer() {
        for (int i = 0; i < get_linesEndFeed(); i++) {
            lineFeed();
        }
        cutPaper();
    }

    public void sendSeparadorHorizontal() {
        sendSeparadorHorizontal('-');
    }

    /** A line of caracter as long as a line at width 1. */
    public void sendSeparadorHorizontal(char caracter) {
        cancelCurrentFormat();
        printLine(String.valueOf(caracter).repeat(getLongitudLinea()));
    }

    public void test() {
        format(1, 1, AlineacionEnum.CENTER);
        printLine("IMPRESION DE TEST ");
        lineFeed();
        cancelCurrentFormat();
        setBold();
        printLine("TEXTO NEGRITA");
        setDoubleBold();
        printLine("TEXTO DOBLE NEGRITA");
        cancelFormat();
        format(1, 1, AlineacionEnum.CENTER);
        printLine("TEXTO CENTRADO");
        cancelCurrentFormat();
        format(2, 1, AlineacionEnum.LEFT);
        printLine("DOBLE ALTO");
        cancelCurrentFormat();
        format(1, 2, AlineacionEnum.LEFT);
        printLine("DOBLE ANCHO");
        cancelCurrentFormat();
        format(2, 2, AlineacionEnum.LEFT);
        printLine("DOBLE");
        cancelCurrentFormat();
        sendSeparadorHorizontal();
        printLine(printOpposite("EAN13 TEST", "9318011004391"));
        printBarCode(BarcodeTypeEnum.EAN13, "9318011004391");
        sendSeparadorHorizontal();
        footer();
    }

    /** EAN8, or EAN13 for any other type, centred, 168 dots high, with the digits below. */
    public void printBarCode(BarcodeTypeEnum type, String input) {
        byte[] data = input.getBytes(StandardCharsets.US_ASCII);
        byte system = (byte) (type == BarcodeTypeEnum.EAN8 ? 68 : 67);
        sendCommand(Command.ESC_AlignCenter);
        sendCommand(new byte[]{Command.GS, 'h', (byte) 168, Command.GS, 'w', 3, Command.GS, 'H', 2});
        sendCommand(ConvertByte.byteArraysToBytes(new byte[][]{{Command.GS, 'k', system, (byte) data.length}, data}));
        lineFeed();
        sendCommand(Command.ESC_AlignLeft);
    }

    /** QR code of module size n and error level errLevel (48 to 51, L to H), centred. */
    public void printQr(String qr, int n, int errLevel) {
        byte[] data = qr.getBytes(StandardCharsets.UTF_8);
        int len = data.length + 3;
        sendCommand(Command.ESC_AlignCenter);
        sendCommand(ConvertByte.byteArraysToBytes(new byte[][]{
                {Command.GS, '(', 'k', 4, 0, 49, 65, 50, 0},
                {Command.GS, '(', 'k', 3, 0, 49, 67, (byte) n},
                {Command.GS, '(', 'k', 3, 0, 49, 69, (byte) errLevel},
                {Command.GS, '(', 'k', (byte) (len % 256), (byte) (len / 256), 49, 80, 48}, data,
                {Command.GS, '(', 'k', 3, 0, 49, 81, 48}}));
        lineFeed();
        sendCommand(Command.ESC_AlignLeft);
    }

    public void printQR(String qr) {
        printQr(qr, 7, 48);
    }

    /** The bitmap scaled to widthN x heightN (kept as it is when either is 0), as a GS v 0 raster. */
    public void printBitmap(Bitmap bitmap, int widthN, int heightN) {
        Bitmap image = bitmap;
        if (widthN > 0 && heightN > 0 && (image.getWidth() != widthN || image.getHeight() != heightN)) {
            image = ConvertByte.resizeImage(image, widthN, heightN);
        }
        image = ConvertByte.toGrayscale(image);
        int width = image.getWidth(), height = image.getHeight(), rowBytes = (width + 7) / 8;
        ByteArrayOutputStream raster = new ByteArrayOutputStream();
        raster.write(new byte[]{Command.GS, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8),
                (byte) height, (byte) (height >> 8)}, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int x = b * 8 + i;
                    if (x < width) {
                        int c = image.getPixel(x, y);
                        if (Color.alpha(c) > 127 && Color.red(c) < 128) bits |= 0x80 >> i;
                    }
                }
                raster.write(bits);
            }
        }
        sendCommand(Command.ESC_AlignCenter);
        sendCommand(raster.toByteArray());
        lineFeed();
        sendCommand(Command.ESC_AlignLeft);
    }

    public void printLeft(String textLeft, boolean isBold, int height, int width) {
    }

    public void printCenter(String textCenter, boolean isBold, int height, int width) {
    }

    public void printRight(String textRight, boolean isBold, int height, int width) {
    }

    public void printLeftAndRight(String textLeft, String textRight, boolean isBold, int height, int width) {
    }

    public void printLeftAndCenter(String textLeft, String textCenter, boolean isBold, int height, int width) {
    }

    public void printCenterAndRight(String textCenter, String textRight, boolean isBold, int height, int width) {
    }

    public void printThreeSide(String textLeft, String textCenter, String textRight, boolean isBold, int height, int width) {
    }
    //endregion

    //region Text layout
    /** Accented letters lose their accent (á -> a, ñ -> n), so every code page prints them. */
    public String clearChars(String linea) {
        if (linea == null) return "";
        return Normalizer.normalize(linea, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * True when linea is longer than a line of the current font, getLongitudLinea() + getOffset();
     * print then keeps its first getLongitudLinea() + getOffset() / 2 characters.
     */
    public boolean checkIfNeedSpacers(String linea) {
        return linea.length() > getLongitudLinea() + getOffset();
    }

    /**
     * The text past the first getLongitudLinea() + getOffset() / 2 characters, in lines of that
     * length, each indented by getSpacerAdditional() spaces when linea starts with a space and by
     * getSpacerProduct() otherwise.
     */
    public List<String> addSpacers(String linea) {
        int kept = getLongitudLinea() + getOffset() / 2;
        String rest = linea.substring(kept);
        String indent = " ".repeat(linea.startsWith(" ") ? getSpacerAdditional() : getSpacerProduct());
        int chunk = Math.max(1, kept - indent.length());
        List<String> spacers = new ArrayList<>();
        for (int i = 0; i < rest.length(); i += chunk) {
            spacers.add(indent + rest.substring(i, Math.min(rest.length(), i + chunk)));
        }
        return spacers;
    }

    /** text1 and text2 at both ends of a line of getLongitudLinea() + getOffset(); joined when they do not fit. */
    public String printOpposite(String text1, String text2) {
        cancelCurrentFormat();
        return text1 + " ".repeat(Math.max(0, getLongitudLinea() + getOffset() - (text1.length() + text2.length()))) + text2;
    }

    public String printOppositeForDoubleWidth(String text1, String text2) {
        cancelCurrentFormat();
        return text1 + " ".repeat(Math.max(0, (getLongitudLinea() - (text1.length() + text2.length())) / 2)) + text2;
    }

    public String printOppositeForBold(String text1, String text2) {
        cancelCurrentFormat();
        return text1 + " ".repeat(Math.max(0, getLongitudLinea() - (text1.length() + text2.length()))) + text2;
    }

    public String printOppositeForThreeSide(String text1, String text2) {
        return printOpposite(text1, text2);
    }

    public int getLengthForThreeSides(int textLength) {
        return getLongitudLinea() + getOffset() - textLength;
    }

    public String alignLeft(String text) {
        return text.substring(0, Math.min(text.length(), getLongitudLinea()));
    }

    public String alignCenter(String text) {
        String truncated = alignLeft(text);
        int center = getLongitudLinea() / 2 - truncated.length() / 2;
        return " ".repeat(center) + truncated + " ".repeat(getLongitudLinea() - (center + truncated.length()));
    }

    public String alignRight(String text) {
        String truncated = alignLeft(text);
        return " ".repeat(getLongitudLinea() - truncated.length()) + truncated;
    }

    public String alignTextLeftCenter(String textLeft, String textCenter) {
        String left = textLeft.substring(0, Math.min(textLeft.length(), getLongitudLinea() / 3));
        String center = textCenter == null ? "" : textCenter;
        center = center.substring(0, Math.min(center.length(), getLongitudLinea() - 2 * left.length()));
        return left + alignCenter(center).substring(left.length());
    }

    public String alignTextCenterRight(String textCenter, String textRight) {
        String center = textCenter.substring(0, Math.min(textCenter.length(), getLongitudLinea() / 4));
        String right = textRight.substring(0, Math.min(textRight.length(), getLongitudLinea() / 4));
        int positionCenter = getLongitudLinea() - getLongitudLinea() / 2;
        return printOpposite(" ".repeat(positionCenter) + center, right);
    }
    //endregion
}
