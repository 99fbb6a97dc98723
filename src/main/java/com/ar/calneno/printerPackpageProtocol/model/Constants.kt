/*
 * Holds the string constants that identify printers by brand: vendor IDs, model strings, display
 * names for USB, network and Bluetooth connections, and some default network addresses. It also
 * holds labels for printer roles, configuration choices and fonts. There is no logic here. Several
 * values repeat across brands, so a lookup keyed on one value alone can match more than one
 * printer.
 */
package com.ar.calneno.printerPackpageProtocol.model

/**
 * Every member is a const val, so Kotlin inlines each value at the places it is used; changing a
 * value means recompiling the code that reads it.
 */
object Constants {
    /**
     * Vendor IDs are kept as strings of digits rather than Int, so comparisons against them are
     * string comparisons.
     */
    const val VENDOR_ID_PRINTER_SAM4S = "7306"
    const val PRINTER_SAM4S_USB = "SAM4S (USB)"
    /**
     * The numbered variants append " 1" and " 2" to the base name; model names follow the same
     * pattern, e.g. MODEL_PRINTER_SAM4S_1 is MODEL_PRINTER_SAM4S plus " 1".
     */
    const val PRINTER_SAM4S_USB_1 = "SAM4S (USB) 1"
    const val PRINTER_SAM4S_USB_2 = "SAM4S (USB) 2"
    const val MODEL_PRINTER_SAM4S = "SAM4S"
    const val MODEL_PRINTER_SAM4S_1 = "SAM4S 1"
    const val MODEL_PRINTER_SAM4S_2 = "SAM4S 2"
    const val PRINTER_SAM4S_NET = "SAM4S (NET)"
    const val SAM4S_DEFAULT_IP = "192.168.123.99"


    const val PRINTER_3NSTAR_RPT004_006_NET = "3NSTAR RPT004/006 (NET)"
    const val PRINTER_3NSTAR_RPT006_BT = "3NSTAR RPT006 (BT)"
    const val PRINTER_3NSTAR_RPT006_USB = "3NSTAR RPT006 (USB)"
    const val PRINTER_3NSTAR_RPT006_USB_1 = "3NSTAR RPT006 (USB) 1"
    const val PRINTER_3NSTAR_RPT006_USB_2 = "3NSTAR RPT006 (USB) 2"
    /**
     * MODEL_PRINTER_3NSTART_RPT004, MODEL_PRINTER_3NSTART_RPT006 and
     * MANUFACTURER_NAME_PRINTER_3NSTAR_RPT006 all hold "Printer", so that string alone cannot tell
     * these models apart.
     */
    const val MODEL_PRINTER_3NSTART_RPT006_BT = "PrinterBt"
    const val MODEL_PRINTER_3NSTART_RPT004 = "Printer"
    const val VENDOR_ID_PRINTER_3NSTAR_RPT004 = "8022"
    const val VENDOR_ID_PRINTER_3NSTAR_RPT006 = "8137"

    const val MODEL_PRINTER_3NSTART_RPT006_1 = "Printer 1"
    const val MODEL_PRINTER_3NSTART_RPT006_2 = "Printer 2"
    const val MODEL_PRINTER_3NSTART_RPT006 = "Printer"
    const val MANUFACTURER_NAME_PRINTER_3NSTAR_RPT006 = "Printer"
    const val PROD_NAME_PRINTER_3NSTAR_RPT006 = "Printer-80"
    /**
     * TELPO_DEFAULT_IP further down holds the same value as this one.
     */
    const val NSTAR_DEFAULT_IP = "192.168.123.100"

    const val VENDOR_ID_PRINTER_3NSTAR_RPT008 = "1659"

    const val PRINTER_3NSTAR_RPT008_USB_1 = "3NSTAR RPT008 (USB) 1"
    const val PRINTER_3NSTAR_RPT008_USB_2 = "3NSTAR RPT008 (USB) 2"
    /**
     * RPT008 model strings use the "Printer_8" base, which keeps them distinct from the "Printer"
     * strings of RPT004 and RPT006.
     */
    const val MODEL_PRINTER_3NSTART_RPT008_1 = "Printer_8 1"
    const val MODEL_PRINTER_3NSTART_RPT008_2 = "Printer_8 2"
    const val PRINTER_3NSTAR_RPT008_NET =
        "3NSTAR RPT008 (NET)"
    const val NSTAR_RPT008_DEFAULT_IP = "192.168.123.150"
    const val PRINTER_3NSTAR_RPT008_USB = "3NSTAR RPT008 (USB)"
    const val MODEL_PRINTER_3NSTART_RPT008 = "Printer_8"

    const val VENDOR_ID_PRINTER_HASAR = "1137"
    const val PRINTER_HASAR_USB = "HASAR (USB)"
    const val MODEL_PRINTER_HASAR = "USB"
    const val PRINTER_HASAR_NET = "HASAR (NET)"
    const val HASAR_DEFAULT_IP = "192.168.123.123"

    const val VENDOR_ID_PRINTER_HPRT = "8401"
    /**
     * The TP80K variant has its own vendor ID and its own model string, separate from the TP80BE
     * constants under VENDOR_ID_PRINTER_HPRT.
     */
    const val VENDOR_ID_PRINTER_HPRT_TP80K = "10927"
    const val PRINTER_HPRT_USB = "HPRT TP80BE (USB)"
    const val PRINTER_HPRT_USB_1 = "HPRT TP80BE (USB) 1"
    const val PRINTER_HPRT_USB_2 = "HPRT TP80BE (USB) 2"
    const val MODEL_PRINTER_HPRT = "UNICOPOSCONDUCTORS"
    const val MODEL_PRINTER_HPRT_1 = "UNICOPOSCONDUCTORS 1"
    const val MODEL_PRINTER_HPRT_2 = "UNICOPOSCONDUCTORS 2"
    const val MODEL_PRINTER_HPRT_TP80K = "HPRT"
    const val PRINTER_HPRT_NET = "HPRT TP80BE (NET)"
    const val HPRT_DEFAULT_IP = "192.168.123.101"
    const val PRINTER_HPRT_TP80K_USB = "HPRT TP80K (USB)"
    const val PRINTER_HPRT_TP80K_NET = "HPRT TP80K (NET)"

    const val VENDOR_ID_PRINTER_EPSON = "1208"

    const val PRINTER_EPSON_USB = "EPSON (USB)"
    const val PRINTER_EPSON_USB_1 = "EPSON (USB) 1"
    const val PRINTER_EPSON_USB_2 = "EPSON (USB) 2"
 

    const val MODEL_PRINTER_EPSON = "EPSON"
    const val MODEL_PRINTER_EPSON_1 = "EPSON 1"
    const val MODEL_PRINTER_EPSON_2 = "EPSON 2"

    const val VENDOR_ID_PRINTER_SEITON = "26728"

    const val PRINTER_SEITON_USB = "SEITON (USB)"
    const val MODEL_PRINTER_SEITON = "GAQIPL"
    const val PRINTER_SEITON_NET = "SEITON (NET)"
    const val SEITON_DEFAULT_IP = "192.168.123.154"

    const val VENDOR_ID_PRINTER_TELPO_M804 =
        "1155"
    const val MODEL_PRINTER_TELPO_M804 =
        "Printer POS-80"

    const val PRINTER_TELPO_M804_USB = "TELPO M804 (USB)"
    const val PRINTER_TELPO_M804_NET = "TELPO M804 (NET)"
    const val TELPO_DEFAULT_IP = "192.168.123.100"


    /**
     * These iMin IDs and the STAR ID below are not plain digits: each joins "1305" with that
     * printer's model string, e.g. "1305" plus MODEL_PRINTER_IMIN_I21D01 gives "1305ALT". The
     * three printers therefore share a prefix and differ only in the suffix.
     */
    const val VENDOR_ID_PRINTER_IMIN_I21D01 = "1305ALT"
    const val MODEL_PRINTER_IMIN_I21D01 = "ALT"
    const val PRINTER_IMIN_I21D01_USB = "IMIN I21D01 (USB)"

    const val VENDOR_ID_PRINTER_IMIN_D1 = "1305MASUNGTechnology"
    const val MODEL_PRINTER_IMIN_D1 = "MASUNGTechnology"
    const val PRINTER_IMIN_D1_USB = "IMIN D1 (USB)"

    /**
     * MIURA has only a model string here, with no vendor ID and no display name.
     */
    const val MODEL_PRINTER_MIURA_BT = "MIURA"

    const val VENDOR_ID_PRINTER_STAR_TSP143IIIU =
        "1305STAR"
    const val MODEL_PRINTER_STAR_TSP143IIIU = "STAR"
    const val PRINTER_STAR_TSP143IIIU_USB = "START TSP143IIIU (USB)"
    const val PRINTER_STAR_TSP143IIIU_NET = "START TSP143IIIU (NET)"

    const val FISCAL_PLACE_PRINTER = "FISCAL"
    const val ADDITIONAL_PLACE_PRINTER = "ADDITIONAL_PLACE_PRINTER"
    const val REGISTER_PLACE_PRINTER = "PRINTER_REGISTER"

    /**
     * AMBAS_CONFIG and PRINTER_PREFERENCES_NO_SELECTED hold Spanish words, unlike the English
     * values of the two constants above them.
     */
    const val PRIMARY_CONFIG = "PRIMARY"
    const val SECONDARY_CONFIG = "SECONDARY"
    const val AMBAS_CONFIG = "AMBAS"
    const val PRINTER_PREFERENCES_NO_SELECTED = "NINGUNA"

    const val PRIMARY_PLACE_PRINTER = "PRINTER_PRIMARY"
    const val SECONDARY_PLACE_PRINTER = "PRINTER_SECONDARY"

    const val UNKNOWN_PRINTER_USB = "IMPRESORA DESCONOCIDA USB"

    const val FONT_B = "FONT_B"
    const val FONT_A = "FONT_A"

    // Esta impresora fue descontinuada y ahora llega como TELPO_M804 para el mismo Vendor ID
    @Deprecated("Esta impresora fue descontinuada y ahora llega como TELPO_M804 para el mismo Vendor ID")
    const val VENDOR_ID_PRINTER_3NSTAR_RPT005 = "1155"
    @Deprecated("Esta impresora fue descontinuada y ahora llega como TELPO_M804 para el mismo Vendor ID")
    const val PRINTER_3NSTAR_RPT005_USB = "3NSTAR RPT005 (USB)"
    const val PRINTER_3NSTAR_RPT005_USB_1 = "3NSTAR RPT005 (USB) 1"
    const val PRINTER_3NSTAR_RPT005_USB_2 = "3NSTAR RPT005 (USB) 2"
    /**
     * The model string and MANUFACTURER_NAME_PRINTER_3NSTAR_RPT005 both hold "Xprinter".
     */
    const val MODEL_PRINTER_3NSTART_RPT005 = "Xprinter"
    const val MODEL_PRINTER_3NSTART_RPT005_1 = "Xprinter 1"
    const val MODEL_PRINTER_3NSTART_RPT005_2 = "Xprinter 2"

    const val MANUFACTURER_NAME_PRINTER_3NSTAR_RPT005 = "Xprinter"
    const val PROD_NAME_PRINTER_3NSTAR_RPT005 = "USB Printer P"
}
