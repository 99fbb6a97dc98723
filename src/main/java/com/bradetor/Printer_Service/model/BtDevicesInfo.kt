/*
 * Data class holding a single mutable String-to-String HashMap named btDevices.
 */
package com.bradetor.Printer_Service.model

import java.util.HashMap

data class BtDevicesInfo(

    var btDevices: HashMap<String, String>

)
