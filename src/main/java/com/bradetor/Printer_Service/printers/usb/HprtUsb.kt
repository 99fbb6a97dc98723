/*
 * Drives a USB receipt printer through the shared Printers base, which reads this class's layout
 * numbers back through the overridden getters. Text enters through print, which cleans it, splits
 * off spacer lines when checkIfNeedSpacers asks, encodes each piece as GBK and sends
 * ESC_t_euro_HPRT before each piece. setOffsetForFontType rewrites the offset and spacer values
 * together and then calls setFont, so the getters follow the last font chosen.
 */
package com.bradetor.Printer_Service.printers.usb

import android.content.Context

import com.bradetor.Printer_Service.printers.Printers
import com.bradetor.Printer_Service.util.Command

import java.io.UnsupportedEncodingException

/**
 * A null constructor argument throws at the non-null assertion before the base class is built.
 */
class HprtUsb(context: Context?, printerModel: String?, pathPrinter: String?) : Printers(context!!, printerModel!!, pathPrinter!!) {
    companion object {
        private const val TAG = "Printer3nstartUsb"
    }

    private var offset = 0
    private val mLongitudLinea = 48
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
                // The first chunk is cut to line width plus half the offset; for FONT_B at width 1
                // that is 48 + 16/2 = 56 characters.
                auxline = auxline.substring(0, getLongitudLinea() + getOffset() / 2)
            }
            val output_data = auxline.toByteArray(charset("GBK"))
            sendCommand(Command.ESC_t_euro_HPRT)
            sendCommand(output_data)
            // Each spacer line is encoded on its own and again preceded by the command, in the
            // order addSpacers returned them.
            for (aux_line in spacers) {
                val output_data2 = aux_line.toByteArray(charset("GBK"))
                sendCommand(Command.ESC_t_euro_HPRT)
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
        // Integer division over the fixed 48 columns: width 2 gives 24, and mCurrentWidth must not
        // be zero.
        return mLongitudLinea / mCurrentWidth
    }
    override fun getOffset(): Int {
        return offset
    }
    override fun getLength():Int{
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

    override fun setOffsetForFontType(fontType: String, isSam4s: Boolean) {
        // Font names other than FONT_A and FONT_B keep the previous values but still reach
        // setFont.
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
                offset = 16
                offsetDoubleWidth = 1
            }
        }
        setFont(fontType)
    }
}
