/*
 * Queues receipt-printing commands on an Epson ePOS2 Printer object and builds fixed-width text
 * lines for it. Each formatting, text, barcode, image, drawer and cut method adds commands to
 * mPrinter and logs any failure instead of throwing. The text-layout helpers only return strings,
 * sized from getLongitudLinea(), which divides 48 columns by currentWidth. format sets
 * currentWidth and cancelCurrentFormat resets it to 1, so a line must be built after the format it
 * will be printed in. setFont must run before format, because format sends the chosen fontType.
 */
package com.bradetor.Printer_Service.printers.usb

import android.graphics.Bitmap
import android.util.Log
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.epson.epos2.printer.Printer
import com.bradetor.Printer_Service.util.Command
import com.bradetor.Printer_Service.util.ConvertByte
import java.io.UnsupportedEncodingException
import kotlin.math.min

class PrinterEpsonTmt20Usb(private val mPrinter: Printer) {
    private val TAG = PrinterEpsonTmt20Usb::class.simpleName
    /**
     * Set only by setFont; until then reading it in format throws, and the catch there logs the
     * error.
     */
    private lateinit var fontType: ByteArray
    /**
     * Queues the character-table command before every text; only UnsupportedEncodingException is
     * caught, so other exceptions reach the caller.
     */
    fun print(text: String) {
        var state = "addCommand"
        try {
            mPrinter.addCommand(Command.ESC_t_euro)
            state = "addText"
            mPrinter.addText(text)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            showError("$state: " + e.message)
        }
    }

    fun printLine(text: String) {
        print(text)
        lineFeed()
    }

    /**
     * Packs height and width into one size byte, height-1 in the low nibble and (width-1)*16 in
     * the high one; 0 is treated as 1. Example: format(2, 2) gives 1 + 16 = 17, hex "11", byte
     * 0x11.
     */
    fun format(altoX: Int, anchoY: Int) {
        // Resetting first leaves alignment left and width 1 before the new size is applied.
        cancelCurrentFormat()
        val alto = if (altoX == 0) 1 else altoX
        val ancho = if (anchoY == 0) 1 else anchoY
        val size = Integer.toHexString(alto - 1 + (ancho - 1) * 16)
        //Tener en cuenta que el maximo son 2 dígitos!
        val sizeBytes = byteArrayOf(size.toByte(16))
        var state = ""
        try {
            state = "addCommand"
            mPrinter.addCommand(ConvertByte.byteArraysToBytes(arrayOf(Command.GS_FormatSize, sizeBytes)))
            mPrinter.addCommand(fontType)
        } catch (e: Exception) {
            showError("$state: " + e.message)
        }
        // A width of 2 halves getLongitudLinea() to 24 until the next reset.
        currentWidth = ancho
    }

    /**
     * format has already reset alignment to left, so a null alignment prints left-aligned, as
     * NORMAL does.
     */
    fun format(alto: Int, ancho: Int, alineacion: TicketFormatToPrint.AlineacionEnum?) {
        format(alto, ancho)
        try {
            when (alineacion) {
                TicketFormatToPrint.AlineacionEnum.CENTER -> {
                    mPrinter.addTextAlign(Printer.ALIGN_CENTER)
                }
                TicketFormatToPrint.AlineacionEnum.LEFT -> {
                    mPrinter.addTextAlign(Printer.ALIGN_LEFT)
                }
                TicketFormatToPrint.AlineacionEnum.RIGHT -> {
                    mPrinter.addTextAlign(Printer.ALIGN_RIGHT)
                }
                TicketFormatToPrint.AlineacionEnum.NORMAL -> {
                    mPrinter.addTextAlign(Printer.ALIGN_LEFT)
                }
                null -> {}
            }
            // fontType is sent again after the alignment, having already been sent by format(alto,
            // ancho).
            mPrinter.addCommand(fontType)
        } catch (e: Exception) {
            showError("addTextAlign: " + e.message)
        }
        currentWidth = ancho
    }

    /**
     * Queues left alignment and the cancel-format command and sets currentWidth back to 1, so
     * later line lengths are 48 plus nothing from width.
     */
    fun cancelCurrentFormat() {
        var state = ""
        try {
            state = "addTextAlign"
            mPrinter.addTextAlign(Printer.ALIGN_LEFT)
        } catch (e: Exception) {
            showError("$state: " + e.message)
        }
        currentWidth = 1
        cancelFormat()
    }

    fun lineFeed() {
        var state = ""
        try {
            state = "addFeedLine"
            mPrinter.addFeedLine(1)
        } catch (e: Exception) {
            e.printStackTrace()
            showError("$state: " + e.message)
        }
    }

    /**
     * Only the addTextAlign step updates state, so errors from the other steps are logged with an
     * empty prefix.
     */
    fun test() {
        var state = ""
        try {
            format(1, 1, TicketFormatToPrint.AlineacionEnum.CENTER)
            printLine("IMPRESION DE TEST ")
            lineFeed()
            cancelCurrentFormat()
            setBold()
            printLine("TEXTO NEGRITA")
            setDoubleBold()
            printLine("TEXTO DOBLE NEGRITA")
            cancelFormat()
            state = "addTextAlign"
            mPrinter.addTextAlign(Printer.ALIGN_CENTER)
            format(1, 1, TicketFormatToPrint.AlineacionEnum.CENTER)
            printLine("TEXTO CENTRADO")
            cancelCurrentFormat()
            format(2, 1, TicketFormatToPrint.AlineacionEnum.LEFT)
            printLine("DOBLE ALTO")
            cancelCurrentFormat()
            format(1, 2, TicketFormatToPrint.AlineacionEnum.LEFT)
            printLine("DOBLE ANCHO")
            cancelCurrentFormat()
            format(2, 2, TicketFormatToPrint.AlineacionEnum.LEFT)
            printLine("DOBLE")
            cancelCurrentFormat()
            sendSeparadorHorizontal('-', true)
            lineFeed()
            printBarCode(TicketFormatToPrint.BarcodeTypeEnum.EAN13, "9318011004391")
            sendSeparadorHorizontal('-', true)
            footer()
        } catch (e: Exception) {
            e.printStackTrace()
            showError("$state: " + e.message)
        }
    }

    /**
     * Columns of a line at single width; getLongitudLinea() divides it by currentWidth.
     */
    private val lineLength = 48
    private var currentWidth = 1

    /**
     * Extra columns counted by printOpposite and getLengthForThreeSides; setFont sets it to 16 for
     * FONT_B and 0 for FONT_A.
     */
    private var offset = 0

    //region Private
    private fun footer() {
        // Feeds linesEndFeed (4) blank lines before the cut.
        for (_i in 0 until linesEndFeed) {
            lineFeed()
        }
        cutPaper()
    }

    private val linesEndFeed = 4

    //endregion
    //region Util
    fun printOpposite(text1: String, text2: String): String {
        cancelCurrentFormat()
        try {
            val length = getLongitudLinea() + offset - (text1.length + text2.length)
            // Texts longer than the line are joined with no gap and wrap when printed.
            return text1 + String(CharArray(maxOf(length, 0)))
                .replace("\u0000", " ") + text2
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun printOppositeForDoubleWidth(text1: String, text2: String): String {
        cancelCurrentFormat()
        try {
            // No offset is added and integer division truncates: texts of 5 and 4 characters give
            // (48 - 9) / 2 = 19 spaces.
            val length = (getLongitudLinea() - (text1.length + text2.length)) / 2
            return text1 + String(CharArray(maxOf(length, 0)))
                .replace("\u0000", " ") + text2
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun printOppositeForBold(text1: String, text2: String): String {
        cancelCurrentFormat()
        try {
            // Same gap as printOpposite without offset, so FONT_B spacing is not widened here.
            val length = getLongitudLinea() - (text1.length + text2.length)
            return text1 + String(CharArray(maxOf(length, 0)))
                .replace("\u0000", " ") + text2
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    //Divisor
    fun sendSeparadorHorizontal(caracter: Char, cancel_current_format: Boolean) {
        // Without the reset the separator uses the current width, so at width 2 it is 24
        // characters long; no line feed is added.
        if (cancel_current_format) {
            cancelCurrentFormat()
        }
        print(String(CharArray(getLongitudLinea()))
            .replace("\u0000", caracter.toString()))
    }

    private fun getLongitudLinea(): Int {
        return lineLength / currentWidth
    }

    /**
     * Formato
     */
    fun setBold() {
        var state = ""
        try {
            state = "addCommand"
            mPrinter.addCommand(Command.ESC_N_BOLD)
        } catch (e: Exception) {
            showError("$state: " + e.message)
        }
    }

    fun setDoubleBold() {
        var state = ""
        try {
            state = "addCommand"
            mPrinter.addCommand(Command.ESC_N_DOBLE_SIZE)
        } catch (e: Exception) {
            showError("$state: " + e.message)
        }
    }

    private fun cancelFormat() {
        var state = ""
        try {
            state = "addCommand"
            mPrinter.addCommand(Command.ESC_N_CANCEL_FORMAT)
        } catch (e: Exception) {
            showError("$state: " + e.message)
        }
    }

    /**
     * Barcode
     */
    fun printBarCode(type: TicketFormatToPrint.BarcodeTypeEnum, input: String) {
        // Any type other than EAN8 is printed as EAN13.
        val barcodeType =
            if (type == TicketFormatToPrint.BarcodeTypeEnum.EAN8) Printer.BARCODE_EAN8 else Printer.BARCODE_EAN13
        var state = ""
        try {
            state = "addTextAlign"
            // Alignment stays centred after the barcode until something resets it.
            mPrinter.addTextAlign(Printer.ALIGN_CENTER)
            state = "addBarcode"
            mPrinter.addBarcode(
                input,  // data
                barcodeType,  // type
                Printer.HRI_BELOW,  // position
                Printer.FONT_A,  // font
                3,  // width
                168 // height
            )
        } catch (e: Exception) {
            showError("$state: " + e.message)
        }
    }

    /**
     * Imagen
     */
    fun printBitmap(bitmap: Bitmap, width: Int, height: Int) {
        // Each step has its own try, and the first failure returns so later commands are not
        // queued.
        var state = ""
        try {
            cancelCurrentFormat()
        } catch (e: Exception) {
            showError("$state: " + e.message)
            return
        }
        try {
            state = "addTextAlign"
            mPrinter.addTextAlign(Printer.ALIGN_CENTER)
        } catch (e: Exception) {
            showError("$state: " + e.message)
            return
        }
        try {
            state = "addImage"
            mPrinter.addImage(
                bitmap,  // source
                0,  // x
                0,  // y
                width,  // width
                height,  // height
                Printer.PARAM_DEFAULT,  // color
                Printer.PARAM_DEFAULT,  // mode
                Printer.PARAM_DEFAULT,  // halftone
                Printer.PARAM_DEFAULT.toDouble(),  // brightness
                Printer.PARAM_DEFAULT // compress
            )
        } catch (e: Exception) {
            showError("$state: " + e.message)
            return
        }
        try {
            state = "addFeedLine"
            mPrinter.addFeedLine(1)
        } catch (e: Exception) {
            showError("$state: " + e.message)
            return
        }
        try {
            state = "addTextAlign"
            // Restores left alignment and width 1 for the text that follows the image.
            mPrinter.addTextAlign(Printer.ALIGN_LEFT)
            cancelCurrentFormat()
        } catch (e: Exception) {
            showError("$state: " + e.message)
        }
    }

    /**
     * Caja registradora
     */
    fun openCashDrawer() {
        // Blocks the calling thread for 500 ms before the drawer pulse is queued.
        delay()
        val state = "addPulse"
        try {
            mPrinter.addPulse(Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT)
        } catch (e: Exception) {
            showError("$state: " + e.message)
        }
    }

    /**
     * utils
     */
    private fun delay() {
        try {
            // An interrupt ends the wait early and is not re-raised.
            Thread.sleep(500)
        } catch (e: InterruptedException) {
        }
    }

    fun cutPaper() {
        var state = ""
        try {
            state = "addCut"
            mPrinter.addCut(Printer.CUT_FEED)
        } catch (e: Exception) {
            showError("$state: " + e.message)
        }
    }

    private fun showError(errorMsg: String) {
        Log.e(TAG, "error $errorMsg")
    }

    /**
     * Cuts the text to the line length without padding.
     */
    fun alignLeft(text: String): String {
        return text.substring(0, min(text.length, getLongitudLinea()))
    }

    fun alignCenter(text: String): String {
        val textTruncated = text.substring(0, min(text.length, getLongitudLinea()))
        // Example at width 1 with "HOLA": 24 - 2 = 22 leading spaces and 48 - 26 = 22 trailing, so
        // the result is always exactly one line long; an odd length of 5 gives 22 and 21.
        val textCenterPosition = getLongitudLinea() / 2 - textTruncated.length / 2
        return (getPadding(textCenterPosition) + textTruncated
                + getPadding(getLongitudLinea() - (textCenterPosition + textTruncated.length)))
    }

    fun alignRight(text: String): String {
        val textTruncated = text.substring(0, min(text.length, getLongitudLinea()))
        // Pads on the left so the text ends at the last column; at width 1 "ABC" gets 45 spaces.
        return (getPadding(getLongitudLinea() - textTruncated.length) + textTruncated)
    }

    fun alignTextLeftCenter(textLeft: String, textCenter: String?): String {
        val textTruncatedLeft = textLeft.substring(
            0, min(textLeft.length, getLongitudLinea() / 3)
        )
        val center = textCenter ?: ""
        // The centred text leaves room for the left text on both sides, so the left text takes
        // the place of leading spaces and the line stays one line long.
        val textTruncatedCenter = center.substring(
            0, min(center.length, getLongitudLinea() - 2 * textTruncatedLeft.length)
        )
        // Example at width 1: left "A1" and centre "TITLE" give alignCenter 22 + 5 + 21
        // characters, minus 2 leading ones, so the result is "A1", 20 spaces, TITLE, 21 spaces.
        return textTruncatedLeft + alignCenter(textTruncatedCenter).substring(textTruncatedLeft.length)
    }

    fun alignTextCenterRight(textCenter: String, textRight: String): String {
        val textTruncatedCenter = textCenter.substring(
            0, min(textCenter.length, getLongitudLinea() / 4)
        )
        val textTruncatedRight = textRight.substring(
            0, min(textRight.length, getLongitudLinea() / 4)
        )
        // Computed at the current width before printOpposite resets it: 24 at width 1, 12 at width
        // 2, while printOpposite then pads to 48 plus offset.
        val positionCenter = getLongitudLinea() - getLongitudLinea() / 2
        // printOpposite resets the format and width as a side effect. The center text starts at
        // positionCenter and the right text ends the line.
        return printOpposite(
            String(CharArray(positionCenter)).replace("\u0000", " ") + textTruncatedCenter,
            textTruncatedRight
        )
    }

    fun alignThreeSides(textLeft: String, textCenter: String, textRight: String): String {
        // Each part is cut to a third of the line, 16 characters at single width, before the right
        // part is padded to what the left and center parts leave.
        val textTruncatedLeft = textLeft.substring(
            0, min(textLeft.length, getLongitudLinea() / 3)
        )
        val textTruncatedCenter = textCenter.substring(
            0, min(textCenter.length, getLongitudLinea() / 3)
        )
        val textTruncatedRight = textRight.substring(
            0, min(textRight.length, getLongitudLinea() / 3)
        )
        // alignRight pads the right text to the full line and the characters used by the left and
        // centre parts are dropped. Example: 5, 4 and 3 characters give 45 spaces plus right,
        // minus 9, so the line stays 48 long.
        return textTruncatedLeft + textTruncatedCenter +
                alignRight(textTruncatedRight).substring(textTruncatedLeft.length + textTruncatedCenter.length)
    }

    private fun getPadding(longPadding: Int): String {
        return getPadding(longPadding, " ")
    }

    private fun getPadding(longPadding: Int, _char: String?): String {
        // A length of 0 gives an empty string; a negative length makes CharArray throw, and a null
        // _char throws at the !!.
        return String(CharArray(longPadding)).replace("\u0000", _char!!)
    }

    fun getTwoValuesInOneLine(text1: String, text2: String): String {
        // Always 25 characters: a space, text1 fitted to 14, a space, text2 fitted to 9, whatever
        // the current width.
        return " " + getTextWithWhiteSpaces(text1, 14, "") + " " + getTextWithWhiteSpaces(text2, 9, "")
    }

    fun getTextWithWhiteSpaces(
        text: String,
        maxSize: Int,
        textToAddAtStart: String
    ): String {
        // Cuts or right-pads text to exactly maxSize after the prefix; "ABC" with maxSize 5
        // becomes "ABC" plus two spaces.
        if (text.length > maxSize) {
            return textToAddAtStart + text.substring(0, maxSize)
        } else if (text.length == maxSize) {
            return textToAddAtStart + text
        } else {
            return textToAddAtStart + text + String(CharArray(maxSize - text.length))
                .replace("\u0000", " ")
        }
    }

    fun getLengthForThreeSides(textLength: Int): Int {
        // Unlike printOpposite this uses the current width, so at width 2 with FONT_A it returns
        // 24 minus textLength.
        return getLongitudLinea() + offset - textLength
    }

    //endregion

    fun setFont(fontType: String) {
        // Only "FONT_A" and "FONT_B" are recognised; any other string leaves offset and fontType
        // unchanged.
        if (fontType == "FONT_A") {
            this.offset = 0
            this.fontType = Command.FONT_A
        } else if (fontType == "FONT_B") {
            this.offset = 16
            this.fontType = Command.FONT_B
        }
    }
}
