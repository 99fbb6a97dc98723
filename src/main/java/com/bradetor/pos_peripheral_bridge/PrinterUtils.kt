/*
 * Turns a printer entry from JSON into the fields the print service expects, and builds the JSON
 * request bodies sent through the binder. The printer type is inferred first from markers in the
 * name and then from the shape of the path, and that type decides whether the path travels as
 * ethernet or pathPrinter. Text is wrapped to a fixed width so each line can become its own print
 * package. Byte arrays are rendered as a shortened hex string for logging. Nothing here touches
 * Android context or shared state.
 */
package com.bradetor.pos_peripheral_bridge

import org.json.JSONObject

/**
 * Funciones puras del negocio de impresión.
 *
 * Estas funciones no usan Android Context ni servicios externos.
 */
internal object PrinterUtils {

    /**
     * Holds printer fields already resolved for a request. Missing values are stored as the
     * literal text "null" rather than Kotlin null.
     */
    data class SelectedPrinter(
        val printerType: String,
        val ethernet: String,
        val printModel: String,
        val path: String
    )

    fun inferPrinterType(name: String, path: String): String {
        if (name.contains("(NET)")) return "NET"
        if (name.contains("(BT)")) return "BT"
        if (looksLikeMacAddress(path)) return "BT"
        if (looksLikeIpv4(path)) return "NET"
        return "USB"
    }

    fun resolveEthernet(printerType: String, path: String): String =
        if (printerType == "NET" || printerType == "BT") path else "null"

    /**
     * Example: model "" with name "TM-T20" gives "TM-T20", and when both are empty the result is
     * the text "null".
     */
    fun resolvePrintModel(model: String, name: String): String =
        when {
            model.isNotEmpty() -> model
            name.isNotEmpty() -> name
            else -> "null"
        }

    /**
     * optString with a default of "" makes absent keys behave as empty strings, which fall through
     * to type USB and model "null".
     */
    fun mapSelectedPrinter(printerObj: JSONObject): SelectedPrinter {
        val name = printerObj.optString("name", "")
        val path = printerObj.optString("path", "")
        val model = printerObj.optString("model", "")
        val printerType = inferPrinterType(name, path)
        return SelectedPrinter(
            printerType = printerType,
            ethernet = resolveEthernet(printerType, path),
            printModel = resolvePrintModel(model, name),
            path = path
        )
    }

    /**
     * Greedy word wrap in which every whitespace run collapses to one space, so input line breaks
     * are not kept. Example at width 10: "hola mundo largo" gives "hola mundo" (exactly 10
     * characters) and then "largo". maxCharsPerLine must be at least 1, or the chunk loop below
     * cannot advance.
     */
    fun wrapTextForPrinter(text: String, maxCharsPerLine: Int): List<String> {
        val normalized = text
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .trim()

        val lines = mutableListOf<String>()
        val words = normalized.split(Regex("\\s+")).filter { it.isNotBlank() }
        // Empty or whitespace-only text yields no lines.
        if (words.isEmpty()) return emptyList()

        val current = StringBuilder()

        fun flush() {
            if (current.isNotEmpty()) {
                lines.add(current.toString())
                current.setLength(0)
            }
        }

        for (w in words) {
            // Palabra demasiado larga: cortar duro.
            if (w.length > maxCharsPerLine) {
                // The pending line is emitted first so the chunks follow the preceding words in
                // order. Example at width 5: "ABCDEFGHIJKL" gives "ABCDE", "FGHIJ" and "KL".
                flush()
                var i = 0
                while (i < w.length) {
                    val end = minOf(i + maxCharsPerLine, w.length)
                    lines.add(w.substring(i, end))
                    i = end
                }
                continue
            }

            if (current.isEmpty()) {
                current.append(w)
            } else if (current.length + 1 + w.length <= maxCharsPerLine) {
                current.append(' ').append(w)
            } else {
                flush()
                current.append(w)
            }
        }
        flush()

        return lines
    }

    /**
     * Shows up to maxPrefix bytes from the start and up to maxSuffix from the end, joined by " ...
     * ", and the two ranges never overlap. Example: 200 bytes give 96 head bytes and the last 48,
     * 100 bytes give 96 and the last 4, and 50 bytes give all 50 with no tail.
     */
    fun bytesToHexPreview(bytes: ByteArray, maxPrefix: Int = 96, maxSuffix: Int = 48): String {
        if (bytes.isEmpty()) return "<empty>"
        val prefix = minOf(maxPrefix, bytes.size)
        val suffix = if (bytes.size > prefix) minOf(maxSuffix, bytes.size - prefix) else 0

        fun toHex(bs: ByteArray, start: Int, end: Int): String {
            val sb = StringBuilder()
            for (idx in start until end) {
                if (sb.isNotEmpty()) sb.append(' ')
                // %02X prints a Byte in unsigned two-digit form, so -1 appears as FF.
                sb.append(String.format("%02X", bs[idx]))
            }
            return sb.toString()
        }

        val head = toHex(bytes, 0, prefix)
        return if (suffix > 0) {
            val tail = toHex(bytes, bytes.size - suffix, bytes.size)
            "$head ... $tail"
        } else head
    }

    /**
     * Each package carries one left-aligned text line, with the center and right fields set to
     * empty strings.
     */
    fun buildTextLinePrinterPackageJson(text: String): JSONObject =
        JSONObject()
            .put("mHeight", 2)
            .put("mIsBarcodeToPrint", false)
            .put("mIsBold", false)
            .put("mIsDoubleBold", false)
            .put("mIsImgToPrint", false)
            .put("mIsLineFeed", false)
            .put("mIsQRToPrint", false)
            .put("mSizeQr", 250)
            .put("mTextAlignCenter", "")
            .put("mTextAlignLeft", text)
            .put("mTextAlignRight", "")
            .put("mWidth", 2)

    /**
     * A package flagged as a line feed, with no text fields at all.
     */
    fun buildLineFeedJson(): JSONObject =
        JSONObject()
            .put("mHeight", 1)
            .put("mIsBarcodeToPrint", false)
            .put("mIsBold", false)
            .put("mIsDoubleBold", false)
            .put("mIsImgToPrint", false)
            .put("mIsLineFeed", true)
            .put("mIsQRToPrint", false)
            .put("mSizeQr", 250)
            .put("mWidth", 1)

    /**
     * Printer fields come from mapSelectedPrinter, while cashdrawer and fontType are the same for
     * every request.
     */
    fun buildDataPrinterJson(
        printer: SelectedPrinter,
        printerOut: String,
        printerPackage: String,
        modo: String
    ): JSONObject =
        JSONObject()
            .put("opt", "sendToPrintProtocolComandera")
            .put("printModel", printer.printModel)
            .put("ethernet", printer.ethernet)
            .put("printerType", printer.printerType)
            .put("printerOut", printerOut)
            .put("printerPackage", printerPackage)
            .put("modo", modo)
            .put("cashdrawer", "NINGUNO")
            .put("fontType", "FONT_B")

    /**
     * The path goes to ethernet for NET and BT and to pathPrinter for USB, and the unused key gets
     * an empty string rather than the "null" text used by resolveEthernet. Any other type leaves
     * both keys empty.
     */
    fun buildTestConnectionJson(printerType: String, model: String, path: String): JSONObject =
        JSONObject()
            .put("opt", "printerTest")
            .put("printerModel", model)
            .put("printerOut", "PRINTER_REGISTER")
            .put("printerType", printerType)
            .put(
                "ethernet",
                if (printerType == "NET" || printerType == "BT") path else ""
            )
            .put(
                "pathPrinter",
                if (printerType == "USB") path else ""
            )

    /**
     * Accepts only the colon-separated form: 17 characters made of six two-digit hex pairs, in
     * either letter case. Hyphen-separated addresses are rejected.
     */
    fun looksLikeMacAddress(value: String): Boolean {
        val normalized = value.trim()
        if (normalized.length != 17) return false
        val parts = normalized.split(":")
        if (parts.size != 6) return false
        return parts.all { part ->
            part.length == 2 && part.all { ch -> ch.lowercaseChar() in "0123456789abcdef" }
        }
    }

    /**
     * Requires four dot-separated parts, each parsing as an integer from 0 to 255. An empty part
     * fails to parse, so "1..2.3" is rejected.
     */
    fun looksLikeIpv4(value: String): Boolean {
        val parts = value.trim().split(".")
        if (parts.size != 4) return false
        return parts.all { p ->
            p.toIntOrNull()?.let { it in 0..255 } == true
        }
    }
}
