/*
 * Handles USB printers in two independent ways. getUsbPathNames lists attached devices that expose
 * a printer-class interface. sendToPrintProtocol routes a print request to
 * CallComanderaPrintHelper according to dataPrinter.modo. getUsbPathNames uses the Context passed
 * to it rather than the constructor's, and sendToPrintProtocol builds a fresh helper for each
 * call.
 */
package com.bradetor.Printer_Service.connectionType

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.util.Log
import com.bradetor.Printer_Service.helper.CallComanderaPrintHelper
import com.bradetor.Printer_Service.model.DataPrinter
import com.bradetor.Printer_Service.util.RecordExceptionUtils

class USBPrinters(private val dataPrinter: DataPrinter, private val context: Context) {

    companion object {
        const val MODO = "modo"
        const val OPT = "opt"
        const val CHANNEL_ID = "my_channel_01"
        const val PRINT_MODEL = "printModel"
        const val PRINT_PYA = "PYA"
        const val PRINT_GENERIC = "printGeneric"
        const val TEST = "test"
    }

    /**
     * Returns one single-entry map per qualifying device, mapping vendorId to the manufacturer
     * name, or to an empty string when the device reports none. Two devices from the same vendor
     * give two separate entries. A device with several printer interfaces is added once because of
     * the break.
     */
    fun getUsbPathNames(context: Context): List<HashMap<Int, String>> {
        val hashList: MutableList<HashMap<Int, String>> = ArrayList()

        val hashMap = HashMap<Int, String>()
        val mManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        val deviceMap = mManager.deviceList
        for (usbDevice in deviceMap.values) {
            for (iIndex in 0 until usbDevice.interfaceCount) {
                // Printer class with printer subclass (1)
                if (usbDevice.getInterface(iIndex).interfaceClass != UsbConstants.USB_CLASS_PRINTER
                    || usbDevice.getInterface(iIndex).interfaceSubclass != 1
                ) {
                    continue
                } else {
                    val manufName: String =
                        if (usbDevice.manufacturerName != null) {
                            usbDevice.manufacturerName!!
                        } else {
                            ""
                        }
                    // The scratch map is filled, cloned into the list and then cleared, so each
                    // list element is its own one-entry map.
                    hashMap[usbDevice.vendorId] = manufName
                    hashList.add(hashMap.clone() as HashMap<Int, String>)
                    hashMap.clear()
                    break
                }
            }
        }

        return hashList
    }

    /**
     * Generic and PYA failures are caught and logged in their own blocks. A TEST failure reaches
     * only the outer catch, which prints the stack trace but writes no log entry. Unknown modes
     * only log.
     */
    fun sendToPrintProtocol() {
        try{
            when (dataPrinter.modo) {
                PRINT_GENERIC -> {
                    Log.d("NC_Print_Generic", "USB Print Generic with ${dataPrinter.printModel}")
                    try {
                        CallComanderaPrintHelper(context, dataPrinter).printGeneric()
                    }catch (e:Exception){
                        e.printStackTrace()
                        Log.e("NC_Print_Generic", "USB Print Generic failed", e)
                    }
                }
                TEST -> {
                    Log.d("NC_Print_Test", "USB Print Test with ${dataPrinter.printModel}")
                    CallComanderaPrintHelper(context, dataPrinter).printGenericTest()
                }
                PRINT_PYA -> {
                    Log.d("NM", "print pya")
                    RecordExceptionUtils.createLog("print pya")
                    try {
                        CallComanderaPrintHelper(context, dataPrinter).printPYA()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("NM", "USB Print PYA failed", e)
                    }
                }
                else -> {
                    Log.d("NC_ELSE", " sendToPrintProtocol ")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
