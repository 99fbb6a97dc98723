/*
 * Drives the printer service through its PrinterServiceAIDL binder the way a client app would,
 * checking the numeric codigoMensaje in each JSON answer and the bytes that reach network,
 * Bluetooth and USB printers. Each test gets a fresh AppHost with user permissions granted and the
 * service bound, and closes it afterwards. A job is a Gson-serialized DataPrinter whose payload is
 * itself a Gson-serialized PrinterPackage of TicketPrinter lists. A network printer has to be
 * created with host.netPrinter before a NET job is sent, or the job answers 702.
 */
package com.bradetor.pos_peripheral_bridge

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage
import com.ar.calneno.printerPackpageProtocol.model.PrinterPackage.PreferenciaDeImpresion
import com.ar.calneno.printerPackpageProtocol.model.TicketFormatToPrint
import com.ar.calneno.printerPackpageProtocol.model.TicketPrinter
import com.ar.calneno.printerPackpageProtocol.model.TicketPrinter.SalidaDeImpresionEnum
import com.bradetor.Printer_Service.PrinterServiceAIDL
import com.bradetor.Printer_Service.model.DataPrinter
import com.bradetor.Printer_Service.model.DataPrinterTest
import com.bradetor.Printer_Service.model.SavePrinter
import com.bradetor.Printer_Service.service.BluetoothPermissionService
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.NetworkPrinterStandIn.Status

/** The printer service's binder jobs on the network and Bluetooth stand-ins, as a POS app binds it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbDeviceConnection::class, StandInBluetoothDevice::class])
class PrinterServiceTest {
    private lateinit var host: AppHost
    private lateinit var service: PrinterServiceAIDL
    /**
     * Default address job() uses for BT jobs; tests that want a Bluetooth printer to answer
     * register it under this same address with host.btPrinter.
     */
    private val mac = "00:11:22:33:44:55"

    @Before
    fun start() {
        // Permissions are granted before the service is bound, so every test starts with them
        // held; tests that need a denial revoke one afterwards through shadowOf(host.app).
        host = AppHost()
        host.grantUserPermissions()
        service = host.bindablePrinterService()
    }

    @After
    fun stop() = host.close()

    private fun job(
        type: String, modo: String, pkg: String = "", opt: String = "sendToPrintProtocolComandera",
        font: String = "FONT_B", cashdrawer: String = "NINGUNO", address: String = if (type == "BT") mac else "127.0.0.1"
    ) = Gson().toJson(DataPrinter(opt, "8137", address, type, "PRINTER_PRIMARY", pkg, modo, cashdrawer, font))

    /**
     * Runs the binder call inside host.await and keeps only codigoMensaje from the JSON reply, so
     * callers compare plain codes such as 0, 701 or 702.
     */
    private fun send(json: String) = JSONObject(host.await { service.sendCommandToPrinter(json) }).getInt("codigoMensaje")

    private fun text(left: String, center: String = "", right: String = "") = TicketFormatToPrint(left, center, right)

    private fun pkg(preference: PreferenciaDeImpresion, vararg tickets: TicketPrinter) = Gson().toJson(PrinterPackage(tickets.toList(), preference))

    private fun ticket(output: SalidaDeImpresionEnum, vararg entries: TicketFormatToPrint) = TicketPrinter(entries.toList(), output)

    @Test
    fun printGenericPrintsEveryKindOfEntry() {
        // Created before the job is sent; without a network printer the same job answers 702, as
        // printAnswersTellConnectionPaperAndCover shows.
        val printer = host.netPrinter()
        val png = host.app.resources.openRawResource(R.raw.pya_logo_new_328_80_24b).readBytes()
        val entries = arrayOf(
            TicketFormatToPrint(true),
            TicketFormatToPrint('='),
            TicketFormatToPrint().apply { setBarcodePrinterModel("9318011004391", TicketFormatToPrint.BarcodeTypeEnum.EAN13) },
            TicketFormatToPrint().apply { setBarcodePrinterModel("96385074", TicketFormatToPrint.BarcodeTypeEnum.EAN8) },
            TicketFormatToPrint().apply { setQrPrinterModel("QR-DATA", 250) },
            TicketFormatToPrint().apply { setImgPrinterModel(png) },
            text("SOLO"), text("", "CENTRO"), text("", "", "DERECHA"),
            text("TOTAL", "", "12,50"), text("2", "Cafe", "3,00"),
            text("NEGRITA").apply { setIsBold() }, text("DOBLE NEGRITA").apply { setIsDoubleBold() },
            TicketFormatToPrint("GRANDE", "", "", 2, 2)
        )
        // One MOSTRADOR package with a single PRINCIPAL ticket carrying every entry kind, so all
        // of them go to the one network printer.
        assertEquals(0, send(job("NET", "printGeneric", pkg(PreferenciaDeImpresion.MOSTRADOR, ticket(SalidaDeImpresionEnum.PRINCIPAL, *entries)))))
        val out = printer.sink.text()
        // The '=' separator entry comes out as a run of 48 characters ended by a newline.
        assertTrue(out.contains("=".repeat(48) + "\n"))
        // GS k with type 67 and length 13 for the EAN-13 entry, matching what the Epson Printer's
        // addBarcode builds; the EAN-8 check below uses type 68 and length 8.
        assertTrue(out.contains("\u001dk\u0043\u000d9318011004391"))
        assertTrue(out.contains("\u001dk\u0044\u000896385074"))
        // QR store then print: the length field 10 is the 7 bytes of "QR-DATA" plus 3 header
        // bytes.
        assertTrue(out.contains("\u001d(k\u000a\u00001P0QR-DATA\u001d(k\u0003\u00001Q0"))
        assertTrue(out.contains("\u001dv0\u0000"))
        assertTrue(out.contains("SOLO\n") && out.contains("CENTRO") && out.contains("DERECHA"))
        // With FONT_B a line is 64 columns: 5 for TOTAL, 54 spaces, 5 for 12,50.
        assertTrue(out.contains("TOTAL" + " ".repeat(64 - 10) + "12,50"))
        // A three-part line also fills 64 columns: 1 + 38 spaces + 5 (" Cafe") + 11 spaces + 4 + 5
        // trailing spaces.
        assertTrue(out.contains("2" + " ".repeat(64 - 26) + " Cafe" + " ".repeat(11) + "3,00" + " ".repeat(5)))
        // Bold, double-strike and doubled-size selectors from the bold, double-bold and 2x2
        // entries.
        assertTrue(out.contains("\u001bE\u0001") && out.contains("\u001bG\u0001") && out.contains("\u001d!\u0011"))
        // FONT_B is selected with ESC M 1; the FONT_A job below expects ESC M 0.
        assertTrue(out.contains("\u001bM\u0001"))
        // Cut command, the same GS V 66 0 the Epson Printer's addCut writes.
        assertTrue(out.contains("\u001dVB\u0000"))

        // A new network printer takes the next job, so this output holds only the FONT_A ticket.
        val fontA = host.netPrinter()
        assertEquals(0, send(job("NET", "printGeneric", pkg(PreferenciaDeImpresion.MOSTRADOR, ticket(SalidaDeImpresionEnum.PRINCIPAL, text("TOTAL", "", "12,50"))), font = "FONT_A")))
        assertTrue(fontA.sink.text().contains("\u001bM\u0000"))
        // FONT_A narrows the line to 48 columns: 5 + 38 spaces + 5.
        assertTrue(fontA.sink.text().contains("TOTAL" + " ".repeat(48 - 10) + "12,50"))
    }

    @Test
    fun preferenceSelectsTheOutputsPrinted() {
        val tickets = arrayOf(
            ticket(SalidaDeImpresionEnum.PRINCIPAL, text("P-UNO")),
            ticket(SalidaDeImpresionEnum.SECUNDARIA, text("S-DOS")),
            ticket(SalidaDeImpresionEnum.ADICIONAL, text("A-TRES"))
        )
        // Which ticket texts each preference must print: one output each for MOSTRADOR, COCINA and
        // ADICIONAL, all three for TODAS.
        val expected = mapOf(
            PreferenciaDeImpresion.MOSTRADOR to listOf("P-UNO"), PreferenciaDeImpresion.COCINA to listOf("S-DOS"),
            PreferenciaDeImpresion.ADICIONAL to listOf("A-TRES"), PreferenciaDeImpresion.TODAS to listOf("P-UNO", "S-DOS", "A-TRES")
        )
        for ((preference, printed) in expected) {
            val printer = host.netPrinter()
            assertEquals(0, send(job("NET", "printGeneric", pkg(preference, *tickets))))
            val out = printer.sink.text()
            // The message names the preference and text, so a failure shows which pairing printed
            // or dropped a ticket wrongly.
            for (name in listOf("P-UNO", "S-DOS", "A-TRES")) assertEquals("$preference $name", name in printed, out.contains(name))
            // Closed so the next preference's output lands on its own new printer and is not mixed
            // with this one.
            printer.close()
        }
    }

    @Test
    fun testPageOnNetworkAndBluetooth() {
        val printer = host.netPrinter()
        assertEquals(0, send(job("NET", "test")))
        assertTrue(printer.sink.text().contains("IMPRESION DE TEST"))
        // Registers a Bluetooth printer at the default mac so the BT test page below has a device
        // to reach.
        host.btPrinter("RPT006", mac)
        assertEquals(0, send(job("BT", "test")))
        assertTrue(host.waitFor(host.bt, "TEXTO DOBLE NEGRITA"))
    }

    @Test
    fun pyaTicketPrintsLogoThenMarkedSections() {
        val printer = host.netPrinter()
        // PYA markup: %%c, %%d, %%b and %%r mark sections, /r separates them; the asserts below
        // expect centre and right alignment, doubled size, bold text joined into the line, and no
        // %% left over.
        val pya = "%%cTITULO/r%%dDOBLE ALTO/rlinea %%bnegrita/r%%rDERECHA"
        assertEquals(0, send(job("NET", "PYA", pya, opt = "sendToPrintPYA")))
        val out = printer.sink.text()
        val logo = out.indexOf("\u001dv0\u0000")
        // The logo raster must come before the first text, so indexOf of the raster lies in 0
        // until the index of TITULO.
        assertTrue(logo in 0 until out.indexOf("TITULO"))
        assertTrue(out.contains("\u001ba\u0001") && out.contains("\u001ba\u0002") && out.contains("\u001d!\u0011"))
        assertTrue(out.contains("linea negrita") && out.contains("DERECHA") && !out.contains("%%"))
        // The same PYA text sent with the default option, not sendToPrintPYA, still answers 0.
        assertEquals(0, send(job("NET", "PYA", pya)))
    }

    @Test
    fun cashDrawerOpensUnlessNone() {
        val printer = host.netPrinter()
        // Drawer pulse bytes, ESC p 0 25 250, as the Epson Printer's addPulse writes them.
        val pulse = "\u001bp\u0000\u0019\u00fa"
        // With the openCashDrawer option, drawer NINGUNO sends no pulse while CAJON does.
        assertEquals(0, send(job("NET", "OPEN_CASHDRAWER", opt = "openCashDrawer", cashdrawer = "NINGUNO")))
        assertFalse(printer.sink.text().contains(pulse))
        assertEquals(0, send(job("NET", "OPEN_CASHDRAWER", opt = "openCashDrawer", cashdrawer = "CAJON")))
        assertTrue(printer.sink.text().contains(pulse))
        val other = host.netPrinter()
        // Mode OPEN_CASHDRAWER with the default option and drawer NINGUNO still sends the pulse.
        assertEquals(0, send(job("NET", "OPEN_CASHDRAWER")))
        assertTrue(other.sink.text().contains(pulse))
    }

    @Test
    fun printAnswersTellConnectionPaperAndCover() {
        val ticket = pkg(PreferenciaDeImpresion.MOSTRADOR, ticket(SalidaDeImpresionEnum.PRINCIPAL, text("X")))
        // No network printer exists yet, so this answers 702; after it, NO_PAPER gives 708,
        // COVER_OPEN 709 and OK 0.
        assertEquals(702, send(job("NET", "printGeneric", ticket)))
        val printer = host.netPrinter(Status.NO_PAPER)
        assertEquals(708, send(job("NET", "printGeneric", ticket)))
        printer.status = Status.COVER_OPEN
        assertEquals(709, send(job("NET", "printGeneric", ticket)))
        printer.status = Status.OK
        assertEquals(0, send(job("NET", "printGeneric", ticket)))
        // A payload that is not JSON answers 702 as well.
        assertEquals(702, send(job("NET", "printGeneric", "{no es json")))
        // An empty Bluetooth address answers 705 before any device is looked up.
        assertEquals(705, send(job("BT", "printGeneric", ticket, address = "")))

        host.btPrinter("RPT006", mac)
        assertEquals(0, send(job("BT", "printGeneric", ticket)))
        // Keeps the latest Bluetooth link so the next job to another address can be shown to
        // disconnect it.
        val firstLink = StandInBluetoothDevice.drained.last()
        assertEquals(0, send(job("BT", "printGeneric", ticket, address = "00:11:22:33:44:66")))
        assertFalse(firstLink.isConnected)
        // An address that is not a valid MAC, such as ZZ, answers 705.
        assertEquals(705, send(job("BT", "printGeneric", ticket, address = "ZZ")))
    }

    @Test
    fun requestsWithNothingToPrintStillAnswer() {
        val test = { json: String -> JSONObject(host.await { service.testConnection(json) }).getInt("codigoMensaje") }
        // An empty request, an unknown option, and a PYA job with no text all answer 701;
        // saveDevicePrinter answers 0 without printing.
        assertEquals(701, send(""))
        assertEquals(701, send(job("NET", "printGeneric", opt = "otra")))
        assertEquals(701, send(job("NET", "PYA", "", opt = "sendToPrintPYA")))
        assertEquals(0, send(job("NET", "saveDevicePrinter")))
        assertEquals(701, test(""))
        // testConnection with type WIFI answers 701.
        assertEquals(701, test(Gson().toJson(DataPrinterTest("printerTest", "8137", "PRINTER_REGISTER", "WIFI", "", ""))))
    }

    @Test
    fun linesKeepTheirPlaceWidthAndHeight() {
        val printer = host.netPrinter()
        val entries = arrayOf(text("", "CENTRO", "9,99"), text("1x", "Cafe"), text("L".repeat(60), "", "99,99"))
        assertEquals(0, send(job("NET", "printGeneric", pkg(PreferenciaDeImpresion.MOSTRADOR, ticket(SalidaDeImpresionEnum.PRINCIPAL, *entries)))))
        val out = printer.sink.text()
        // Centre text starts after 24 spaces and the right value fills the line to 64 columns: 24
        // + 6 + 30 + 4.
        assertTrue(out.contains(" ".repeat(24) + "CENTRO" + " ".repeat(64 - 34) + "9,99"))
        // The centre text appears once, so a line with centre and right parts is not printed
        // twice.
        assertEquals(out.indexOf("CENTRO"), out.lastIndexOf("CENTRO"))
        assertTrue(out.contains("1x" + " ".repeat(20) + "Cafe" + " ".repeat(22)))
        // A 60-character left text is followed directly by its right value, with no padding
        // between them.
        assertTrue(out.contains("L".repeat(56)) && out.contains("LLLL99,99"))

        val pya = host.netPrinter()
        assertEquals(0, send(job("NET", "PYA", "%%dUNO/r%%dDOS", opt = "sendToPrintPYA")))
        val sections = pya.sink.text()
        // Each %%d section carries its own doubled-size selector, so one lies between UNO and DOS.
        assertTrue(sections.substring(sections.indexOf("UNO"), sections.indexOf("DOS")).contains("\u001d!\u0011"))
    }

    @Test
    fun rawCommandsReachNetworkBluetoothAndUsbPrinters() {
        // ESC @ followed by RAW and a newline; the sink must hold exactly these bytes, with
        // nothing added.
        val raw = byteArrayOf(0x1B, 0x40, 'R'.code.toByte(), 'A'.code.toByte(), 'W'.code.toByte(), 0x0A)
        val printer = host.netPrinter()
        val reply = { json: String -> JSONObject(host.await { service.sendRawCommandToPrinter(json, raw) }).getInt("codigoMensaje") }
        assertEquals(0, reply(job("NET", "")))
        assertTrue(host.waitFor(printer.sink, "RAW\n"))
        assertTrue(printer.sink.bytes().contentEquals(raw))
        printer.close()
        // Once the printer is closed, the same raw job answers 702.
        assertEquals(702, reply(job("NET", "")))

        host.btPrinter("RPT006", mac)
        assertEquals(0, reply(job("BT", "")))
        assertTrue(host.waitFor(host.bt, "\u001b@RAW\n"))

        val device = host.usbPrinter(7306, "SAM4S")
        // changePrinter stores the attached device's name in the PRINTER_PRIMARY slot, which the
        // USB raw job reads.
        assertEquals("OK", service.changePrinter(Gson().toJson(SavePrinter("7306", device.deviceName, "PRINTER_PRIMARY"))))
        val usbJob = Gson().toJson(DataPrinter("", "7306", "", "USB", "PRINTER_PRIMARY", "", "", "", "FONT_B"))
        assertEquals(0, reply(usbJob))
        assertTrue(host.waitFor(host.usb, "\u001b@RAW\n"))
        assertTrue(host.usb.bytes().contentEquals(raw))
        // Points the slot at a path with no device attached, so the same raw job answers 703.
        service.changePrinter(Gson().toJson(SavePrinter("7306", "/dev/bus/usb/009/009", "PRINTER_PRIMARY")))
        assertEquals(703, reply(usbJob))
    }

    @Test
    fun testConnectionOnBluetoothAndOtherOptions() {
        host.btPrinter("RPT006", mac)
        val test = { type: String, address: String, opt: String ->
            JSONObject(host.await { service.testConnection(Gson().toJson(DataPrinterTest(opt, "8137", "PRINTER_REGISTER", type, address, ""))) })
                .getInt("codigoMensaje")
        }
        assertEquals(0, test("BT", mac, "printerTest"))
        assertEquals(705, test("BT", "", "printerTest"))
        assertEquals(705, test("BT", "ZZ", "printerTest"))
        assertEquals(701, test("NET", "127.0.0.1", "otra"))
        // Denying BLUETOOTH_SCAN makes the Bluetooth test answer 707 and, once the main looper is
        // pumped, starts BluetoothPermissionService.
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(707, test("BT", mac, "printerTest"))
        host.pump()
        assertTrue(BluetoothPermissionService::class.java.name in host.services)
    }

    @Test
    fun printerListsAndSlots() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val first = adapter.getRemoteDevice(mac).also { shadowOf(it).setName("RPT006") }
        val second = adapter.getRemoteDevice("00:11:22:33:44:66").also { shadowOf(it).setName("RPT006") }
        shadowOf(adapter).setBondedDevices(setOf(first, second))
        val bonded = JSONObject(service.btPrinters).getJSONObject("btDevices")
        // Two bonded devices share the name RPT006; the second gets the suffix " (1)". A set is
        // compared, so which address gets which name is not assumed.
        assertEquals(setOf("RPT006", "RPT006 (1)"), setOf(bonded.getString(mac), bonded.getString("00:11:22:33:44:66")))
        // The printer list is a JSON array whose first entry has an empty place and the name
        // NINGUNA.
        assertTrue(service.printers.startsWith("[{\"place\":\"\",\"name\":\"NINGUNA\""))
        assertEquals("not use", service.connectedUsbPrinters)
        // A slot name other than PRINTER_PRIMARY or PRINTER_REGISTER is still answered with OK.
        assertEquals("OK", service.changePrinter(Gson().toJson(SavePrinter("7306", "/dev/x", "OTRO"))))

        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Without BLUETOOTH_CONNECT the bonded list holds an Error key in place of devices.
        assertTrue(JSONObject(service.btPrinters).getJSONObject("btDevices").has("Error"))
    }
}
