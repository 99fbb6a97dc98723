/*
 * Drives a Star printer over USB through the StarIO10 SDK for the shared ticket-printing base
 * class. Construction starts a USB discovery whose callback stores a StarPrinter built from the
 * found printer's identifier. Text lines are drawn into bitmaps with a monospace typeface, and
 * those bitmaps, along with barcode images, QR codes, feeds and cuts, are only queued on one
 * PrinterBuilder. Nothing reaches the device until end(), which wraps the queued commands in a
 * document and then opens, prints and closes the printer on a background coroutine. Alignment,
 * typeface and character width are shared state that format and cancelCurrentFormat set and that
 * the line methods read.
 */
package com.bradetor.Printer_Service.printers.usb

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log

import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.bradetor.Printer_Service.printers.Printers
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeLevel
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter

import java.io.UnsupportedEncodingException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * printerModel and pathPrinter are nullable but forced with !!, so passing null throws
 * NullPointerException before the superclass constructor runs.
 */
class PrinterStarUsb(private val context: Context,printerModel: String?, pathPrinter: String?):Printers(context,printerModel!!,pathPrinter!!) {
fun getContext(): Context {
    return context
}
    /**
     * Characters per line at normal width; getLongitudLinea divides it by the current width.
     */
    private val longitudLinea = 48

    /**
     * Width multiplier; format and cancelCurrentFormat reset it to 1, and a value of 0 would make
     * getLongitudLinea throw ArithmeticException.
     */
    private var mCurrentWidth: Int = 1
    /**
     * Set only by the discovery callback; until a printer is found, end fails when it reads this
     * property and logs the error.
     */
    private lateinit var printer: StarPrinter
    private var _linesEndFeed: Int = 5
    /**
     * Used by print when cutting a line; offset / 2 is -1 under integer division.
     */
    private var offset: Int = -3
    private var offsetDoubleWidth: Int = 16
    private var spacerProduct: Int = 2

    companion object {
        const val MONOSPACE = "font/monospace.ttf"
        const val MONOSPACE_BOLD = "font/monospace_bold.ttf"
    }
    private var spacerAdditional: Int= 4
    private var ticketLength: Int= 48

    /**
     * Collects the queued commands that end() later wraps in a document and sends.
     */
    private val printerBuilder = PrinterBuilder()
    private var typeface = Typeface.createFromAsset(context.assets, MONOSPACE)
    private var alignment = Alignment.Left
    private var _manager: StarDeviceDiscoveryManager? = null

    override fun getMCurrentWidth(): Int {
        return mCurrentWidth
    }

    override fun setMCurrentWidth(mCurrentWidth: Int) {
        this.mCurrentWidth = mCurrentWidth
    }

    override fun get_linesEndFeed(): Int {
        return _linesEndFeed
    }

    fun set_linesEndFeed(i: Int) {
        _linesEndFeed = i
    }

    override fun initialize(): Boolean {
        return openusb()
    }

    override fun getLongitudLinea(): Int {
        // With width 1 this gives 48 characters, with width 2 it gives 24.
        return longitudLinea / getMCurrentWidth()
    }

    override fun getLength(): Int {
        return ticketLength
    }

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

    // Looks for USB printers; the one found is used for printing
    init {
        try{
            // Property initializers above run before this block, so _manager is still null here
            // and this call does nothing.
            _manager?.stopDiscovery()

            _manager = StarDeviceDiscoveryManagerFactory.create(
                mutableListOf(InterfaceType.Usb),
                context
            )

            // Discovery stops after 10000 milliseconds.
            _manager?.discoveryTime = 10000

            _manager?.callback = object : StarDeviceDiscoveryManager.Callback {
                override fun onPrinterFound(printer: StarPrinter) {
                    Log.d("Discovery", "Found printer: ${printer.connectionSettings.identifier}.")
                    val starConnectionSettings = StarConnectionSettings(InterfaceType.Usb, printer.connectionSettings.identifier, false)
                    // Each printer found replaces the previous one, so with several USB printers
                    // the last one reported is used.
                    this@PrinterStarUsb.printer = StarPrinter(starConnectionSettings, context)
                }

                override fun onDiscoveryFinished() {
                    Log.d("Discovery", "Discovery finished.")
                }
            }

            _manager?.startDiscovery()
        }
        catch (e: Exception) {
            Log.d("Discovery", "Error: ${e}")
        }
    }

    override fun print(linea:String) {
        try {
            var clearedLine = clearChars(linea)
            val additionalLines = mutableListOf<String>()

            if (checkIfNeedSpacers(clearedLine)) {
                additionalLines.addAll(addSpacers(clearedLine))
                // For example, at width 1 the line is cut to 48 + (-3 / 2) = 47 characters, after
                // addSpacers has received the uncut line.
                clearedLine = clearedLine.substring(0, getLongitudLinea() + offset / 2)
            }

            // Empty text measures 0 pixels wide, and createBitmap rejects a zero width, so an
            // empty line is dropped here.
            val bitmap = generateBitmapFromText(clearedLine)
            // Each image is printed at a width of 606 whatever the bitmap's own pixel width; an
            // exception on the main line also skips its additional lines.
            printerBuilder.actionPrintImage(ImageParameter(bitmap, 606))

            for (additionalLine in additionalLines) {
                val additionalBitmap = generateBitmapFromText(additionalLine)
                printerBuilder.actionPrintImage(ImageParameter(additionalBitmap, 606))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun printLine(linea:String) {
        val alignedLine = when (alignment) {
            Alignment.Left -> alignLeft(linea)
            Alignment.Center -> alignCenter(linea)
            Alignment.Right -> alignRight(linea)
        }

        // The padded line goes through print, so it is rendered as a bitmap, and then one feed is
        // queued.
        print(alignedLine)
        lineFeed()
    }

    override fun printLineWithOutLineFeed(linea:String) {
        print(linea)
    }

    override fun lineFeed() {
        try {
            printerBuilder.actionFeedLine(1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setBold() {

    }

    override fun setDoubleBold() {

    }

    /**
     * Restores the state that printLine and generateBitmapFromText read: left alignment, the
     * regular monospace asset and width 1.
     */
    override fun cancelCurrentFormat() {
        alignment = Alignment.Left
        typeface = Typeface.createFromAsset(context.assets, MONOSPACE)
        setMCurrentWidth(1)
    }

    override fun printBarCode(type: TicketFormatToPrint.BarcodeTypeEnum,input: String) {
        // Every type other than EAN8 is encoded as EAN-13; when encoding fails the helper returns
        // null and nothing is queued.
        val barcodeBitmap = generateBarcodeBitmap(input, 300, 100, if (type == TicketFormatToPrint.BarcodeTypeEnum.EAN8) BarcodeFormat.EAN_8 else BarcodeFormat.EAN_13)
        if (barcodeBitmap != null) {
            printerBuilder.actionPrintImage(ImageParameter(barcodeBitmap, 606))
        }
    }

    override fun printQR(qr: String) {
        // Sent as a native QR command rather than a bitmap, with error correction level L and cell
        // size 8.
        printerBuilder.actionPrintQRCode(
            QRCodeParameter(qr)
                .setLevel(QRCodeLevel.L)
                .setCellSize(8)
        )
    }

    override fun printBitmap(bitmap: Bitmap,widthN: Int, heightN: Int) {
        printerBuilder.actionPrintImage(ImageParameter(bitmap, 606))
    }

    override fun format(alto: Int,ancho: Int,alineacion: TicketFormatToPrint.AlineacionEnum) {
        // NORMAL maps to left alignment, as LEFT does.
        when (alineacion) {
            TicketFormatToPrint.AlineacionEnum.CENTER -> alignment = Alignment.Center
            TicketFormatToPrint.AlineacionEnum.LEFT -> alignment = Alignment.Left
            TicketFormatToPrint.AlineacionEnum.RIGHT -> alignment = Alignment.Right
            TicketFormatToPrint.AlineacionEnum.NORMAL -> alignment = Alignment.Left
        }
        setMCurrentWidth(1)
    }

    override fun alignLeft(text: String): String {
        // For example, with 48 columns "abc" becomes "abc" followed by 45 spaces, and a
        // 60-character text keeps only its first 48.
        val clearedText = text.substring(0, minOf(text.length, getLongitudLinea()))
        return clearedText.padEnd(getLongitudLinea(), ' ')
    }

    override fun printOppositeForThreeSide(text1: String, text2: String): String {
        // Format is reset first, so the gap is counted against the normal 48-column width.
        cancelCurrentFormat()
        var result = ""
        try {
            val textsLength = text1.length + text2.length
            // For example, 10 + 20 characters give 48 + 4 - 30 = 22 spaces. Longer texts are
            // joined with no gap and wrap when printed.
            val dif = getLongitudLinea() + 4 - textsLength
            result = text1 + " ".repeat(maxOf(dif, 0)) + text2
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    override fun printOppositeForBold(text1: String, text2: String): String {
        // Delegates to the superclass layout unchanged.
        return super.printOpposite(text1, text2)
    }

    override fun printOppositeForDoubleWidth(text1: String, text2: String): String {
        return super.printOpposite(text1, text2)
    }

    override fun cutPaper() {
        printerBuilder.actionCut(CutType.Full)
    }

    @Synchronized
    override fun end() {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            try {
                val builder = StarXpandCommandBuilder()
                // The document takes every command queued on printerBuilder so far.
                builder.addDocument(DocumentBuilder().addPrinter(printerBuilder))

                // If no printer was discovered, reading the lateinit property throws, and the
                // catch logs the exception.
                printer.openAsync().await()

                printer.printAsync(builder.getCommands()).await()
            } catch (e: Exception) {
                Log.d("Printing", "Error: $e")
            } finally {
                // Close runs even when open or print failed, once discovery has found a printer.
                if (this@PrinterStarUsb::printer.isInitialized) printer.closeAsync().await()
            }
        }
    }

    private fun generateBitmapFromText(text: String): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 48f
            typeface = this@PrinterStarUsb.typeface
        }

        // ascent is negative, so negating it gives the baseline's distance from the top; the
        // height adds the descent below it, with both truncated to whole pixels.
        val baseline = -paint.ascent().toInt()
        val width = paint.measureText(text).toInt()
        val height = baseline + paint.descent().toInt()

        // The new bitmap starts transparent, and only the glyphs are drawn in black.
        val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        canvas.drawText(text, 0f, baseline.toFloat(), paint)

        return image
    }

    private fun generateBarcodeBitmap(data: String, width: Int, height: Int, barcodeFormat: BarcodeFormat): Bitmap? {
        val multiFormatWriter = MultiFormatWriter()
        return try {
            val bitMatrix = multiFormatWriter.encode(data, barcodeFormat, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Copies the matrix pixel by pixel: set bits become black and the rest white.
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        } catch (e: Exception) {
            // WriterException, or IllegalArgumentException for content the format rejects.
            e.printStackTrace()
            null
        }
    }
}
