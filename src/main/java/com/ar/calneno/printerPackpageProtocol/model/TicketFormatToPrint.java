/*
 * Describes one element of a ticket: up to three text segments for left, center and right, a
 * separator character, or a barcode, QR code or image set through the set...PrinterModel methods,
 * together with bold and size settings. Each constructor fills a different subset of fields and
 * leaves the rest at their defaults. The barcode, QR and image flags are only ever switched on,
 * and nothing here stops several of them being true at once, so the code reading the object
 * decides which one takes effect.
 */
package com.ar.calneno.printerPackpageProtocol.model;

public class TicketFormatToPrint {
    public enum AlineacionEnum {
        LEFT,
        CENTER,
        RIGHT,
        NORMAL
    }
    private boolean mIsBold = false;
    private boolean mIsDoubleBold = false;
    private boolean mIsBarcodeToPrint =false;
    private boolean mIsQRToPrint=false;
    private boolean mIsImgToPrint=false;
    private boolean mIsLineFeed;
    /**
     * Height and width default to 1 and the QR size to 250. Only the five-argument constructor
     * changes height and width, and only setQrPrinterModel changes the QR size.
     */
    private int mHeight=1,mWidth=1,mSizeQr=250;

    public enum BarcodeTypeEnum{
        EAN8,
        EAN13
    }
    private BarcodeTypeEnum mBarcodeEnum;
    private Character mSeparadorHorizontal;
    private String mTextAlignLeft, mTextAlignCenter, mTextAlignRight;
    private byte[] mImgToPrint;
    public TicketFormatToPrint() {
        mIsLineFeed=false;
    }

    public TicketFormatToPrint(Character mSeparadorHorizontal) {
        mIsLineFeed=false;
        this.mSeparadorHorizontal = mSeparadorHorizontal;
    }

    /**
     * Single-text form: only the left segment is set, and center and right stay null.
     */
    public TicketFormatToPrint( String mTextAlignLeft) {
        mIsLineFeed=false;
        this.mTextAlignLeft = mTextAlignLeft;
    }

    public TicketFormatToPrint(String mTextAlignLeft, String mTextAlignCenter, String mTextAlignRight) {
        mIsLineFeed=false;
        this.mTextAlignLeft = mTextAlignLeft;
        this.mTextAlignCenter = mTextAlignCenter;
        this.mTextAlignRight = mTextAlignRight;
    }

    public TicketFormatToPrint(String mTextAlignLeft, String mTextAlignCenter, String mTextAlignRight, int mHeight, int mWidth) {
        mIsLineFeed=false;
        this.mTextAlignLeft = mTextAlignLeft;
        this.mTextAlignCenter = mTextAlignCenter;
        this.mTextAlignRight = mTextAlignRight;
        this.mHeight = mHeight;
        this.mWidth = mWidth;
    }
    /**
     * Setting the three texts to null only repeats their defaults; what this object means comes
     * from the isLineFeed flag.
     */
    public TicketFormatToPrint(boolean isLineFeed) {
        mTextAlignLeft= mTextAlignRight= mTextAlignCenter=null;
        this.mIsLineFeed=isLineFeed;
    }

    /**
     * The barcode content is stored in the left-text field, so getTextAlignLeft returns it
     * afterwards, and any text set by a constructor is overwritten; setQrPrinterModel does the
     * same with the QR content.
     */
    public void setBarcodePrinterModel(String mTextAlignLeft, BarcodeTypeEnum mBarcodeEnum) {
        this.mTextAlignLeft = mTextAlignLeft;
        mIsBarcodeToPrint=true;
        this.mBarcodeEnum = mBarcodeEnum;
    }
    public void setQrPrinterModel(String mTextAlignLeft,int size) {
        this.mTextAlignLeft = mTextAlignLeft;
        mIsQRToPrint=true;
        mSizeQr=size;
    }

    public void setImgPrinterModel(byte[] imgToPrint) {
        mImgToPrint = imgToPrint;
        mIsImgToPrint=true;
    }

    public boolean isBarcodeToPrint() {
        return mIsBarcodeToPrint;
    }
    public boolean isQRToPrint() {
        return mIsQRToPrint;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public BarcodeTypeEnum getBarcodeTypeEnum() {
        return mBarcodeEnum;
    }

    public Character getSeparadorHorizontal() {
        return mSeparadorHorizontal;
    }

    public String getTextAlignLeft() {
        return mTextAlignLeft;
    }

    public String getTextAlignCenter() {
        return mTextAlignCenter;
    }

    public String getTextAlignRight() {
        return mTextAlignRight;
    }

    public boolean isIsLinefeed() {
        return mIsLineFeed;
    }

    /**
     * Bold clears double bold here, but setIsDoubleBold does not clear mIsBold, so calling
     * setIsBold and then setIsDoubleBold leaves both flags true.
     */
    public void setIsBold() {
        mIsBold=true;
        mIsDoubleBold=false;
    }
    public boolean isBold() {
        return mIsBold;
    }

    public boolean isIsDoubleBold() {
        return mIsDoubleBold;
    }
    public void setIsDoubleBold() {
        mIsDoubleBold=true;
    }

    public int getSizeOR() {
        return mSizeQr;
    }

    public boolean isIsImgToPrint() {
        return mIsImgToPrint;
    }

    public byte[] getImgToPrint() {
        return mImgToPrint;
    }
}
