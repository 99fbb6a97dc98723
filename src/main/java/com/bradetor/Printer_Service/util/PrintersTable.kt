/*
 * Maps vendor-ID keys to printer labels for a spinner and builds such keys from a vendor ID.
 * Vendor 1305 covers several models here, so its keys carry a text suffix.
 */
package com.bradetor.Printer_Service.util

class PrintersTable {
    val tableForSpinner = object : HashMap<String, String>() {
        init {
            put("1155" ,"3NSTAR RPT005 (USB)")
            put("8137", "3NSTAR RPT006 (USB)")
            put("1659", "3NSTAR RPT008 (USB)")
            put("7306", "SAM4S (USB)")
            put("1208", "EPSON (USB)")
            put("8401", "HPRT TP80BE (USB)")
            put("1137", "HASAR (USB)")
            put("26728", "SEITON (USB)")
            put("10927", "HPRT TP80K (USB)")
            put("1305STAR", "START TSP143IIIU (USB)")
            put("1305ALT", "IMIN I21D01 (USB)")
            put("1305MASUNGTechnology", "IMIN D1 (USB)")
            // This second put on "1155" overwrites the first, so that key shows TELPO M804.
            put("1155", "TELPO M804 (USB)")
        }
    }

    fun getVendorId(key: Int, value: String): String {
        // For example, getVendorId(1305, "STAR") gives "1305STAR", a table key, while
        // getVendorId(1208, anything) gives "1208".
        return if (key == 1305) {
            "$key$value"
        } else {
            key.toString()
        }
    }
}
