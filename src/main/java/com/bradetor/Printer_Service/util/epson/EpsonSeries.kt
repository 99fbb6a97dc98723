/*
 * Keeps the supported printer model names in two forms: an ordered list of names, and a map from
 * each name to an integer series index. Both are built from the same private constants, so the
 * strings in the list and the map keys match exactly. A model added to one collection should also
 * be added to the other. A model's index has to be read from the map, because it is not the
 * model's position in the list.
 */
package com.bradetor.Printer_Service.util.epson

object EpsonSeries {
    /**
     * These private constants are the only source of the name strings. Map lookups compare whole
     * strings, case included, so a spelling change here changes which keys callers can find.
     */
    private const val TM_M10 = "TM-M10"
    private const val TM_M30 = "TM-M30"
    private const val TM_M30II = "TM-M30II"
    private const val TM_P20 = "TM-P20"
    private const val TM_P60 = "TM-P60"
    private const val TM_P60II = "TM-P60II"
    private const val TM_P80 = "TM-P80"
    private const val TM_T20 = "TM-T20"
    private const val TM_T60 = "TM-T60"
    private const val TM_T70 = "TM-T70"
    private const val TM_T81 = "TM-T81"
    private const val TM_T82 = "TM-T82"
    private const val TM_T83 = "TM-T83"
    private const val TM_T83III = "TM-T83III"
    private const val TM_T88 = "TM-T88"
    private const val TM_T88VII = "TM-T88VII"
    private const val TM_T90 = "TM-T90"
    private const val TM_T90KP = "TM-T90KP"
    private const val TM_U220 = "TM-U220"
    private const val TM_U330 = "TM-U330"
    private const val TM_L90 = "TM-L90"
    private const val TM_H6000 = "TM-H6000"
    private const val TM_T100 = "TM-T100"
    private const val TS_100 = "TS-100"
    private const val TM_M50 = "TM-M50"
    private const val TM_L90LFC = "TM-L90LFC"
    private const val EU_M30 = "EU-M30"
    private const val TM_L100 = "TM-L100"

    /**
     * Entries follow the order of the constants, not their index values: TM-M30II is third here
     * but maps to 22. The list is public and mutable, so any caller can change it at runtime.
     */
    val strEpsonSeries: MutableList<String> = mutableListOf(
        TM_M10,
        TM_M30,
        TM_M30II,
        TM_P20,
        TM_P60,
        TM_P60II,
        TM_P80,
        TM_T20,
        TM_T60,
        TM_T70,
        TM_T81,
        TM_T82,
        TM_T83,
        TM_T83III,
        TM_T88,
        TM_T88VII,
        TM_T90,
        TM_T90KP,
        TM_U220,
        TM_U330,
        TM_L90,
        TM_H6000,
        TM_T100,
        TS_100,
        TM_M50,
        TM_L90LFC,
        EU_M30,
        TM_L100
    )

    // Model name to the printer series index
    val epsonSeries: HashMap<String, Int> = object : HashMap<String, Int>() {
        // The map is filled in the init block of an anonymous HashMap subclass, so every entry
        // exists as soon as the object is first used. A name that is not listed returns null from
        // get.
        init {
            put(TM_M10, 0)
            put(TM_M30, 1)
            put(TM_M30II, 22)
            put(TM_P20, 2)
            put(TM_P60, 3)
            put(TM_P60II, 4)
            put(TM_P80, 5)
            put(TM_T20, 6)
            put(TM_T60, 7)
            put(TM_T70, 8)
            put(TM_T81, 9)
            put(TM_T82, 10)
            put(TM_T83, 11)
            // Later models (indices 19, 20 and 22 to 28) are mixed in among the older ones, so the
            // order of these put calls carries no meaning.
            put(TM_T83III, 19)
            put(TM_T88, 12)
            put(TM_T88VII, 25)
            put(TM_T90, 13)
            put(TM_T90KP, 14)
            put(TM_U220, 15)
            put(TM_U330, 16)
            put(TM_L90, 17)
            put(TM_H6000, 18)
            put(TM_T100, 20)
            put(TS_100, 23)
            put(TM_M50, 24)
            put(TM_L90LFC, 26)
            put(EU_M30, 27)
            put(TM_L100, 28)
        }
    }

}
