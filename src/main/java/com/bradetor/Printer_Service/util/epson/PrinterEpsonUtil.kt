/*
 * Prints one ticket line from a TicketFormatToPrint on a PrinterEpsonTmt20Usb, with one method per
 * alignment layout. Each method gets the text for the chosen layout. For lines with several parts,
 * it asks the printer helpers to pad the parts into a single string. It then sets size, alignment
 * and bold on the printer and sends the result with one printLine call. The object keeps no state
 * of its own, so all formatting state lives in the printer and must be set before printLine.
 */
package com.bradetor.Printer_Service.util.epson

import android.util.Log
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint.AlineacionEnum.CENTER
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint.AlineacionEnum.LEFT
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint.AlineacionEnum.RIGHT
import com.bradetor.Printer_Service.printers.usb.PrinterEpsonTmt20Usb

object PrinterEpsonUtil {
    private const val TAG = "NC_PrinterEpson"
    /**
     * Prints the single segment that matches align. Any value other than LEFT, CENTER or RIGHT
     * falls back to the left text. Here bold is set before format, while the other methods set it
     * after.
     */
    fun printOnly(item: TicketFormatToPrint,printer:PrinterEpsonTmt20Usb,align:TicketFormatToPrint.AlineacionEnum){
        if (item.isBold) printer.setBold()
        if (item.isIsDoubleBold) printer.setDoubleBold()
        printer.format(item.height, item.width, align)
        when(align){
            LEFT -> {printer.printLine(item.getTextAlignLeft())}
            CENTER -> {printer.printLine(item.getTextAlignCenter())}
            RIGHT -> {printer.printLine(item.getTextAlignRight()) }
            else -> {printer.printLine(item.getTextAlignLeft())}
        }
    }

    /**
     * Padding is chosen by width first, then by bold. Width 2 uses the double-width helper;
     * otherwise a bold item uses the bold helper and a plain item uses the plain one. The padded
     * string is printed left-aligned, so the padding itself pushes the right text into place.
     */
    fun printLeftRightTogether(item: TicketFormatToPrint, printer: PrinterEpsonTmt20Usb){
        val textWithWhiteSpaces = if (item.width == 2) {
            printer.printOppositeForDoubleWidth(item.getTextAlignLeft(), item.getTextAlignRight())
        } else {

            if (item.isBold) {
                printer.printOppositeForBold(item.getTextAlignLeft(), item.getTextAlignRight())
            } else {
                printer.printOpposite(item.getTextAlignLeft(), item.getTextAlignRight())
            }
        }

        printer.format(item.height, item.width, LEFT)
        if (item.isBold) printer.setBold()
        if (item.isIsDoubleBold) printer.setDoubleBold()
        printer.printLine(textWithWhiteSpaces)
    }

    /**
     * alignTextCenterRight may return null, and in that case an empty line is printed. The printer
     * is set to CENTER before the text is sent.
     */
    fun printCenterRightTogether(item: TicketFormatToPrint,printer:PrinterEpsonTmt20Usb){
        val alignTextCenterRight: String? =
            printer.alignTextCenterRight(item.getTextAlignCenter(), item.getTextAlignRight())


        printer.format(item.height, item.width, CENTER)
        if (item.isBold) printer.setBold()
        if (item.isIsDoubleBold) printer.setDoubleBold()

        printer.printLine(
            alignTextCenterRight ?: ""
        )
    }

    /**
     * Works like printCenterRightTogether, but pads left and center text and prints with LEFT
     * alignment. A null result prints an empty line.
     */
    fun printLeftCenterTogether(item: TicketFormatToPrint,printer:PrinterEpsonTmt20Usb){

        val alignTextLeftCenter: String? =
            printer.alignTextLeftCenter(item.getTextAlignLeft(), item.getTextAlignCenter())

        printer.format(item.height, item.width, LEFT)
        if (item.isBold) printer.setBold()
        if (item.isIsDoubleBold) printer.setDoubleBold()

        printer.printLine(
            alignTextLeftCenter ?: ""
        )
    }

    fun printThreeSide(item: TicketFormatToPrint,printer:PrinterEpsonTmt20Usb){

        // Center and right text are joined first. The length of the joined text sets how much room
        // the left text gets, and the padded left part is then placed opposite the joined part.
        val twoValuesInOneLine = printer.getTwoValuesInOneLine(item.getTextAlignCenter(), item.getTextAlignRight())
        val lengthForThreeSides = printer.getLengthForThreeSides(twoValuesInOneLine.length)
        val line = printer.getTextWithWhiteSpaces(item.getTextAlignLeft(), lengthForThreeSides, "")

        val textWithWhiteSpaces =
            printer.printOpposite(line, twoValuesInOneLine)
        printer.format(item.height, item.width, LEFT)
        if (item.isBold) printer.setBold()
        if (item.isIsDoubleBold) printer.setDoubleBold()

        printer.printLine(textWithWhiteSpaces)
        // Logs the final padded line so its spacing can be checked.
        Log.d(TAG, "printThreeSide: $textWithWhiteSpaces")
    }


}
