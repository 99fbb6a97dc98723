/*
 * Sends text to a USB printer as raw bytes through the Printers base class, whose openusb and
 * sendCommand carry the connection and the output. print() truncates the line when spacers are
 * needed, encodes it in GBK and sends the ESC_t_euro command before it, then does the same for
 * each spacer line from addSpacers. printLine follows print with a line feed, and
 * printLineWithOutLineFeed does not. The font choice sets the offset used in that truncation.
 */
package com.bradetor.Printer_Service.printers.usb

import android.content.Context

import com.bradetor.Printer_Service.printers.Printers
import com.bradetor.Printer_Service.util.Command

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class PrinterSam4sUsb(context: Context, printerModel: String, pathPrinter:String) : Printers(context, printerModel, pathPrinter) {
	/**
	 * 42 characters at normal width; getLongitudLinea gives 42 at width 1 and 21 at width 2.
	 */
	private val mLongitudLinea = 42
	
	private var mCurrentWidth: Int = 1
	override fun getMCurrentWidth() = mCurrentWidth
	override fun setMCurrentWidth(mCurrentWidth: Int) { this.mCurrentWidth = mCurrentWidth }
	
	private val _linesEndFeed = 5
	override fun get_linesEndFeed(): Int {
		return _linesEndFeed
	}

	/**
	 * Whether the printer counts as ready comes only from openusb().
	 */
	override fun initialize(): Boolean {
		return openusb()
	}
	override fun print(line: String) {
		try {
			var l = line
			l = clearChars(l)

			val arrayEspaciadores = mutableListOf<String>()

			// The cut keeps the line length plus half the offset: 42 + 7 = 49 characters with
			// FONT_B, 42 with FONT_A.
			if (checkIfNeedSpacers(l)) {
				arrayEspaciadores.addAll(addSpacers(l))
				l = l.substring(0, getLongitudLinea() + offset/2)
			}

			// ESC_t_euro is sent before every encoded chunk, the main line and each spacer alike.
			val buf = l.toByteArray(Charset.forName("GBK"))
			sendCommand(Command.ESC_t_euro)
			sendCommand(buf)

			for (es in arrayEspaciadores) {
				val bu = es.toByteArray(Charset.forName("GBK"))
				sendCommand(Command.ESC_t_euro)
				sendCommand(bu)
			}

		} catch (e: UnsupportedEncodingException) {
			e.printStackTrace()
		}
	}


	override fun printLine(text: String) {
		print(text)
		lineFeed()
	}

	override fun printLineWithOutLineFeed(linea: String) {
		print(linea)
	}

	override fun getLongitudLinea(): Int {
		return mLongitudLinea/ getMCurrentWidth()
	}
	
	private var offset = 14
	override fun getOffset(): Int {
		return offset
	}
	
	private var ticketLength = 56
	override fun getLength(): Int {
		return ticketLength
	}
	
	private var offsetDoubleWidth = 3
	override fun getOffsetDoubleWidth(): Int {
		return offsetDoubleWidth
	}

	private var spacerProduct = 2
	override fun getSpacerProduct(): Int {
		return spacerProduct
	}
	
	private var spacerAdditional = 5
	override fun getSpacerAdditional(): Int {
		return spacerAdditional
	}
	
	/**
	 * FONT_A sets offsets 0 and 17, FONT_B sets 14 and 3, and other names leave both unchanged;
	 * the boolean flag is not read.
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
	/**
	 * Waits 10 ms before handing over to the base-class cut.
	 */
	override fun cutPaper() {
		try {
			Thread.sleep(10)
		} catch (e: InterruptedException) {
		}
		super.cutPaper()
	}
	companion object {
		private const val TAG = "PrinterSam4sUsb"
	}
}
