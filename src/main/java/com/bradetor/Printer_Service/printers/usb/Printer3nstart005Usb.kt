/*
 * Drives a USB receipt printer through the shared Printers base, which reads its layout numbers
 * back through the overridden getters. print cleans the text, splits off spacer lines when
 * checkIfNeedSpacers reports a need, and sends each piece GBK-encoded, preceded by ESC_t_euro.
 * setOffsetForFontType sets offset, spacer and double-width values as a group before calling
 * setFont, so font choice and layout numbers stay paired.
 */
package com.bradetor.Printer_Service.printers.usb

import android.content.Context

import com.bradetor.Printer_Service.printers.Printers
import com.bradetor.Printer_Service.util.Command

import java.io.UnsupportedEncodingException

/**
 * Any null constructor argument throws here, through the non-null assertions.
 */
class Printer3nstart005Usb(context: Context?, printerModel: String?, pathPrinter: String?) : Printers(context!!, printerModel!!, pathPrinter!!) {
    companion object {
        private const val TAG = "Printer3nstart005Usb"
    }

    private var offset = 0
    private var mLongitudLinea = 48
    private var offsetDoubleWidth = 16
    private var mCurrentWidth: Int = 1
    override fun getMCurrentWidth() = mCurrentWidth
    override fun setMCurrentWidth(mCurrentWidth: Int) { this.mCurrentWidth = mCurrentWidth }
    private var _linesEndFeed = 5
    override fun get_linesEndFeed(): Int {
        return _linesEndFeed
    }
    private var spacerProduct = 2
    private var spacerAdditional = 4
    private var ticketLength = 64

    override fun initialize(): Boolean {
        return openusb()
    }

    override fun print(line: String) {
        try {
            var auxline = clearChars(line)
            val spacers: MutableList<String> = ArrayList()
            if (checkIfNeedSpacers(auxline)) {
                spacers.addAll(addSpacers(auxline))
                // Integer division drops the odd half: with FONT_B offset 13 at width 1 the first
                // chunk keeps 48 + 13/2 = 54 characters.
                auxline = auxline.substring(0, getLongitudLinea() + getOffset() / 2)
            }
            val output_data = auxline.toByteArray(charset("GBK"))
            sendCommand(Command.ESC_t_euro)
            sendCommand(output_data)
            // Spacer lines follow the first chunk, each with its own command prefix.
            for (aux_line in spacers) {
                val output_data2 = aux_line.toByteArray(charset("GBK"))
                sendCommand(Command.ESC_t_euro)
                sendCommand(output_data2)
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
        // Width 1 gives 48 columns and width 2 gives 24; a width of zero would divide by zero.
        return mLongitudLinea / mCurrentWidth
    }
    override fun getLength():Int{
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

    override fun setOffsetForFontType(fontType: String, isSam4s: Boolean) {
        // Unknown font names leave every field unchanged yet still go to setFont.
        when (fontType) {
            "FONT_A" -> {
                spacerProduct = 2
                spacerAdditional = 5
                offset = 0
                offsetDoubleWidth = 17
            }
            "FONT_B" -> {
                spacerProduct = 2
                spacerAdditional = 4
                // FONT_B here uses 13 rather than 16, which changes the cut length in print.
                offset =13
                offsetDoubleWidth = 1
            }
        }
        setFont(fontType)
    }
}
