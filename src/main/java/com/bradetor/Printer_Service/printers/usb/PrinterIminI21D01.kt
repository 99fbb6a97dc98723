/*
 * Drives a USB receipt printer through the IminPrintUtils library, mapping the generic Printers
 * operations onto library calls. The device is reset when the object is built. initialize() then
 * opens it in USB mode and records its status, and end() releases it. Text goes through print(),
 * which may truncate a line and follow it with spacer lines from addSpacers, or through the
 * aligned and column methods, which set size, alignment and style on the shared library object
 * before printing. The width multiplier and the font-dependent offsets from setOffsetForFontType
 * decide where print() truncates text.
 */
package com.bradetor.Printer_Service.printers.usb

import android.content.Context
import android.graphics.Bitmap

import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.galvedex.printerlib.IminPrintUtils
import com.bradetor.Printer_Service.printers.Printers
import com.bradetor.Printer_Service.util.ConvertByte
import com.bradetor.Printer_Service.util.ErrorReason

import java.io.UnsupportedEncodingException

class PrinterIminI21D01(val context: Context, printerModel: String, pathPrinter: String) : Printers(context, printerModel, pathPrinter) {
	/**
	 * Base characters per line at normal width; getLongitudLinea divides it by the current width
	 * multiplier.
	 */
	private val mLongitudLinea = 28
	
	/**
	 * Width multiplier, 1 for normal width; cancelCurrentFormat puts it back to 1.
	 */
	private var mCurrentWidth: Int = 1
	override fun getMCurrentWidth() = mCurrentWidth
	override fun setMCurrentWidth(mCurrentWidth: Int) { this.mCurrentWidth = mCurrentWidth }
	
	private val _linesEndFeed = 5
	override fun get_linesEndFeed(): Int {
		return _linesEndFeed
	}

	/**
	 * Font-dependent values that only setOffsetForFontType rewrites; the defaults equal the FONT_B
	 * branch.
	 */
	private var offset = 14
	private var offsetDoubleWidth = 3
	private var spacerProduct = 2
	private var spacerAdditional = 5
	private var ticketLength = 28

	/**
	 * One library handle shared by every method, so size, alignment and style set by one call stay
	 * in effect for the next print.
	 */
	private val iminPrintUtils: IminPrintUtils = IminPrintUtils.getInstance(context)

	/**
	 * Resets the device as soon as the object is constructed, before initialize() runs.
	 */
	init {
		iminPrintUtils.resetDevice()
	}
	
	/**
	 * Opens in USB mode and sets text width 376. The connection flag is true only when the USB
	 * status query returns 0, but the callback is told the printer is ready and true is returned
	 * either way.
	 */
	override fun initialize(): Boolean {
		iminPrintUtils.initPrinter(IminPrintUtils.PrintConnectType.USB)
		iminPrintUtils.setTextWidth(376)
		ErrorReason.setConnectedPrinterUsb(iminPrintUtils.getPrinterStatus(IminPrintUtils.PrintConnectType.USB) == 0)
		printerCallback?.onPrinterReady()
		return true
	}

	override fun print(line: String) {
		try {
			var l = line
			l = clearChars(l)

			val arrayEspaciadores = mutableListOf<String>()

			// When spacers are needed, the extra lines are collected first and the line is cut to
			// the line length plus half the offset: at width 1 with FONT_B that is 28 + 14/2 = 35
			// characters, with FONT_A it is 28 + 0 = 28.
			if (checkIfNeedSpacers(l)) {
				arrayEspaciadores.addAll(addSpacers(l))
				l = l.substring(0, getLongitudLinea() + offset/2)
			}

			// The main line prints before the collected spacer lines, which then follow in list
			// order.
			iminPrintUtils.printText(l, 1)

			for (es in arrayEspaciadores) {
				iminPrintUtils.printText(es, 1)
			}
			
		} catch (e: UnsupportedEncodingException) {
			e.printStackTrace()
		}
	}


	/**
	 * This method and the other empty overrides below, including format(), do nothing on this
	 * device; text must go through print or the aligned methods.
	 */
	override fun printLine(text: String) {

	}

	override fun printLineWithOutLineFeed(linea: String) {
	}

	override fun setBold() {
	}

	override fun setDoubleBold() {
	}

	/**
	 * Integer division: 28 at width 1, 14 at width 2.
	 */
	override fun getLongitudLinea(): Int {
		return mLongitudLinea/ getMCurrentWidth()
	}
	
	override fun getOffset(): Int {
		return offset
	}
	
	override fun getLength(): Int {
		return ticketLength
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
	
	/**
	 * FONT_A sets offset 0 and double-width offset 17, and FONT_B restores 14 and 3. Any other
	 * name keeps the current values but is still passed to setFont. The boolean flag is not read.
	 */
	override fun setOffsetForFontType(fontType: String, isSam4s: Boolean) {
		if (fontType == "FONT_A"){
			offset = 0
			offsetDoubleWidth = 17
		} else if (fontType == "FONT_B"){
			offset = 14
			offsetDoubleWidth = 3
		}
		setFont(fontType)
	}
	override fun delay(millis: Long) {
		try {
			Thread.sleep(millis)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
	/**
	 * Returns to style 0, alignment 0 (left, as printLeft uses) and width 1, so later lines get
	 * the full 28-character length.
	 */
	override fun cancelCurrentFormat() {
		iminPrintUtils.setTextStyle(0)
		iminPrintUtils.setAlignment(0)
		setMCurrentWidth(1)
	}
	/**
	 * Waits 10 ms, then feeds six lines before the partial cut.
	 */
	override fun cutPaper() {
		try {
			Thread.sleep(10)
		} catch (e: InterruptedException) {
		}
		iminPrintUtils.printAndLineFeed()
		iminPrintUtils.printAndLineFeed()
		iminPrintUtils.printAndLineFeed()
		iminPrintUtils.printAndLineFeed()
		iminPrintUtils.printAndLineFeed()
		iminPrintUtils.printAndLineFeed()
		iminPrintUtils.partialCut()
	}
	override fun lineFeed() {
        try {
            iminPrintUtils.printAndLineFeed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
	}
	override fun printBarCode(type: TicketFormatToPrint.BarcodeTypeEnum, input: String) {
        // EAN8 maps to library type 7; every other enum value maps to 12.
        val tipoBarCode = if (TicketFormatToPrint.BarcodeTypeEnum.EAN8 == type) 7 else 12
        try {
            // Fixed height 168 and module width 3 are set before every barcode, replacing any
            // earlier barcode settings.
            val alturaBarCode : Int= 168
            val anchoBarCode : Int = 3
            iminPrintUtils.setBarCodeHeight(alturaBarCode)
            iminPrintUtils.setBarCodeWidth(anchoBarCode)
            iminPrintUtils.printBarCode(tipoBarCode, input, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
	}
	/**
	 * n and errLevel go to the library unchanged.
	 */
	override fun printQr(qr: String, n: Int, errLevel: Int) {
        try {
            iminPrintUtils.setQrCodeSize(n)
            iminPrintUtils.setQrCodeErrorCorrectionLev(errLevel)
            iminPrintUtils.printQrCode(qr, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
	}
	override fun format(alto: Int, ancho: Int, alineacion: TicketFormatToPrint.AlineacionEnum) {
	}

    override fun printBitmap(bitmap: Bitmap, widthN: Int, heightN: Int) {
        var image = bitmap
        var newHeightCalculate = heightN
        var newWidthCalculate = widthN
        // The given sizes are used only when both are nonzero. Worked example: a 500x300 image
        // gives 336*300/500 = 201, then (201+7)/8*8 = 208.
        if (newWidthCalculate == 0 || newHeightCalculate == 0) {
            //Si no recibe el ancho y/o el alto se usa un ancho fijo de 336
            newWidthCalculate = 336
            //Al resultado del calculo se le suma 7 y se divide entre 8, de esta forma se obtiene el valor mas cercano que sea divisible entre 8
            newHeightCalculate = ((newWidthCalculate * image.height / image.width + 7) / 8) * 8 //Regla de 3 para calcular el alto relativo al ancho
        }

        // The resize is skipped when the width already matches, even if the requested height
        // differs.
        if(image.width != newWidthCalculate)
            image = ConvertByte.resizeImage(image, newWidthCalculate, newHeightCalculate)

        // Every image is converted to grayscale before printing.
        image = ConvertByte.toGrayscale(image)

        try {
            iminPrintUtils.printSingleBitmap(image, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

	/**
	 * The three aligned methods follow one pattern: text size, alignment code (0 left, 1 center, 2
	 * right), style 1 for bold or 0 otherwise, then print. These settings stay on the library
	 * object afterwards.
	 */
	override fun printLeft(textLeft: String, isBold: Boolean, height: Int, width: Int) {
		val textSize = getTextSize(height, width)
		iminPrintUtils.setTextSize(textSize)
		iminPrintUtils.setAlignment(0)
		if (isBold)
			iminPrintUtils.setTextStyle(1)
			else
			iminPrintUtils.setTextStyle(0)
		iminPrintUtils.printText(textLeft, 1)

	}

	override fun printCenter(textCenter: String, isBold: Boolean, height: Int, width: Int) {
		val textSize = getTextSize(height, width)
		iminPrintUtils.setTextSize(textSize)
		iminPrintUtils.setAlignment(1)
		if (isBold)
			iminPrintUtils.setTextStyle(1)
		else
			iminPrintUtils.setTextStyle(0)
		iminPrintUtils.printText(textCenter, 1)

	}

	override fun printRight(textRight: String, isBold: Boolean, height: Int, width: Int) {
		val textSize = getTextSize(height, width)
		iminPrintUtils.setTextSize(textSize)
		iminPrintUtils.setAlignment(2)
		if(isBold)
			iminPrintUtils.setTextStyle(1)
		else
			iminPrintUtils.setTextStyle(0)
		iminPrintUtils.printText(textRight, 1)

	}

	/**
	 * Two columns with width weights 6 and 4, left and right aligned; the column call receives
	 * only the texts, widths, alignments and sizes.
	 */
	override fun printLeftAndRight(textLeft: String, textRight: String, isBold: Boolean, height: Int, width: Int) {
		val textSize = getTextSize(height, width)
		val textSizes = intArrayOf(textSize, textSize)
		val printText = arrayOf(textLeft, textRight)
		val colsTextWidth = intArrayOf(6,4)
		val colsAlign = intArrayOf(0,2)
		iminPrintUtils.printColumnsText(printText, colsTextWidth, colsAlign, textSizes)
	}

	override fun printLeftAndCenter(textLeft: String, textCenter: String, isBold: Boolean, height: Int, width: Int) {
		val textSize = getTextSize(height, width)
		val textSizes = intArrayOf(textSize, textSize)
		val printText = arrayOf(textLeft, textCenter)
		val colsTextWidth = intArrayOf(6,4)
		val colsAlign = intArrayOf(0,1)
		iminPrintUtils.printColumnsText(printText, colsTextWidth, colsAlign, textSizes)
	}

	override fun printCenterAndRight(textCenter: String, textRight: String, isBold: Boolean, height: Int, width: Int) {
		val textSize = getTextSize(height, width)
		val textSizes = intArrayOf(textSize, textSize)
		val printText = arrayOf(textCenter, textRight)
		val colsTextWidth = intArrayOf(6,4)
		val colsAlign = intArrayOf(1,2)
		iminPrintUtils.printColumnsText(printText, colsTextWidth, colsAlign, textSizes)
	}

	/**
	 * Three equal columns of width 6, aligned left, center and right.
	 */
	override fun printThreeSide(textLeft: String, textCenter: String, textRight: String, isBold: Boolean, height: Int, width: Int) {
		val textSize = getTextSize(height, width)
		val textSizes = intArrayOf(textSize, textSize, textSize)
		val printText = arrayOf(textLeft, textCenter, textRight)
		val colsTextWidth = intArrayOf(6,6,6)
		val colsAlign = intArrayOf(0,1,2)
		iminPrintUtils.printColumnsText(printText, colsTextWidth, colsAlign, textSizes)
	}

	/**
	 * Unregisters the receiver and powers the printer off, then resets the device through a fresh
	 * getInstance(context) call.
	 */
	override fun end() {
		iminPrintUtils.unRegisterReceiver()
		iminPrintUtils.closePower()
		IminPrintUtils.getInstance(context).resetDevice()
	}

	/**
	 * Only the height chooses the size: height 2 gives 40 and anything else gives 26, whatever the
	 * width.
	 */
	private fun getTextSize(heightSize: Int, widthSize: Int):Int{
		return when{
			heightSize == 1 && widthSize == 1 -> 26
			heightSize == 1 && widthSize == 2 -> 26
			heightSize == 2 && widthSize == 1 -> 40
			heightSize == 2 && widthSize == 2 -> 40
			else -> 26
		}
	}

	override fun isQrPrintSupported(): Boolean {
		return true
	}

	companion object {
		private const val TAG = "PrinterIminI21D01"
	}
}
