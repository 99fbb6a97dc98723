/*
 * Holds a shared device id and optional Amplitude client; createLog only defaults an unset id to
 * "AI_Error".
 */
package com.bradetor.Printer_Service.util

import com.amplitude.api.AmplitudeClient

object RecordExceptionUtils {

    lateinit var androidId: String
    var client: AmplitudeClient? = null

    @JvmStatic
    fun createLog(message:String){
        if (!::androidId.isInitialized) {
            androidId = "AI_Error"
        }
    }
}
