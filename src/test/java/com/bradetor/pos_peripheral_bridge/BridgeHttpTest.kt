package com.bradetor.pos_peripheral_bridge

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.util.Base64
import android.widget.ImageButton
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.bradetor.Printer_Service.service.PrinterServiceReport
import standin.NetworkPrinterStandIn
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

/** The bridge's HTTP jobs, through the app as it joins itself: server, client, bound service, printer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbDeviceConnection::class, StandInBluetoothDevice::class])
class BridgeHttpTest {
    private lateinit var host: AppHost
    /**
     * The path is the loopback address, where netPrinter() listens on port 9100.
     */
    private val netPrinter = JSONObject().put("name", "CAJA (NET)").put("model", "8137").put("path", "127.0.0.1")

    @Before
    fun start() {
        host = AppHost()
        // The permissions are granted first so launch asks for nothing, and the service is made
        // bindable before launch so the bridge's bind of action servicePrinterBinder resolves.
        host.grantUserPermissions()
        host.bindablePrinterService()
        host.launch()
    }

    @After
    fun stop() = host.close()

    /**
     * Sends the JSON as the body with AppHost.http's default application/json content type.
     */
    private fun post(path: String, body: JSONObject) = host.http("POST", path, body.toString())

    /**
     * Only for replies whose body is a JSON object; plain bodies such as missing-printer are
     * compared as text instead, since JSONObject would throw on them.
     */
    private fun code(reply: AppHost.Reply) = JSONObject(reply.body).getInt("codigoMensaje")

    @Test
    fun healthPreflightAndWrongRoutesAnswerWithCors() {
        val health = host.http("GET", "/health")
        assertEquals(200, health.code)
        assertEquals("ok", health.body)
        assertEquals(204, host.http("OPTIONS", "/print-text").code)
        val wrongMethod = host.http("GET", "/print")
        // GET on /print answers 405, while a route that does not exist answers 404.
        assertEquals(405, wrongMethod.code)
        val unknown = host.http("POST", "/nope", "{}")
        assertEquals(404, unknown.code)
        // Each of these replies, including the 405 and 404 errors, carries
        // Access-Control-Allow-Origin set to *.
        for (reply in listOf(health, wrongMethod, unknown)) {
            assertEquals(listOf("*"), reply.headers["Access-Control-Allow-Origin"])
        }
    }

    @Test
    fun printerServiceAndPrinterLists() {
        // The printers are attached before the list calls, so both appear in the answers below.
        host.usbPrinter(7306, "SAM4S")
        host.btPrinter("RPT006", "00:11:22:33:44:55")
        assertEquals("installed", host.http("POST", "/check-printer-service").body)

        val printers = JSONArray(host.http("POST", "/list-printers").body)
        // The list is checked in this order: NINGUNA first, the USB printer next and the Bluetooth
        // printer last.
        assertEquals("NINGUNA", printers.getJSONObject(0).getString("name"))
        val usb = printers.getJSONObject(1)
        assertEquals("SAM4S (USB)", usb.getString("name"))
        assertTrue(usb.getBoolean("isUsb"))
        assertEquals("3NSTAR RPT006 (BT)", printers.getJSONObject(printers.length() - 1).getString("name"))

        val devices = JSONObject(host.http("POST", "/list-bt-devices").body).getJSONArray("devices")
        assertEquals("00:11:22:33:44:55", devices.getJSONObject(0).getString("address"))
        assertEquals("RPT006", devices.getJSONObject(0).getString("name"))

        // Revoking BLUETOOTH_CONNECT turns the device list into an error object instead of a list.
        shadowOf(host.app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("missing-permission", JSONObject(host.http("POST", "/list-bt-devices").body).getString("error"))
    }

    @Test
    fun printerServiceNotInstalledWhenItCannotBeBound() {
        // The service cannot be bound once this is declared, so the check answers not-installed
        // and the printer list is an empty JSON array.
        shadowOf(host.app).declareComponentUnbindable(ComponentName(host.app, PrinterServiceReport::class.java))
        assertEquals("not-installed", host.http("POST", "/check-printer-service").body)
        assertEquals("[]", host.http("POST", "/list-printers").body)
    }

    @Test
    fun testConnectionAnswersForNetworkPrinter() {
        val printer = host.netPrinter()
        // The reply gives 0 while the printer listens and 702 once it is closed; a body with no
        // printer key gives the plain text missing-printer.
        assertEquals(0, code(post("/test-connection", JSONObject().put("printer", netPrinter))))
        printer.close()
        assertEquals(702, code(post("/test-connection", JSONObject().put("printer", netPrinter))))
        assertEquals("missing-printer", post("/test-connection", JSONObject()).body)
        assertTrue(notificationTexts().any { it.contains("prueba de conexión", ignoreCase = true) })
    }

    @Test
    fun printTextWrapsPrintsAndCuts() {
        val printer = host.netPrinter()
        assertEquals(0, code(post("/print-text", JSONObject().put("printer", netPrinter).put("text", "hola mundo " + "A".repeat(60)))))
        val printed = printer.sink.text()
        assertTrue(printed.contains("hola mundo"))
        // Cut at 48 into two lines; the first, printed double width, keeps 32 and continues on a spacer line.
        assertEquals(listOf(32, 16, 12), Regex("A+").findAll(printed).map { it.value.length }.toList())
        assertTrue(printed.contains("\u001dVB\u0000"))
        // Text made only of whitespace is refused with empty-text.
        assertEquals("empty-text", post("/print-text", JSONObject().put("printer", netPrinter).put("text", "  ")).body)
        // Without a printer key the plain missing-printer body comes back instead of a JSON reply.
        assertEquals("missing-printer", post("/print-text", JSONObject().put("text", "x")).body)
    }

    @Test
    fun formEncodedBodyIsReadAsJson() {
        val printer = host.netPrinter()
        val body = JSONObject().put("printer", netPrinter).put("text", "hola curl").toString()
        // The body is JSON even though the content type says form-encoded, and the job still
        // prints.
        val reply = host.http("POST", "/print-text", body, "application/x-www-form-urlencoded")
        assertEquals(0, code(reply))
        assertTrue(printer.sink.text().contains("hola curl"))
    }

    @Test
    fun printLogoSendsRasterImage() {
        val printer = host.netPrinter()
        val png = host.app.resources.openRawResource(R.raw.pya_logo_new_328_80_24b).readBytes()
        // NO_WRAP keeps the base64 text on one line.
        val body = JSONObject().put("printer", netPrinter).put("base64", Base64.encodeToString(png, Base64.NO_WRAP))
        assertEquals(0, code(post("/print-logo1", body)))
        assertTrue(printer.sink.text().contains("\u001dv0\u0000"))
        assertEquals("missing-base64", post("/print-logo1", JSONObject().put("printer", netPrinter)).body)
        // A single character is not valid base64, while the missing-printer case uses AAAA, which
        // decodes, so only the printer is lacking there.
        assertEquals("invalid-base64", post("/print-logo1", JSONObject().put("printer", netPrinter).put("base64", "A")).body)
        assertEquals("missing-printer", post("/print-logo1", JSONObject().put("base64", "AAAA")).body)
    }

    @Test
    fun printRawSendsExactlyTheBytes() {
        val printer = host.netPrinter()
        val raw = byteArrayOf(0x1B, 0x40, 'R'.code.toByte(), 'A'.code.toByte(), 'W'.code.toByte(), 0x0A, 0x1D, 0x56, 0x00)
        // stringDataPrinter holds a JSON object serialized to a string inside the outer JSON body.
        val dataPrinter = JSONObject().put("printerType", "NET").put("ethernet", "127.0.0.1").put("printModel", "8137").toString()
        val body = JSONObject().put("stringDataPrinter", dataPrinter).put("rawCommandBase64", Base64.encodeToString(raw, Base64.NO_WRAP))
        assertEquals(0, code(post("/print-raw", body)))
        // waitFor polls the sink up to 10 s for the trailing bytes, since they can arrive after
        // the reply; the exact-equality check that follows then shows nothing was added before or
        // after them.
        assertTrue(host.waitFor(printer.sink, "\u001dV\u0000"))
        assertTrue(printer.sink.bytes().contentEquals(raw))
        assertTrue(notificationTexts().any { it.contains("Imprimiendo en la impresora NET") })
        assertEquals("missing-stringDataPrinter", post("/print-raw", JSONObject().put("rawCommandBase64", "AAAA")).body)
        assertEquals("missing-rawCommandBase64", post("/print-raw", JSONObject().put("stringDataPrinter", dataPrinter)).body)
        // The same one-character base64 as in the logo test gives invalid-base64 on this route.
        assertEquals("invalid-base64", post("/print-raw", JSONObject().put("stringDataPrinter", dataPrinter).put("rawCommandBase64", "A")).body)
    }

    @Test
    fun printTestModePrintsTestPage() {
        val printer = host.netPrinter()
        assertEquals(0, code(post("/print", JSONObject().put("mode", "test").put("printer", netPrinter))))
        assertTrue(printer.sink.text().contains("IMPRESION DE TEST"))
        // Mode ticket answers with the plain body ok instead of a JSON reply.
        assertEquals("ok", post("/print", JSONObject().put("mode", "ticket").put("printer", netPrinter)).body)
        assertEquals("missing-printer", post("/print", JSONObject().put("mode", "test")).body)
    }

    @Test
    fun errorOverlayShowsClosesAndDismissesItself() {
        // The overlay shows the text passed in EXTRA_MESSAGE.
        val intent = android.content.Intent(host.app, ErrorOverlayActivity::class.java).putExtra(ErrorOverlayActivity.EXTRA_MESSAGE, "Sin papel")
        val shown = Robolectric.buildActivity(ErrorOverlayActivity::class.java, intent).setup().get()
        assertEquals("Sin papel", shown.findViewById<TextView>(R.id.error_message).text.toString())
        shown.findViewById<ImageButton>(R.id.btn_close).performClick()
        assertTrue(shown.isFinishing)

        val waiting = Robolectric.buildActivity(ErrorOverlayActivity::class.java, intent).setup().get()
        // At 3900 ms the overlay is still open and after 200 ms more, 4100 in all, it has
        // finished, so it closes itself between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertTrue(!waiting.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(waiting.isFinishing)

        // Without a message the overlay finishes as soon as it is set up.
        val empty = android.content.Intent(host.app, ErrorOverlayActivity::class.java)
        assertTrue(Robolectric.buildActivity(ErrorOverlayActivity::class.java, empty).setup().get().isFinishing)
    }

    @Test
    fun bridgeThatCannotListenShowsErrorOverlayAndCanStartLater() {
        // Closing the host first destroys its services, so port 9123 is free for the socket bound
        // below.
        host.close()
        // A server built with fixed answers, used only to show that the port can be taken once it
        // is free.
        val bridge = LocalBridgeServer(9123, { "" }, { "" }, { "" }, { "" }, { true }, { "" }, { "" }, { "" })
        ServerSocket().use { busy ->
            busy.reuseAddress = true
            busy.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 9123))
            Robolectric.buildService(PrintBridgeService::class.java).create()
            // The started activity is read from the queue without pump, so the overlay is checked
            // but never created.
            val started = shadowOf(host.app).nextStartedActivity
            assertEquals(ErrorOverlayActivity::class.java.name, started.component!!.className)
            assertEquals(host.app.getString(R.string.notif_service_error), started.getStringExtra(ErrorOverlayActivity.EXTRA_MESSAGE))
            // While the socket holds the port, starting this server fails as well.
            assertTrue(runCatching { bridge.start() }.isFailure)
        }
        // The socket is closed once use ends, so start now succeeds and the health request is
        // answered by this server; stop in finally frees the port for the next test.
        bridge.start()
        try {
            assertEquals("ok", host.http("GET", "/health").body)
        } finally {
            bridge.stop()
        }
    }

    /**
     * Takes EXTRA_TEXT from every posted notification; a notification with no text yields the
     * string "null".
     */
    private fun notificationTexts() = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
}
