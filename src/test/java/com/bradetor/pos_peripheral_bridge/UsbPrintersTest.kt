/*
 * Checks that each USB model string the service knows selects its own printer class through
 * Printers.getInstance and that jobs then reach the attached device. Each test binds the service
 * on a fresh AppHost; attach swaps the single attached USB device, and print wraps one text in a
 * MOSTRADOR package sent to the PRINTER_REGISTER slot. Besides printing, the tests cover the test
 * page, the cash drawer, raw bytes, and the codes for no device, wrong device and missing
 * permission.
 */
package com.bradetor.pos_peripheral_bridge

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.ar.calneno.printerPackpageProtocol.model.TicketPrinter
import com.bradetor.Printer_Service.PrinterServiceAIDL
import com.bradetor.Printer_Service.model.DataPrinter
import com.bradetor.Printer_Service.model.DataPrinterTest
import com.bradetor.Printer_Service.printers.Printers
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** USB printing for every model the code names, through Printers.getInstance and the device-library stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbDeviceConnection::class, StandInBluetoothDevice::class])
class UsbPrintersTest {
    private lateinit var host: AppHost
    private lateinit var service: PrinterServiceAIDL
    /**
     * The device attached last, kept so the next attach can remove it and only one USB printer is
     * ever present.
     */
    private var attached: UsbDevice? = null

    @Before
    fun start() {
        host = AppHost()
        host.grantUserPermissions()
        service = host.bindablePrinterService()
    }

    @After
    fun stop() = host.close()

    private fun attach(vendorId: Int, manufacturer: String, permitted: Boolean = true) {
        // Removes the previous device before adding the new one, so Printers.getInstance cannot
        // pick up an earlier model's device.
        attached?.let { shadowOf(host.app.getSystemService(UsbManager::class.java)).removeUsbDevice(it) }
        attached = host.usbPrinter(vendorId, manufacturer, permitted)
    }

    /**
     * Builds a single PRINCIPAL ticket with the given entries, one left-aligned text unless
     * entries is passed, and returns only codigoMensaje.
     */
    private fun print(model: String, modo: String, text: String, entries: List<TicketFormatToPrint> = listOf(TicketFormatToPrint(text, "", ""))): Int {
        val ticket = TicketPrinter(entries, TicketPrinter.SalidaDeImpresionEnum.PRINCIPAL)
        val pkg = Gson().toJson(PrinterPackage(listOf(ticket), PrinterPackage.PreferenciaDeImpresion.MOSTRADOR))
        val job = Gson().toJson(DataPrinter("sendToPrintProtocolComandera", model, "null", "USB", "PRINTER_REGISTER", pkg, modo, "NINGUNO", "FONT_B"))
        return JSONObject(host.await { service.sendCommandToPrinter(job) }).getInt("codigoMensaje")
    }

    /**
     * Returns the whole reply, since tests also read pathImpresora from it.
     */
    private fun testConnection(model: String) = JSONObject(host.await {
        service.testConnection(Gson().toJson(DataPrinterTest("printerTest", model, "PRINTER_REGISTER", "USB", "", "")))
    })

    @Test
    fun everyModelPrintsThroughItsOwnClass() {
        // printModel, vendor id, manufacturer name, class, what reaches the printer
        val models = listOf(
            listOf("7306", 7306, "SAM4S", "PrinterSam4sUsb", "HOLA 7306"),
            listOf("8022", 8022, "Printer", "Printer3nstartUsb", "HOLA 8022"),
            listOf("8137", 8137, "Printer", "Printer3nstartUsb", "HOLA 8137"),
            listOf("1659", 1659, "Printer_8", "Printer3nstartUsb", "HOLA 1659"),
            listOf("1155", 1155, "Xprinter", "Printer3nstart005Usb", "HOLA 1155"),
            listOf("8401", 8401, "UNICOPOSCONDUCTORS", "HprtUsb", "HOLA 8401"),
            listOf("10927", 10927, "HPRT", "HprtUsb", "HOLA 10927"),
            listOf("1208", 1208, "EPSON", "PrinterEpsonUsb", "HOLA 1208"),
            listOf("1137", 1137, "USB", "Printer3nstartUsb", "HOLA 1137"),
            listOf("26728", 26728, "GAQIPL", "Printer3nstartUsb", "HOLA 26728"),
            listOf("1305ALT", 1305, "ALT", "PrinterIminI21D01", "HOLA 1305ALT"),
            listOf("1305MASUNGTechnology", 1305, "MASUNG Technology", "PrinterIminD1", "HOLA 1305MASUNGTechnology"),
            listOf("1305STAR", 1305, "STAR", "PrinterStarUsb", "\u001dv0\u0000")
        )
        // The rows are List<Any>, so the destructured values are cast before use.
        for ((model, vendor, manufacturer, className, printed) in models) {
            attach(vendor as Int, manufacturer as String)
            // Vendor 1305 is shared by ALT, MASUNG Technology and STAR, so the model string, not
            // the vendor id, chooses among PrinterIminI21D01, PrinterIminD1 and PrinterStarUsb.
            assertEquals(className, Printers.getInstance(host.app, model as String, "", "FONT_B")!!.javaClass.simpleName)
            assertEquals(model, 0, print(model, "printGeneric", "HOLA $model"))
            // For STAR the text is not found as text; the output is expected to hold the GS v 0
            // raster header instead.
            assertTrue(model, host.waitFor(host.usb, printed as String))
        }
        // An empty model and the string "null" both give no printer class.
        assertNull(Printers.getInstance(host.app, "", "", "FONT_B"))
        assertNull(Printers.getInstance(host.app, "null", "", "FONT_B"))
    }

    @Test
    fun epsonModelsPrintThroughTheEpsonLibrary() {
        attach(1208, "EPSON")
        // Model EPSON prints the test page; EPSON TM-T20 prints tickets.
        assertEquals(0, print("EPSON", "test", ""))
        assertTrue(host.waitFor(host.usb, "TEXTO DOBLE NEGRITA"))
        assertEquals(0, print("EPSON TM-T20", "printGeneric", "HOLA EPSON"))
        assertTrue(host.waitFor(host.usb, "HOLA EPSON"))
        assertEquals(0, print("EPSON TM-T20", "printGeneric", "", listOf(TicketFormatToPrint("", "CENTRO", "9,99"))))
        assertTrue(host.waitFor(host.usb, "9,99"))
        // As on the network printer, a centre-plus-right entry prints its centre text once.
        assertEquals(host.usb.text().indexOf("CENTRO"), host.usb.text().lastIndexOf("CENTRO"))
        // A ticket with no entries still answers 0.
        assertEquals(0, print("EPSON TM-T20", "printGeneric", "", emptyList()))
    }

    @Test
    fun testPageAndCashDrawerOnUsb() {
        attach(7306, "SAM4S")
        assertEquals(0, print("7306", "test", ""))
        assertTrue(host.waitFor(host.usb, "IMPRESION DE TEST"))
        val drawer = Gson().toJson(DataPrinter("openCashDrawer", "7306", "null", "USB", "PRINTER_REGISTER", "", "OPEN_CASHDRAWER", "CAJON", "FONT_B"))
        assertEquals(0, JSONObject(host.await { service.sendCommandToPrinter(drawer) }).getInt("codigoMensaje"))
        // The same ESC p 0 25 250 drawer pulse that the network printer gets.
        assertTrue(host.waitFor(host.usb, "\u001bp\u0000\u0019\u00fa"))
    }

    @Test
    fun usbTestConnectionCodesAndRawToTheStoredSlot() {
        // With no USB device attached the connection test answers 703.
        assertEquals(703, testConnection("7306").getInt("codigoMensaje"))
        attach(8137, "Printer")
        // A device of another vendor (8137) attached while 7306 is asked for answers 704.
        assertEquals(704, testConnection("7306").getInt("codigoMensaje"))
        attach(7306, "SAM4S")
        val ok = testConnection("7306")
        assertEquals(0, ok.getInt("codigoMensaje"))
        // On success, pathImpresora carries the manufacturer name of the attached device.
        assertEquals("SAM4S", ok.getString("pathImpresora"))

        val raw = byteArrayOf(0x1B, 0x40, 'R'.code.toByte(), 'A'.code.toByte(), 'W'.code.toByte(), 0x0A)
        // Raw job with an empty address; the USB device is found through the PRINTER_REGISTER
        // slot.
        val job = Gson().toJson(DataPrinter("", "7306", "", "USB", "PRINTER_REGISTER", "", "", "", "FONT_B"))
        assertEquals(0, JSONObject(host.await { service.sendRawCommandToPrinter(job, raw) }).getInt("codigoMensaje"))
        assertTrue(host.waitFor(host.usb, "RAW\n"))
        assertTrue(host.usb.bytes().contentEquals(raw))

        // The device is attached without USB permission, so printing answers 703, the same code as
        // no device.
        attach(7306, "SAM4S", permitted = false)
        assertEquals(703, print("7306", "printGeneric", "SIN PERMISO"))
    }
}
