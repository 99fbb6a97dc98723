/*
 * Drives an Epson printer over USB by writing raw command bytes: text goes out GBK-encoded, and
 * each chunk is preceded by the ESC_t_euro command. QR codes are built from GS ( k sequences. The
 * current width and the font-dependent offset and spacer fields set the line length and the cut
 * point that print uses, and setOffsetForFontType changes them. initialize opens the USB link
 * before anything is sent. Most formatting calls run the base behaviour and then pause a few
 * milliseconds.
 */
package com.bradetor.Printer_Service.printers.usb

import android.content.Context

import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.bradetor.Printer_Service.printers.Printers
import com.bradetor.Printer_Service.util.Command

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class PrinterEpsonUsb(context: Context?, printerModel: String?, pathPrinter: String?) :
    Printers(context!!, printerModel!!, pathPrinter!!) {

    private val mLongitudLinea = 48
    /**
     * Integer division of 48 by the current width, e.g. width 2 gives 24 characters per line and
     * width 3 gives 16.
     */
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
    private var offset = 16
    private var offsetDoubleWidth = 1
    private var spacerProduct: Int = 2
    private var spacerAdditional: Int = 4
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
        return this.openusb()
    }

    override fun print(line: String) {
        try {
            // After cleaning, a line that needs spacers is cut to its first longitudLinea + offset
            // / 2 characters, and the lines from addSpacers are printed after it. With width 1 and
            // the default offset of 16 that is 48 + 8 = 56 characters.
            val line = clearChars(line)
            var printExtra = line
            val list: MutableList<String> = ArrayList()
            if (checkIfNeedSpacers(line)) {
                list.addAll(addSpacers(line))
                printExtra = printExtra.substring(0, longitudLinea + offset / 2)
            }
            // The ESC_t_euro command is sent again before every chunk, including each spacer line.
            sendCommand(Command.ESC_t_euro)
            sendCommand(printExtra.toByteArray(Charset.forName("GBK")))
            for (extra in list) {
                sendCommand(Command.ESC_t_euro)
                sendCommand(extra.toByteArray(Charset.forName("GBK")))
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

    /**
     * This and the other formatting overrides below call the base implementation and then pause
     * through delay.
     */
    override fun format(alto: Int, ancho: Int) {
        super.format(alto, ancho)
        delay()
    }

    override fun format(alto: Int, ancho: Int, alineacion: TicketFormatToPrint.AlineacionEnum) {
        super.format(alto, ancho, alineacion)
        delay()
    }

    override fun lineFeed() {
        super.lineFeed()
        delay()
    }

    override fun setBold() {
        super.setBold()
        delay()
    }

    override fun setDoubleBold() {
        super.setDoubleBold()
        delay()
    }

    override fun cancelFormat() {
        super.cancelFormat()
        delay()
    }

    override fun printQr(qr: String, n: Int, errLevel: Int) {
        val ca: CharArray = qr.toCharArray()
        val dataToWrite: ByteArray = ByteArray(ca.size)
        var pL: Byte = 0
        // The stored length counts the three function bytes (cn, fn, m) with the data, split into
        // high and low bytes, e.g. 300 characters gives pH = 1 and pL = 47.
        val pH: Byte = ((ca.size + 3) / 256).toByte()
        pL = ((ca.size + 3) % 256).toByte()

        // GS ( k header: store QR data
        val intro: ByteArray = ByteArray(8)

        intro.set(0, 29)
        intro.set(1, '('.code.toByte())
        intro.set(2, 'k'.code.toByte())
        intro.set(3, pL)
        intro.set(4, pH)
        intro.set(5, 0x31)
        intro.set(6, 0x50)
        intro.set(7, 0x30)

        sendCommand(intro)

        // Each character is written as its low 8 bits only, so characters above code 255 are
        // truncated.
        ca.forEachIndexed { index, char ->
            dataToWrite[index] = char.code.toByte()
        }

        sendCommand(dataToWrite)

        // GS ( k: module size n, error correction level errLevel, then print the stored symbol
        sendCommand(byteArrayOf(29, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 0x31, 0x43, n.toByte()))
        sendCommand(byteArrayOf(29, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 0x31, 0x45, errLevel.toByte()))
        sendCommand(byteArrayOf(29, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 0x31, 0x51, 0x30))
    }

    /**
     * A 3 ms pause after formatting commands. An interrupt is swallowed and the thread's interrupt
     * flag is not restored.
     */
    private fun delay() {
        try {
            Thread.sleep(3)
        } catch (ignored: InterruptedException) {
        }
    }

    override fun cutPaper() {
        try {
            // A 5 ms pause before the base cut command.
            Thread.sleep(5)
        } catch (ignored: InterruptedException) {
        }
        super.cutPaper()
    }

    override fun setOffsetForFontType(fontType: String, isSam4s: Boolean) {
        // FONT_A uses no offset but a wide double-width offset of 17 and a spacer of 5. An
        // unrecognised font name leaves every value unchanged but is still passed to setFont.
        if(fontType == "FONT_A"){
            spacerProduct = 2
            spacerAdditional = 5
            offset = 0
            offsetDoubleWidth = 17
        }else if (fontType == "FONT_B"){
            spacerProduct = 2
            spacerAdditional = 4
            offset = 16
            offsetDoubleWidth = 1
        }
        setFont(fontType)
    }

    companion object {
        private const val TAG = "PrinterEpsonUsb"
    }
}
