/*
 * Prints on an iMin device through the IminPrintUtils library instead of writing raw bytes, using
 * the library's text, alignment, style, column, barcode, QR and bitmap calls. The constructor
 * takes the library's shared instance and resets the device when its USB status is non-zero.
 * initialize then initialises the printer if needed, sets the text width, records the connection
 * state and notifies the callback. Several base operations are overridden with empty bodies, so on
 * this printer they do nothing. end unregisters the library's receiver and powers the printer
 * down.
 */
package com.bradetor.Printer_Service.printers.usb

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint.AlineacionEnum
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint.BarcodeTypeEnum
import com.galvedex.printerlib.IminPrintUtils
import com.bradetor.Printer_Service.printers.Printers
import com.bradetor.Printer_Service.util.Command
import com.bradetor.Printer_Service.util.ConvertByte
import com.bradetor.Printer_Service.util.ErrorReason

import java.io.UnsupportedEncodingException

class PrinterIminD1 : Printers {

    private val iminPrintUtils: IminPrintUtils

    constructor(context: Context?, printerModel: String?, pathPrinter: String?) : super(context!!, printerModel!!, pathPrinter!!){
        this.context = context!!
        this.iminPrintUtils = IminPrintUtils.getInstance(context)
        // A status of 0 counts as ready, and any other value triggers a reset.
        if(iminPrintUtils.getPrinterStatus(IminPrintUtils.PrintConnectType.USB) != 0) {
            iminPrintUtils.resetDevice()
        }

    }

    val context: Context

    private val mLongitudLinea = 48
    override fun getLongitudLinea(): Int = mLongitudLinea / mCurrentWidth
    private var mCurrentWidth: Int = 1
    override fun getMCurrentWidth() = mCurrentWidth
    override fun setMCurrentWidth(mCurrentWidth: Int) { this.mCurrentWidth = mCurrentWidth }
    private val _linesEndFeed = 5
    override fun get_linesEndFeed(): Int {
        return _linesEndFeed
    }
    /**
     * These defaults equal the FONT_B values set in setOffsetForFontType.
     */
    private var offset = 14
    private var offsetDoubleWidth = 3
    private var spacerProduct: Int = 2
    private var spacerAdditional: Int = 5
    override fun getOffset(): Int {
        return offset
    }
    override fun getOffsetDoubleWidth(): Int {
        return offsetDoubleWidth
    }
    override fun getSpacerProduct(): Int {
        return spacerProduct
    }
    override fun getSpacerAdditional(): Int {
        return spacerAdditional
    }

    override fun getLength(): Int = 64

    override fun initialize(): Boolean {
        if(iminPrintUtils.getPrinterStatus(IminPrintUtils.PrintConnectType.USB) != 0) {
            iminPrintUtils.initPrinter(IminPrintUtils.PrintConnectType.USB)
        }
        // Text width is set to 576 on every initialize.
        iminPrintUtils.setTextWidth(576)
        // The printer counts as connected only when the USB status reads 0.
        ErrorReason.setConnectedPrinterUsb(iminPrintUtils.getPrinterStatus(IminPrintUtils.PrintConnectType.USB)==0)
        // The callback is notified and true is returned whether or not the status check passed.
        printerCallback?.let { it.onPrinterReady() }
        return true
    }

    override fun print(line: String) {
        try {
            val line = clearChars(line)
            var printExtra = line
            val list: MutableList<String> = ArrayList()
            if (checkIfNeedSpacers(line)) {
                list.addAll(addSpacers(line))
                // With width 1 and the default offset of 14 the first chunk keeps 48 + 7 = 55
                // characters.
                printExtra = printExtra.substring(0, longitudLinea + offset / 2)
            }
            // The text goes to the library's printText rather than through sendCommand, so no
            // code-table command precedes it.
            iminPrintUtils.printText(printExtra,1)
            for (extra in list) {
                iminPrintUtils.printText(extra,1)
            }
        } catch (e: UnsupportedEncodingException) {
            Log.e("NC", "print")
            e.printStackTrace()
        }
    }

    /**
     * Only the offsets change here; unlike the Epson class, the spacer values stay as initialised.
     */
    override fun setOffsetForFontType(fontType: String, isSam4s: Boolean) {
        if(fontType == "FONT_A"){
            offset = 0
            offsetDoubleWidth = 17
        }else if (fontType == "FONT_B"){
            offset = 14
            offsetDoubleWidth = 3
        }
        setFont(fontType)
    }

    /**
     * printLine, setBold, setDoubleBold, printLineWithOutLineFeed and the three-argument format
     * are empty, so calls to them print nothing and change no style on this printer.
     */
    override fun printLine(text: String) {

    }

    override fun setBold() {

    }

    override fun setDoubleBold() {
    }

    override fun printLineWithOutLineFeed(linea: String) {

    }

    override fun format(alto: Int, ancho: Int, alineacion: AlineacionEnum) {
    }

    /**
     * Prints a sample ticket: a title, bold lines, centred and enlarged text, an EAN13 barcode
     * between separators, and the footer. Since format and setBold are empty here, each line's
     * look comes from the arguments passed to printLeft or printCenter. Any exception is logged
     * and stops the rest of the test.
     */
    override fun test() {
        try {
            format(1, 1, AlineacionEnum.CENTER)
            printCenter("IMPRESION DE TEST ", false, 1, 1)
            lineFeed()
            cancelCurrentFormat()

            setBold()
            printLeft("TEXTO NEGRITA",false,1,1)

            setDoubleBold()
            printLeft("TEXTO DOBLE NEGRITA", false,1,1)
            cancelFormat()

            sendCommand(Command.ESC_AlignCenter)
            format(1, 1, AlineacionEnum.CENTER)
            printCenter("TEXTO CENTRADO", false,1,1)
            cancelCurrentFormat()

            format(2, 1, AlineacionEnum.LEFT)
            printLeft("DOBLE ALTO", false,1,1)
            cancelCurrentFormat()

            format(1, 2, AlineacionEnum.LEFT)
            printLeft("DOBLE ANCHO", false,1,1)
            cancelCurrentFormat()

            format(2, 2, AlineacionEnum.LEFT)
            printLeft("DOBLE", false,1,1)
            cancelCurrentFormat()

            sendSeparadorHorizontal()
            print(printOpposite("EAN13 TEST", "9318011004391"))
            printBarCode(BarcodeTypeEnum.EAN13, "9318011004391")
            sendSeparadorHorizontal()

            footer()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resets text style and alignment to 0 and the width to 1, so getLongitudLinea returns 48
     * again.
     */
    override fun cancelCurrentFormat() {
        iminPrintUtils.setTextStyle(0)
        iminPrintUtils.setAlignment(0)
        mCurrentWidth = 1
    }

    override fun cutPaper() {
        try {
            // Two line feeds are printed before the partial cut.
            lineFeed()
            lineFeed()
            iminPrintUtils.partialCut()
        } catch (e: Exception) {
            Log.e("NC", "cutPaper")
            e.printStackTrace()
        }
    }

    override fun lineFeed() {
        try {
            iminPrintUtils.printAndLineFeed()
        } catch (e: Exception) {
            Log.e("NC", "lineFeed")
            e.printStackTrace()
        }
    }

    override fun printBarCode(type: BarcodeTypeEnum, input: String) {
        // EAN8 uses mode 7, and every other type falls through to mode 12.
        var printMode = 12
        if (type == BarcodeTypeEnum.EAN8) {
            printMode = 7
        }
        try {
            // Height 168 and module width 3 are set again before each barcode.
            iminPrintUtils.setBarCodeHeight(168)
            iminPrintUtils.setBarCodeWidth(3)
            iminPrintUtils.printBarCode(printMode, input,1)

        } catch (e: Exception) {
            Log.e("NC", "printBarCode")
            e.printStackTrace()
        }
    }

    override fun printQr(qr: String, n: Int, errLevel: Int) {
        try {
            iminPrintUtils.setQrCodeSize(n)
            iminPrintUtils.setQrCodeErrorCorrectionLev(errLevel)
            iminPrintUtils.printQrCode(qr, 1)

        } catch (e: Exception) {
            Log.e("NC", "printQr")
            e.printStackTrace()
        }
    }

    override fun printBitmap(bitmap: Bitmap, widthN: Int, heightN: Int) {
        var widthN = widthN
        var heightN = heightN
        var bitmap = bitmap
        // If either size is 0, the width becomes 336 and the height keeps the aspect ratio,
        // rounded up to a multiple of 8. For example, a 500x333 bitmap gives 336*333/500 = 223,
        // and (223+7)/8*8 = 224.
        if (widthN == 0 || heightN == 0) {
            widthN = 336
            heightN = (widthN * bitmap.height / bitmap.width + 7) / 8 * 8
        }

        // The bitmap is resized only when its width differs; a bitmap already 336 wide keeps its
        // own height.
        if (bitmap.width != widthN) {
            bitmap = ConvertByte.resizeImage(bitmap, widthN, heightN)
        }
        // The bitmap is converted to grayscale before it is handed to the library.
        val grayBitmap = ConvertByte.toGrayscale(bitmap)
        try {
            iminPrintUtils.printSingleBitmap(grayBitmap,1)
        } catch (e: Exception) {
            Log.e("NC", "printBitmap")
            e.printStackTrace()
        }
    }

    /**
     * Sets size, left alignment (0) and style (1 for bold, 0 otherwise) before printing, so these
     * settings stay in effect for later library calls until changed.
     */
    override fun printLeft(textLeft: String, isBold: Boolean,height: Int, width: Int) {
        val textSize = getTextSize(height, width)
        iminPrintUtils.setTextSize(textSize)
        iminPrintUtils.setAlignment(0)
        if (isBold) {
            iminPrintUtils.setTextStyle(1)
        } else {
            iminPrintUtils.setTextStyle(0)
        }
        iminPrintUtils.printText(textLeft,1)
    }

    override fun printCenter(textCenter: String, isBold: Boolean,height: Int, width: Int) {
        val textSize =getTextSize(height, width)
        iminPrintUtils.setTextSize(textSize);
        iminPrintUtils.setAlignment(1);
        if(isBold){
            iminPrintUtils.setTextStyle(1);
        }else{
            iminPrintUtils.setTextStyle(0);
        }
        iminPrintUtils.printText(textCenter,1);

    }

    override fun printRight(textRight: String, isBold: Boolean,height: Int, width: Int) {
        val textSize = getTextSize(height, width)
        iminPrintUtils.setTextSize(textSize);
        iminPrintUtils.setAlignment(2);
        if(isBold){
            iminPrintUtils.setTextStyle(1);
        }else{
            iminPrintUtils.setTextStyle(0);
        }
        iminPrintUtils.printText(textRight,1);
    }

    /**
     * Two columns in a 6:4 width ratio, left and right aligned, both using the same size from
     * getTextSize. isBold is not read here.
     */
    override fun printLeftAndRight(textLeft: String, textRight: String, isBold: Boolean,height : Int, width : Int) {
        val textSize = getTextSize(height,width)
        val textSizes = intArrayOf(textSize,textSize)
        val textContents = arrayOf(textLeft,textRight)
        val weight=intArrayOf(6, 4);
        val align=intArrayOf(0, 2);
        iminPrintUtils.printColumnsText(textContents, weight, align, textSizes);
    }

    override fun printLeftAndCenter(textLeft: String, textCenter: String, isBold: Boolean,height : Int, width : Int) {
        val textSize = getTextSize(height,width)
        val textSizes = intArrayOf(textSize,textSize)
        val textContents = arrayOf(textLeft,textCenter)
        val weight=intArrayOf(6, 4);
        val align=intArrayOf(0, 1);
        iminPrintUtils.printColumnsText(textContents, weight, align, textSizes);

    }

    override fun printCenterAndRight(textCenter: String, textRight: String, isBold: Boolean,height : Int, width : Int) {
        val textSize = getTextSize(height,width)
        val textSizes = intArrayOf(textSize,textSize)
        val textContents = arrayOf(textCenter,textRight)
        val weight=intArrayOf(6, 4);
        val align=intArrayOf(1, 2);
        iminPrintUtils.printColumnsText(textContents, weight, align, textSizes);
    }

    /**
     * Three columns of equal weight, aligned left, centre and right.
     */
    override fun printThreeSide(textLeft: String, textCenter: String, textRight: String, isBold: Boolean,height : Int, width : Int) {
        val textSize = getTextSize(height,width)
        val textSizes = intArrayOf(textSize,textSize,textSize)
        val textContents = arrayOf(
            textLeft,
            textCenter,
            textRight
        )
        val weight=intArrayOf(6, 6,6);
        val align=intArrayOf(0, 1,2);
        iminPrintUtils.printColumnsText(textContents, weight, align, textSizes);

    }

    override fun end() {
        iminPrintUtils.unRegisterReceiver()
        iminPrintUtils.closePower()
    }

    override fun isQrPrintSupported(): Boolean {
        return true
    }

    /**
     * Only the height decides the size: height 2 with width 1 or 2 gives 40, and every other pair,
     * e.g. (1,2) or (3,1), gives 26.
     */
    private fun getTextSize(height: Int, width: Int): Int {
        if(height == 1 && width == 1){
            return 26
        }
        if(height == 1 && width == 2){
            return 26
        }
        if(height == 2 && width == 1){
            return 40
        }
        if(height == 2 && width == 2){
            return 40
        }
        return 26

    }

    companion object {
        private const val TAG = "PrinterIminD1"
    }
}
