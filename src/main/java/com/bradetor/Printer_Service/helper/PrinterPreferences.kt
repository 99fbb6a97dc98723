/*
 * Stores and reads name, model and path for four printer places (primary, secondary, additional
 * and register) in a private SharedPreferences file. getInstance must be called before either
 * accessor, because it opens the preferences into the shared mPrefs. The public setPrinter and
 * getPrinter map a place string to its three keys and delegate to private overloads that do the
 * write or read. Both the singleton and mPrefs live in the companion, so every caller works on the
 * same store.
 */
package com.bradetor.Printer_Service.helper

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.bradetor.Printer_Service.model.InfoPrinter

import kotlin.jvm.JvmStatic

class PrinterPreferences {

    companion object {

        private val PRINTER_PREFERENCES = "PRINTER_PREFERENCES"
        private val PRINTER_PREFERENCES_NAME_PLACE_CONFIG = "PRINTER_PREFERENCES_NAME_PRIMARY_PRINTER"
        private val PRINTER_PREFERENCES_NAME_PRIMARY_PRINTER = "PRINTER_PREFERENCES_NAME_PRIMARY_PRINTER"
        private val PRINTER_PREFERENCES_MODEL_PRIMARY_PRINTER = "PRINTER_PREFERENCES_MODEL_PRIMARY_PRINTER"
        private val PRINTER_PREFERENCES_PATCH_PRIMARY_PRINTER = "PRINTER_PREFERENCES_PATCH_PRIMARY_PRINTER"
        private val PRINTER_PREFERENCES_NAME_SECONDARY_PRINTER = "PRINTER_PREFERENCES_NAME_SECONDARY_PRINTER"
        private val PRINTER_PREFERENCES_MODEL_SECONDARY_PRINTER = "PRINTER_PREFERENCES_MODEL_SECONDARY_PRINTER"
        private val PRINTER_PREFERENCES_PATCH_SECONDARY_PRINTER = "PRINTER_PREFERENCES_PATCH_SECONDARY_PRINTER"
        private val PRINTER_PREFERENCES_NAME_ADDITIONAL_PRINTER = "PRINTER_PREFERENCES_NAME_ADDITIONAL_PRINTER"
        private val PRINTER_PREFERENCES_MODEL_ADDITIONAL_PRINTER = "PRINTER_PREFERENCES_MODEL_ADDITIONAL_PRINTER"
        private val PRINTER_PREFERENCES_PATCH_ADDITIONAL_PRINTER = "PRINTER_PREFERENCES_PATCH_ADDITIONAL_PRINTER"
        private val PRINTER_PREFERENCES_NAME_REGISTER_PRINTER = "PRINTER_PREFERENCES_NAME_REGISTER_PRINTER"
        private val PRINTER_PREFERENCES_MODEL_REGISTER_PRINTER = "PRINTER_PREFERENCES_MODEL_REGISTER_PRINTER"
        private val PRINTER_PREFERENCES_PATCH_REGISTER_PRINTER = "PRINTER_PREFERENCES_PATCH_REGISTER_PRINTER"

        private var _Instance: PrinterPreferences? = null
        private var mPrefs: SharedPreferences? = null

        @JvmStatic
        fun getInstance(ctx: Context): PrinterPreferences {
            // Reopened on every call, so the last Context passed decides which preferences mPrefs
            // points at, even when the instance already exists.
            mPrefs = ctx.getSharedPreferences(PRINTER_PREFERENCES, Context.MODE_PRIVATE)

            if (_Instance == null) {
                _Instance = PrinterPreferences()
            }
            return _Instance!!
        }
    }



    //region Set Preference
    @Throws(Exception::class)
    fun setPrinter(infoPrinter: InfoPrinter) {
        // A place outside the four handled strings matches no branch, so nothing is written and no
        // error is raised.
        when (infoPrinter.place) {
            "PRINTER_PRIMARY" -> this.setPrinter(infoPrinter, PRINTER_PREFERENCES_NAME_PRIMARY_PRINTER, PRINTER_PREFERENCES_MODEL_PRIMARY_PRINTER, PRINTER_PREFERENCES_PATCH_PRIMARY_PRINTER, "PRINTER_PRIMARY")
            "PRINTER_SECONDARY" -> this.setPrinter(infoPrinter, PRINTER_PREFERENCES_NAME_SECONDARY_PRINTER, PRINTER_PREFERENCES_MODEL_SECONDARY_PRINTER, PRINTER_PREFERENCES_PATCH_SECONDARY_PRINTER, "PRINTER_SECONDARY")
            "ADDITIONAL_PLACE_PRINTER" -> this.setPrinter(infoPrinter, PRINTER_PREFERENCES_NAME_ADDITIONAL_PRINTER, PRINTER_PREFERENCES_MODEL_ADDITIONAL_PRINTER, PRINTER_PREFERENCES_PATCH_ADDITIONAL_PRINTER, "ADDITIONAL_PLACE_PRINTER")
            "PRINTER_REGISTER" -> this.setPrinter(infoPrinter, PRINTER_PREFERENCES_NAME_REGISTER_PRINTER, PRINTER_PREFERENCES_MODEL_REGISTER_PRINTER, PRINTER_PREFERENCES_PATCH_REGISTER_PRINTER, "PRINTER_REGISTER")
        }
    }

    @Throws(Exception::class)
    private fun setPrinter(infoPrinter: InfoPrinter, labelNamePrinter: String, labelModelPrinter: String, labelPathPrinter: String, labelPlacePrinter: String) {

        if (mPrefs == null) {
            throw Exception("Error al insertar los datos en el SharedPreferences")
        }

        val editor = mPrefs!!.edit()
        editor.putString(labelNamePrinter, infoPrinter.name)
        editor.putString(labelModelPrinter, infoPrinter.model)
        editor.putString(labelPathPrinter, infoPrinter.path)
        // The place string is stored as both key and value; for example, PRINTER_SECONDARY is
        // saved under the key PRINTER_SECONDARY.
        editor.putString(labelPlacePrinter, labelPlacePrinter)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following getPrinter already sees the new values.
        editor.apply()
    }
    //endregion

    //region Get Preference
    fun getPrinter(place: String): InfoPrinter? {
        // Unknown places fall through to the null return; an exception from the private overload,
        // such as mPrefs being unset, is logged and also yields null.
        try {
            when (place) {
                "PRINTER_PRIMARY" -> return this.getPrinter(InfoPrinter("PRINTER_PRIMARY"), PRINTER_PREFERENCES_NAME_PRIMARY_PRINTER, PRINTER_PREFERENCES_MODEL_PRIMARY_PRINTER, PRINTER_PREFERENCES_PATCH_PRIMARY_PRINTER)
                "PRINTER_SECONDARY" -> return this.getPrinter(InfoPrinter("PRINTER_SECONDARY"), PRINTER_PREFERENCES_NAME_SECONDARY_PRINTER, PRINTER_PREFERENCES_MODEL_SECONDARY_PRINTER, PRINTER_PREFERENCES_PATCH_SECONDARY_PRINTER)
                "ADDITIONAL_PLACE_PRINTER" -> return this.getPrinter(InfoPrinter("ADDITIONAL_PLACE_PRINTER"), PRINTER_PREFERENCES_NAME_ADDITIONAL_PRINTER, PRINTER_PREFERENCES_MODEL_ADDITIONAL_PRINTER, PRINTER_PREFERENCES_PATCH_ADDITIONAL_PRINTER)
                "PRINTER_REGISTER" -> return this.getPrinter(InfoPrinter("PRINTER_REGISTER"), PRINTER_PREFERENCES_NAME_REGISTER_PRINTER, PRINTER_PREFERENCES_MODEL_REGISTER_PRINTER, PRINTER_PREFERENCES_PATCH_REGISTER_PRINTER)
            }
        } catch (e: Exception) {
            Log.e("NC", "PrinterPreferences.getPrinter -> " + e.message)
        }

        return null
    }

    @Throws(Exception::class)
    private fun getPrinter(infoPrinter: InfoPrinter, labelNamePrinter: String, labelModelPrinter: String, labelPathPrinter: String): InfoPrinter {
        if (mPrefs == null) {
            throw Exception("Error al insertar los datos en el SharedPreferences")
        }
        // Missing keys read as empty strings, so a place never saved still returns an InfoPrinter
        // with name, model and path all empty rather than null.
        infoPrinter.name = mPrefs!!.getString(labelNamePrinter, "")
        infoPrinter.model = mPrefs!!.getString(labelModelPrinter, "")
        infoPrinter.path = mPrefs!!.getString(labelPathPrinter, "")
        return infoPrinter
    }
    //endregion

}
