/*
 * Turns ticket content into a sequence of calls on a Printer. printPYA takes one marker-annotated
 * string, prints a bundled logo, then prints each section with height, alignment and bold read
 * from inline markers. print walks a list of TicketFormatToPrint entries and sends each to a line
 * feed, a separator, a barcode, a QR, an image or one of several text-layout helpers, chosen by
 * which of the left, center and right texts are non-empty. Both entry points reset the printer
 * format before every item and catch exceptions per item, so one bad item does not stop the rest,
 * and both finish by feeding, cutting and calling end. The multi-column helpers first hand the raw
 * texts to a Printer method, then build one aligned line, apply format and emphasis, and print it.
 */
package com.bradetor.Printer_Service.helper

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Log
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint.AlineacionEnum
import com.ar.calneno.printerPackpageProtocol.model.helper.ConvertHelper
import com.bradetor.Printer_Service.R
import com.bradetor.Printer_Service.model.Printer
import com.bradetor.Printer_Service.util.RecordExceptionUtils
import android.content.Context

class PrintHelper {

    /**
     * Each section separated by the literal "/r" becomes one printed line. Example:
     * "%%c%%bTOTAL/r%%dHELLO" prints "TOTAL" centered and bold at height 1, then "HELLO"
     * left-aligned at height 2.
     */
    @Synchronized
    fun printPYA(context: Context, printer: Printer, text: String) {

        // The split is on a slash followed by r, not on a carriage return, so text containing real
        // "\r" characters stays in one section.
        val textSplit = text.split("/r").toTypedArray()
        try {
            /** Imprimiendo Logo PYA */
            val bitmap = context.resources.openRawResource(R.raw.pya_logo_new_328_80_24b).use { BitmapFactory.decodeStream(it) }
            printer.printBitmap(bitmap, 200, 200)
        } catch (Notfound: Resources.NotFoundException) {
            Notfound.printStackTrace()
        }
        for (textToPrint in textSplit) {
            try {
                // Reset comes first so size or emphasis from the previous section is not reused;
                // it sits inside the try, so a failure here skips only this section.
                printer.cancelCurrentFormat()
                // Empty sections, for example the middle one in "a/r/rb", are skipped after the
                // reset and print no blank line.
                if (TextUtils.isEmpty(textToPrint)) continue
                var textoTemp = textToPrint
                var isDobleAltura: Boolean
                // Each marker is removed wherever it occurs and in any order, and repeated
                // occurrences count once.
                if (textoTemp.contains("%%d")) {
                    textoTemp = textoTemp.replace("%%d", "")
                    isDobleAltura = true
                } else {
                    isDobleAltura = false
                }
                val isCentrado: Boolean = if (textoTemp.contains("%%c")) {
                    textoTemp = textoTemp.replace("%%c", "")
                    true
                } else {
                    false
                }
                // %%n and %%s are only stripped so they do not reach the paper; they change no
                // formatting here.
                if (textoTemp.contains("%%n")) {
                    textoTemp = textoTemp.replace("%%n", "")
                }
                if (textoTemp.contains("%%s")) {
                    textoTemp = textoTemp.replace("%%s", "")
                }
                val isDerEnum: Boolean = if (textoTemp.contains("%%r")) {
                    textoTemp = textoTemp.replace("%%r", "")
                    true
                } else {
                    false
                }
                val isBold: Boolean = if (textoTemp.contains("%%b")) {
                    textoTemp = textoTemp.replace("%%b", "")
                    true
                } else {
                    false
                }
                var formatAl: Int
                // Center wins over right, so a section with both %%c and %%r is centered; 1 maps
                // to CENTER, 2 to RIGHT and anything else to LEFT in the when below.
                formatAl = if (isCentrado) {
                    1 /* center */
                } else if (isDerEnum) {
                    2 /* right */
                } else {
                    0 /* left */
                }
                // The format was reset above, so every section sets its own height. Example: two
                // "%%d" sections in a row, both left-aligned, both print at height 2.
                val formatAltura = if (isDobleAltura) 2 else 1
                when (formatAl) {
                    1 -> {
                        printer.format(
                            formatAltura,
                            formatAltura,
                            AlineacionEnum.CENTER
                        )
                    }
                    2 -> {
                        printer.format(
                            formatAltura,
                            formatAltura,
                            AlineacionEnum.RIGHT
                        )
                    }
                    else -> {
                        printer.format(formatAltura, formatAltura, AlineacionEnum.LEFT)
                    }
                }
                // Bold is requested after the format call, so it is in effect when this line is
                // sent.
                if (isBold) printer.setBold()
                printer.printLine(textoTemp)
            } catch (e: Exception) {
                // A failure in one section goes to the stack trace and the loop moves on to the
                // next section.
                e.printStackTrace()
            }
        }
        // Three feeds, the cut and end run even if every section failed, but an exception thrown
        // by these calls reaches the caller.
        printer.lineFeed()
        printer.lineFeed()
        printer.lineFeed()
        printer.cutPaper()
        printer.end()
    }

    /**
     * Metodo encargado de imprimir todo el ticket de acuerdo al listado recibido
     *
     * @param ticketList
     */
    @Synchronized
    fun print(
        ticketList: List<TicketFormatToPrint>,
        printer: Printer,
        isNet: Boolean = false,
        notUseQrMethod: Boolean = false
    ) {
        // Branch order sets priority: an entry flagged as a line feed prints only the feed even if
        // it has text, followed by separator, barcode, QR and image, and only entries with none of
        // these reach the text layouts.
        for (ticketFormat in ticketList) {

            // This reset is outside the try, so an exception from it leaves print and skips the
            // final feed and cut.
            printer.cancelCurrentFormat()

            try {
                // The pause is made before every entry, so a list of 20 entries makes 20 calls of
                // delay(300).
                printer.delay(300)

                if (ticketFormat.isIsLinefeed) {
                    printer.lineFeed()
                } else if (ticketFormat.separadorHorizontal != null) {

                    // Imprimir separador horizontal
                    printer.sendSeparadorHorizontal(ticketFormat.separadorHorizontal)
                } else if (ticketFormat.isBarcodeToPrint) {
                    // The barcode data comes from textAlignLeft, the same field the QR branch
                    // encodes.
                    printer.printBarCode(ticketFormat.barcodeTypeEnum, ticketFormat.textAlignLeft)
                } else if (ticketFormat.isQRToPrint) {
                    // Convertir texto a un bitMap QR

                    val qrBitMap = ConvertHelper.qrConvert(ticketFormat.textAlignLeft, ticketFormat.sizeOR)
                    // The QR bitmap is built on both paths; if qrConvert returns null nothing
                    // prints, even on the network path where printQr would not use the bitmap.
                    if (qrBitMap != null) {
                        // Network printers get printQr with the raw text unless notUseQrMethod is
                        // true; every other case prints the generated bitmap with 0, 0.
                        if (isNet && !notUseQrMethod) {
                            printer.printQr(ticketFormat.textAlignLeft, 7, 48)
                        } else {
                            printer.printBitmap(qrBitMap, 0, 0)
                        }
                    }
                } else if (ticketFormat.isIsImgToPrint) {

                    // A null result from getBitmapImage skips the entry without logging.
                    val bitmap = ConvertHelper.getBitmapImage(ticketFormat.imgToPrint)
                    if (bitmap != null) {

                        // Wider images keep their own width with 200 as the second value, taller
                        // ones keep their height with 200 as the first, and squares get 200 and
                        // 200. Example: 384x120 prints as (384, 200), 120x384 as (200, 384).
                        if (bitmap.width > bitmap.height) {

                            printer.printBitmap(bitmap, bitmap.width, 200)
                        } else if (bitmap.width < bitmap.height) {

                            printer.printBitmap(bitmap, 200, bitmap.height)
                        } else {

                            printer.printBitmap(bitmap, 200, 200)
                        }
                    }
                } else if (ticketFormat.textAlignLeft.isNotEmpty()
                    && ticketFormat.textAlignCenter.isEmpty()
                    && ticketFormat.textAlignRight.isEmpty()
                ) {

                    // solo imprime "izquierda"
                    printOnly(ticketFormat, printer, AlineacionEnum.LEFT)
                } else if (ticketFormat.textAlignLeft.isEmpty()
                    && ticketFormat.textAlignCenter.isNotEmpty()
                    && ticketFormat.textAlignRight.isEmpty()
                ) {

                    // solo imprime "centro"
                    printOnly(ticketFormat, printer, AlineacionEnum.CENTER)
                } else if (ticketFormat.textAlignLeft.isEmpty()
                    && ticketFormat.textAlignCenter.isEmpty()
                    && ticketFormat.textAlignRight.isNotEmpty()
                ) {

                    // solo imprime "derecha"
                    printOnly(ticketFormat, printer, AlineacionEnum.RIGHT)
                } else if (ticketFormat.textAlignLeft.isNotEmpty()
                    && ticketFormat.textAlignCenter.isNotEmpty()
                    && ticketFormat.textAlignRight.isEmpty()
                ) { // Izq y Cen
                    printLeftCenterTogether(ticketFormat, printer)
                } else if (ticketFormat.textAlignLeft.isNotEmpty()
                    && ticketFormat.textAlignCenter.isEmpty()
                    && ticketFormat.textAlignRight.isNotEmpty()
                ) { // izq y der
                    printLeftRightTogether(ticketFormat, printer)
                } else if (ticketFormat.textAlignLeft.isEmpty()
                    && ticketFormat.textAlignCenter.isNotEmpty()
                    && ticketFormat.textAlignRight.isNotEmpty()
                ) { // cen y der
                    printCenterRightTogether(ticketFormat, printer)
                } else if (ticketFormat.textAlignLeft.isNotEmpty()
                    && ticketFormat.textAlignCenter.isNotEmpty()
                    && ticketFormat.textAlignRight.isNotEmpty()
                ) { // todos los valores
                    printThreeSide(ticketFormat, printer)
                } else if (ticketFormat.textAlignLeft.isEmpty()
                    && ticketFormat.textAlignCenter.isEmpty()
                    && ticketFormat.textAlignRight.isEmpty()
                ) { // en caso de que no exista texto para imprimir
                    // An entry with no text at all throws into the catch below, so it is logged
                    // and the loop continues with the next entry.
                    throw Exception("No hay texto para imprimir")
                } else {
                    printer.printLine("ERROR")
                }
            } catch (e: Exception) {
                // Each failing entry is written to the exception log and to logcat, then skipped;
                // later entries still print.
                RecordExceptionUtils.createLog("onHandler_SendProtocol_Exception: " + e)
                Log.e("NC", "print: Error $e")
            }
        }


        // One feed here, against three in printPYA, before the cut and end.
        printer.lineFeed()
        printer.cutPaper()
        printer.end()
    }

    /**
     * Función encargada de imprimir un solo valor
     *
     * @param ticketFormat
     * @param printer
     * @param align
     */
    private fun printOnly(ticketFormat: TicketFormatToPrint, printer: Printer, align: AlineacionEnum) {
        // Emphasis is requested before format in this helper; then the alignment-specific Printer
        // method gets the text with bold, height and width, and the same text is sent with
        // printLine.
        if (ticketFormat.isBold) printer.setBold()
        if (ticketFormat.isIsDoubleBold) printer.setDoubleBold()

        printer.format(ticketFormat.height, ticketFormat.width, align)

        // The else branch covers any other AlineacionEnum value and falls back to the left text.
        when (align) {
            AlineacionEnum.LEFT -> {
                printer.printLeft(
                    ticketFormat.textAlignLeft, ticketFormat.isBold, ticketFormat.height, ticketFormat.width
                )
                printer.printLine(ticketFormat.textAlignLeft)
            }
            AlineacionEnum.CENTER -> {
                printer.printCenter(
                    ticketFormat.textAlignCenter, ticketFormat.isBold, ticketFormat.height, ticketFormat.width
                )
                printer.printLine(ticketFormat.textAlignCenter)
            }
            AlineacionEnum.RIGHT -> {
                printer.printRight(
                    ticketFormat.textAlignRight, ticketFormat.isBold, ticketFormat.height, ticketFormat.width
                )
                printer.printLine(ticketFormat.textAlignRight)
            }
            else -> {
                printer.printLeft(
                    ticketFormat.textAlignLeft, ticketFormat.isBold, ticketFormat.height, ticketFormat.width
                )
                printer.printLine(ticketFormat.textAlignLeft)
            }
        }
    }

    /**
     * funcion encargada de imprimir dos campos a la vez
     *
     * @param ticketFormat
     * @param printer
     */
    private fun printLeftCenterTogether(ticketFormat: TicketFormatToPrint, printer: Printer) {
        // Formato para imprimir elementos a la izquierda y al centro de la línea
        printer.printLeftAndCenter(
            ticketFormat.textAlignLeft,
            ticketFormat.textAlignCenter,
            ticketFormat.isBold,
            ticketFormat.height,
            ticketFormat.width
        )
        // Alinear la parte izquierda y la parte centrada en el texto
        val alignedText = printer.alignTextLeftCenter(ticketFormat.textAlignLeft, ticketFormat.textAlignCenter)

        // Imprimir el grupo de caracteres alineados
        printer.format(ticketFormat.height, ticketFormat.width, AlineacionEnum.LEFT)
        // Emphasis is set after format and right before printLine, so it is in effect for the
        // aligned line.
        if (ticketFormat.isBold) printer.setBold()
        if (ticketFormat.isIsDoubleBold) printer.setDoubleBold()

        printer.printLine(alignedText)
    }

    /**
     * funcion encargada de imprimir dos campos a la vez
     *
     * @param ticketFormat
     * @param printer
     */
    private fun printLeftRightTogether(ticketFormat: TicketFormatToPrint, printer: Printer) {
        // formato de impresion para el texto a la izquierda y derecha de la linea
        printer.printLeftAndRight(
            ticketFormat.textAlignLeft,
            ticketFormat.textAlignRight,
            ticketFormat.isBold,
            ticketFormat.height,
            ticketFormat.width
        )

        // alinear la parte izquierda y la parte derecha
        val alignedText: String = if (ticketFormat.width == 2) {
            // Width 2 is checked before bold, so an entry that is both double-width and bold uses
            // the double-width aligner.
            printer.printOppositeForDoubleWidth(ticketFormat.textAlignLeft, ticketFormat.textAlignRight)
        } else if (ticketFormat.isBold) {
            printer.printOppositeForBold(ticketFormat.textAlignLeft, ticketFormat.textAlignRight)
        } else {
            printer.printOpposite(ticketFormat.textAlignLeft, ticketFormat.textAlignRight)
        }

        // imprimir los caracteres alineados
        printer.format(ticketFormat.height, ticketFormat.width, AlineacionEnum.LEFT)
        if (ticketFormat.isBold) printer.setBold()
        if (ticketFormat.isIsDoubleBold) printer.setDoubleBold()

        printer.printLine(alignedText)
    }

    /**
     * funcion encarga de imprimir 2 campos a la vez
     * @param ticketFormat
     * @param printer
     */
    private fun printCenterRightTogether(ticketFormat: TicketFormatToPrint, printer: Printer) {

        // As in the other two-column helpers, the printer gets the raw texts first and the aligned
        // string is built separately; this one prints it under CENTER alignment instead of LEFT.
        printer.printCenterAndRight(
            ticketFormat.textAlignCenter,
            ticketFormat.textAlignRight,
            ticketFormat.isBold,
            ticketFormat.height,
            ticketFormat.width
        )

        // alinear la parte central y la parte derecha
        val alignedText = printer.alignTextCenterRight(ticketFormat.textAlignCenter, ticketFormat.textAlignRight)

        // imprimir los caracteres alineados
        printer.format(ticketFormat.height, ticketFormat.width, AlineacionEnum.CENTER)
        if (ticketFormat.isBold) printer.setBold()
        if (ticketFormat.isIsDoubleBold) printer.setDoubleBold()

        printer.printLine(alignedText)
    }

    /**
     * funcion encargada de imprimir los 3 campos a la vez
     * @param ticketFormat
     * @param printer
     */
    private fun printThreeSide(ticketFormat: TicketFormatToPrint, printer: Printer) {

        // The right-hand block built below always has 25 characters: a space, the center text cut
        // or padded to 14, a space, and the right text cut or padded to 9.
        printer.printThreeSide(
            ticketFormat.textAlignLeft,
            ticketFormat.textAlignCenter,
            ticketFormat.textAlignRight,
            ticketFormat.isBold,
            ticketFormat.height,
            ticketFormat.width
        )


        // Preparar una cadena con los valores alineados
        val stringRight2 = getTwoValuesInOneLine(
            ticketFormat.textAlignCenter, ticketFormat.textAlignRight
        )

        // The printer turns that length into the room left for the left text; a negative result
        // makes substring in getTextWithWhiteSpaces throw, which print catches and logs.
        val whiteSpacesRight = printer.getLengthForThreeSides(stringRight2.length)
        // The left text is cut or padded to exactly that width, so both pieces have known lengths
        // before the final alignment.
        val stringLeft = getTextWithWhiteSpaces(ticketFormat.textAlignLeft, whiteSpacesRight, "")

        val alignedText = printer.printOppositeForThreeSide(stringLeft, stringRight2)

        printer.format(ticketFormat.height, ticketFormat.width, AlineacionEnum.LEFT)
        if (ticketFormat.isBold) printer.setBold()
        if (ticketFormat.isIsDoubleBold) printer.setDoubleBold()

        printer.printLine(alignedText)
        Log.d("NC", "printThreeSide: $alignedText")
    }

    /**
     * Example: "Qty" and "12.50" give a space, "Qty" plus 11 spaces, a space, then "12.50" plus 4
     * spaces, 25 characters in all.
     */
    private fun getTwoValuesInOneLine(value1: String, value2: String): String {
        val text = " "
        val text1 = getTextWithWhiteSpaces(value1, 14, "")
        val text2 = getTextWithWhiteSpaces(value2, 9, "")
        return "$text$text1$text$text2"
    }

    /**
     * Returns the prefix followed by the text cut or padded to exactly maxSize characters. With an
     * empty prefix, "ABCDEFGH" and 5 give "ABCDE", and "AB" and 5 give "AB" plus three spaces.
     */
    private fun getTextWithWhiteSpaces(
        text: String,
        maxSize: Int,
        textToAddAtStart: String
    ): String {
        return if (text.length > maxSize) {
            val toAddSpaces = text.substring(0, maxSize)
            textToAddAtStart + toAddSpaces
        } else if (text.length == maxSize) {
            textToAddAtStart + text
        } else {
            // The padding starts as a char array of NUL characters, which the replace turns into
            // spaces; maxSize minus the length is always positive in this branch.
            textToAddAtStart + text + String(CharArray(maxSize - text.length)).replace(
                "\u0000", " "
            )
        }
    }

}
