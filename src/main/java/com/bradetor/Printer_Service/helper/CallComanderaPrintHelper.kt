/*
 * Sends one print or cash-drawer action for a DataPrinter through a new PrintProtocolHelper. Each
 * public method makes its own helper and initializes it before the action. Models whose printModel
 * contains "EPSON" take the Epson calls.
 */
package com.bradetor.Printer_Service.helper

import android.content.Context
import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage
import com.google.gson.Gson
import com.bradetor.Printer_Service.model.DataPrinter

class CallComanderaPrintHelper(private val mCtx: Context,private val dataPrinter: DataPrinter) {
    private val TAG = "CallComanderaPrintHelper"


    fun printGenericTest(){
        val printHelper = PrintProtocolHelper()
        printHelper.init(mCtx,dataPrinter)
        // The match is case-sensitive, so a model of "epson" takes the generic test path.
        if (dataPrinter.printModel.contains("EPSON")){
            printHelper.sCallPrintEpsonTest(dataPrinter)
        }else{
            printHelper.sCallPrintTest(dataPrinter)
        }

    }

    fun printGeneric(){
        // Gson parses before the settings check, so malformed printerPackage JSON throws even when
        // printing would be skipped.
        val pp = Gson().fromJson(dataPrinter.printerPackage, PrinterPackage::class.java)
        if(isExistPrinterSaveSettings()){
            val printHelper = PrintProtocolHelper()
            // Receives the parsed PrinterPackage, whereas the test and cash drawer paths pass
            // dataPrinter itself.
            printHelper.init(mCtx,pp)
            if (dataPrinter.printModel.contains("EPSON")){
                printHelper.printEpson(dataPrinter)
            }else{
                printHelper.print(dataPrinter)
            }

        }
    }

    fun printPYA(){
        if(isExistPrinterSaveSettings()){
            val printProtocolHelper = PrintProtocolHelper()
            // Receives the raw printerPackage string unparsed.
            printProtocolHelper.initPYA(mCtx,dataPrinter.printerPackage)
            printProtocolHelper.printPYA(dataPrinter)
        }

    }

    fun openCashDrawer(){
        if(isExistPrinterSaveSettings()){
            val printProtocolHelper = PrintProtocolHelper()
            printProtocolHelper.init(mCtx,dataPrinter)
            printProtocolHelper.openCashDrawer()
        }

    }

    // Saved printer settings are not checked; printing is always allowed.
    private fun isExistPrinterSaveSettings(): Boolean{
        return true

    }



}
