/*
 * Runs a foreground Android service that owns a LocalBridgeServer on a fixed port and answers its
 * callbacks by turning JSON request bodies into payloads for PrinterServiceClient. onCreate
 * creates the notification channel and enters the foreground first. It then builds the server with
 * one lambda per request kind, starts it, and updates the notification to active or error. Most
 * print lambdas parse the body, map its printer object through PrinterUtils, build a nested JSON
 * payload and return the client's reply, or a short status string such as missing-printer or
 * error. onDestroy stops and drops the server.
 */
package com.bradetor.pos_peripheral_bridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import org.json.JSONArray
import org.json.JSONObject

class PrintBridgeService : Service() {

    /**
     * Assigned in onCreate and cleared in onDestroy, so onDestroy stops the same instance that
     * onCreate built.
     */
    private var bridgeServer: LocalBridgeServer? = null
    private val tag = "PoCPrintBridge"

    private val channelId = "print_bridge"
    /**
     * The two ids are kept apart so event notifications replace each other without overwriting the
     * ongoing foreground notification.
     */
    private val foregroundNotificationId = 1001
    private val eventNotificationId = 1002

    /**
     * Handed to LocalBridgeServer in onCreate; clients of the bridge have to use this same value.
     */
    private val port = 9123

    /**
     * Returns a JSON string in every case: either {"devices":[...]} with a name and address per
     * bonded device, or an object with an error key. Because failures are folded into JSON,
     * onListBtDevices can pass the result straight back.
     */
    private fun listBondedBluetoothDevicesJson(): String {
        return try {
            // From Android 12 (API 31), reading bonded devices needs the runtime BLUETOOTH_CONNECT
            // permission. Without it, an error object naming the permission is returned before the
            // adapter is touched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return JSONObject().put("error", "missing-permission").put("permission", "BLUETOOTH_CONNECT").toString()
                }
            }

            // A device with no Bluetooth gives a null adapter, which is reported as an empty
            // devices list rather than as an error.
            val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
                ?: return JSONObject().put("devices", JSONArray()).toString()

            // Caught on its own so a denied permission reports security-exception instead of the
            // generic exception shape at the end.
            val bonded = try {
                adapter.bondedDevices
            } catch (_: SecurityException) {
                return JSONObject().put("error", "security-exception").toString()
            }

            val arr = JSONArray()
            // Null names or addresses become empty strings, so every entry carries both keys; a
            // bonded device without a name gives "name":"".
            for (d in bonded) {
                arr.put(
                    JSONObject()
                        .put("name", d.name ?: "")
                        .put("address", d.address ?: "")
                )
            }
            JSONObject().put("devices", arr).toString()
        } catch (e: Exception) {
            Log.e(tag, "Error listando BT bonded: ${e.message}", e)
            JSONObject().put("error", "exception").put("message", e.message ?: "").toString()
        }
    }

    /**
     * Wraps PrinterUtils.mapSelectedPrinter and logs both the incoming name, model and path and
     * the mapped printerType, ethernet and printModel. A wrong mapping can then be traced from the
     * log; the mapped value is returned unchanged.
     */
    private fun mapSelectedPrinterForService(printerObj: JSONObject): PrinterUtils.SelectedPrinter {
        val mapped = PrinterUtils.mapSelectedPrinter(printerObj)
        Log.i(
            tag,
            "printer recibido: " +
                "name='${printerObj.optString("name", "")}' " +
                "model='${printerObj.optString("model", "")}' " +
                "path='${printerObj.optString("path", "")}'"
        )
        Log.i(
            tag,
            "mapeo printer -> " +
                "printerType='${mapped.printerType}' " +
                "ethernet='${mapped.ethernet}' " +
                "printModel='${mapped.printModel}'"
        )
        return mapped
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again and so builds and starts a new server.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(tag, "PrintBridgeService.onStartCommand action=${intent?.action}")
        // No control commands are handled; just keep it running.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        Log.e(tag, "PrintBridgeService.onCreate")

        createNotificationChannelIfNeeded()
        // Must follow channel creation, because on Android 8+ the notification needs an existing
        // channel. It runs before the server starts, so the service is in the foreground even if
        // starting fails.
        startForeground(foregroundNotificationId, buildForegroundNotification(getString(R.string.notif_service_starting)))

        // Each lambda gets the request body as a string and returns the reply; the service check
        // returns a Boolean instead. The print and connection lambdas catch their own exceptions
        // and answer error.
        bridgeServer = LocalBridgeServer(
            port = port,
            onPrintJob = { json ->
                Log.e(tag, "Print job recibido (len=${json.length})")

                try {
                    val obj = JSONObject(json)
                    // Only mode test reaches the printer service; any other or missing mode is
                    // answered with ok and nothing is sent.
                    val mode = obj.optString("mode", "")

                    if (mode == "test") {
                        // return@LocalBridgeServer leaves only this lambda, making missing-printer
                        // its reply.
                        val printerObj = obj.optJSONObject("printer") ?: return@LocalBridgeServer "missing-printer"
                        val sel = mapSelectedPrinterForService(printerObj)

                        // Test: API: sendCommandToPrinter, modo: test, cashdrawer: NINGUNO, fontType: FONT_B
                        val printerPayload = JSONObject()
                            .put("opt", "sendToPrintProtocolComandera")
                            .put("printModel", sel.printModel)
                            .put("ethernet", sel.ethernet)
                            .put("printerType", sel.printerType)
                            .put("printerOut", "PRINTER_REGISTER")
                            .put("printerPackage", "null")
                            .put("modo", "test")
                            .put("cashdrawer", "NINGUNO")
                            .put("fontType", "FONT_B")
                            .toString()

                        Log.i(tag, "envio esto al printer service app (TEST IMPRESION / sendCommandToPrinter): $printerPayload")
                        val client = PrinterServiceClient(this)
                        // Waits up to 20000 ms. A null reply is sent back as the literal string
                        // null, not as an empty body.
                        val res = client.sendCommandToPrinterJson(20000, printerPayload)
                        Log.i(tag, "el printer service me responde esto (TEST IMPRESION): ${res ?: "null"}")
                        return@LocalBridgeServer res ?: "null"
                    }

                    "ok"
                } catch (e: Exception) {
                    Log.e(tag, "Error en /print: ${e.message}", e)
                    "error"
                }
            },
            onPrintText = { json ->
                try {
                    val obj = JSONObject(json)
                    val printerObj = obj.optJSONObject("printer") ?: return@LocalBridgeServer "missing-printer"

                    // Trimmed first, so whitespace-only text is rejected as empty-text.
                    val text = obj.optString("text", "").trim()
                    if (text.isEmpty()) return@LocalBridgeServer "empty-text"

                    // Splits the text into lines of at most 48 characters, going by the argument
                    // name; each line becomes its own format entry below.
                    val wrapped = PrinterUtils.wrapTextForPrinter(text = text, maxCharsPerLine = 48)
                    val sel = mapSelectedPrinterForService(printerObj)

                    // One template is built, then copied per line by serializing and reparsing it,
                    // so setting mTextAlignLeft on one copy leaves the others untouched. The
                    // lineFeed object, by contrast, is the same instance put after every line.
                    val template = PrinterUtils.buildTextLinePrinterPackageJson(text = text)

                    val lineFeed = PrinterUtils.buildLineFeedJson()
                    val formatList = JSONArray()
                    for (line in wrapped) {
                        formatList.put(JSONObject(template.toString()).put("mTextAlignLeft", line))
                        formatList.put(lineFeed)
                    }
                    // Adds four line feeds after the last line; three wrapped lines give 3×2 + 4 =
                    // 10 entries.
                    repeat(4) { formatList.put(lineFeed) }

                    val printer = JSONObject()
                        .put("mSalidaDeImpresion", "PRINCIPAL")
                        .put("mTicketFormatToPrintList", formatList)

                    // Serialized to a string and put into the outer payload as escaped JSON text,
                    // not as a nested object.
                    val printerPackage = JSONObject()
                        .put("mPreferenciaDeImpresion", "MOSTRADOR")
                        .put("mTicketPrinters", JSONArray().put(printer))

                    val printerPayload = JSONObject()
                        .put("opt", "sendToPrintProtocolComandera")
                        .put("printModel", sel.printModel)
                        .put("ethernet", sel.ethernet)
                        .put("printerType", sel.printerType)
                        .put("printerOut", "CUSTOM_WORKSTATION")
                        .put("printerPackage", printerPackage.toString())
                        .put("modo", "printGeneric")
                        .put("cashdrawer", "NINGUNO")
                        .put("fontType", "FONT_B")
                        .toString()

                    Log.i(tag, "envio esto al printer service app (PRINT TEXT / sendCommandToPrinter): $printerPayload")
                    val client = PrinterServiceClient(this)
                    val res = client.sendCommandToPrinterJson(20000, printerPayload)
                    Log.i(tag, "el printer service me responde esto (PRINT TEXT): ${res ?: "null"}")
                    res ?: "null"
                } catch (e: Exception) {
                    Log.e(tag, "Error en /print-text: ${e.message}", e)
                    "error"
                }
            },
            onPrintLogo1 = { json ->
                try {
                    val obj = JSONObject(json)
                    val printerObj = obj.optJSONObject("printer") ?: return@LocalBridgeServer "missing-printer"

                    // Trimmed, so whitespace-only input counts as missing-base64.
                    val base64 = obj.optString("base64", "").trim()
                    if (base64.isEmpty()) return@LocalBridgeServer "missing-base64"

                    // android.util.Base64.decode throws IllegalArgumentException on malformed
                    // input. That is answered with invalid-base64 before the printer is mapped.
                    val bytes = try {
                        android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
                    } catch (e: Exception) {
                        Log.e(tag, "Base64 inválido en print-logo1: ${e.message}", e)
                        return@LocalBridgeServer "invalid-base64"
                    }

                    // Byte.toInt keeps the sign, so a byte 0xFF is written as -1.
                    val mImgToPrint = JSONArray().apply {
                        for (b in bytes) put(b.toInt()) // -128..127 correctos
                    }

                    val sel = mapSelectedPrinterForService(printerObj)

                    // A single image entry holding the decoded bytes. Bold, barcode, QR and
                    // line-feed flags are all false; height and width are 1.
                    val firstItem = JSONObject()
                        .put("mHeight", 1)
                        .put("mIsBarcodeToPrint", false)
                        .put("mIsBold", false)
                        .put("mIsDoubleBold", false)
                        .put("mIsImgToPrint", true)
                        .put("mIsLineFeed", false)
                        .put("mIsQRToPrint", false)
                        .put("mSizeQr", 250)
                        .put("mWidth", 1)
                        .put("mImgToPrint", mImgToPrint)

                    val lineFeed = PrinterUtils.buildLineFeedJson()
                    // The image entry followed by four line feeds, five entries in all.
                    val formatList = JSONArray().put(firstItem)
                    repeat(4) { formatList.put(lineFeed) }

                    val printer = JSONObject()
                        .put("mSalidaDeImpresion", "PRINCIPAL")
                        .put("mTicketFormatToPrintList", formatList)

                    val printerPackage = JSONObject()
                        .put("mPreferenciaDeImpresion", "MOSTRADOR")
                        .put("mTicketPrinters", JSONArray().put(printer))

                    val printerPayload = JSONObject()
                        .put("opt", "sendToPrintProtocolComandera")
                        .put("printModel", sel.printModel)
                        .put("ethernet", sel.ethernet)
                        .put("printerType", sel.printerType)
                        .put("printerOut", "CUSTOM_WORKSTATION")
                        .put("printerPackage", printerPackage.toString())
                        .put("modo", "printGeneric")
                        .put("cashdrawer", "NINGUNO")
                        .put("fontType", "FONT_B")
                        .toString()

                    Log.i(tag, "envio esto al printer service app (PRINT LOGO1 / sendCommandToPrinter): $printerPayload")
                    val client = PrinterServiceClient(this)
                    val res = client.sendCommandToPrinterJson(20000, printerPayload)
                    Log.i(tag, "el printer service me responde esto (PRINT LOGO1): ${res ?: "null"}")
                    res ?: "null"
                } catch (e: Exception) {
                    Log.e(tag, "Error en /print-logo1: ${e.message}", e)
                    "error"
                }
            },
            onPrintRaw = { json ->
                 try {
                     // Unlike the other print paths, the printer description arrives as a ready
                     // JSON string, stringDataPrinter. It is forwarded untouched together with the
                     // raw bytes, with no payload built here.
                     val obj = JSONObject(json)
                     val stringDataPrinter = obj.optString("stringDataPrinter", "").trim()
                     if (stringDataPrinter.isEmpty()) return@LocalBridgeServer "missing-stringDataPrinter"

                     val rawBase64 = obj.optString("rawCommandBase64", "").trim()
                     if (rawBase64.isEmpty()) return@LocalBridgeServer "missing-rawCommandBase64"

                     val bytes = try {
                         android.util.Base64.decode(rawBase64, android.util.Base64.DEFAULT)
                     } catch (e: Exception) {
                         Log.e(tag, "Base64 inválido en print-raw: ${e.message}", e)
                         return@LocalBridgeServer "invalid-base64"
                     }

                     // printerType is read only for the notification text. An unparsable
                     // stringDataPrinter gives an empty type here but is still forwarded as it is.
                     val printerType = try {
                         JSONObject(stringDataPrinter).optString("printerType", "")
                     } catch (_: Exception) {
                         ""
                     }

                    // Only a preview is logged, through PrinterUtils.bytesToHexPreview, alongside
                    // the full byte count.
                    val rawHex = PrinterUtils.bytesToHexPreview(bytes)
                    Log.i(tag, "RAW ESC/POS recibido bytes=${bytes.size} hexPreview=[$rawHex]")

                    Log.i(tag, "envio RAW ESC/POS bytes=${bytes.size} al printer service")
                    // Posted before the send, so it appears even when the send then throws.
                    notifyEvent("", getString(R.string.notif_printing, printerType))

                    val client = PrinterServiceClient(this)
                    // Waits up to 20000 ms; a null reply becomes the string null as in the other
                    // print paths.
                    val res = client.sendRawCommandToPrinterJson(timeoutMs = 20_000, stringDataPrinter = stringDataPrinter, rawCommand = bytes)
                    Log.i(tag, "el printer service me responde esto (PRINT RAW): ${res ?: "null"}")
                    res ?: "null"
                } catch (e: Exception) {
                    Log.e(tag, "Error en /print-raw: ${e.message}", e)
                    "error"
                }
            },
            onCheckPrinterService = {
                try {
                    // Availability means only that getPrintersJson with a 1500 ms timeout
                    // completes without an exception; its result is discarded.
                    val client = PrinterServiceClient(this)
                    // Intentamos leer las impresoras con timeout corto.
                    client.getPrintersJson(timeoutMs = 1500)
                    true
                } catch (e: Exception) {
                    Log.e(tag, "Printer service no disponible: ${e.message}", e)
                    false
                }
            },
            onListPrinters = {
                try {
                    val client = PrinterServiceClient(this)
                    // On any exception the reply is "[]", the same shape as an empty printer list.
                    client.getPrintersJson(timeoutMs = 2500)
                } catch (e: Exception) {
                    Log.e(tag, "Error leyendo impresoras: ${e.message}", e)
                    "[]"
                }
            },
            onTestConnection = { json ->
                try {
                    val obj = JSONObject(json)
                    val printerObj = obj.optJSONObject("printer") ?: return@LocalBridgeServer "missing-printer"

                    // Infers the type from markers in the name, so "Bar (NET)" gives NET. (NET) is
                    // checked first, so a name with both markers gives NET. A name with neither
                    // marker, including an empty one, falls back to USB.
                    fun inferPrinterTypeFromPrinterObject(p: JSONObject): String {
                        val name = p.optString("name", "")

                        return when {
                            name.contains("(NET)") -> "NET"
                            name.contains("(BT)") -> "BT"
                            else -> "USB"
                        }
                    }

                    val printerModel = printerObj.optString("model", "")
                    val printerPath = printerObj.optString("path", "")
                    val printerType = inferPrinterTypeFromPrinterObject(printerObj)

                    // The path goes to ethernet for NET and BT and to pathPrinter for USB. The
                    // other key is set to an empty string, so both keys are always present.
                    val testConnectionPayload = JSONObject()
                        .put("opt", "printerTest")
                        .put("printerModel", printerModel)
                        .put("printerOut", "PRINTER_REGISTER")
                        .put("printerType", printerType)
                        .put("ethernet", if (printerType == "NET" || printerType == "BT") printerPath else "")
                        .put("pathPrinter", if (printerType == "USB") printerPath else "")
                        .toString()

                    Log.i(tag, "envio esto al printer service app (TEST CONEXION / testConnection): $testConnectionPayload")
                    val client = PrinterServiceClient(this)
                    // Waits up to 15000 ms. Unlike print-raw, the notification below is posted
                    // only after the reply returns.
                    val res = client.testConnectionJson(timeoutMs = 15_000, dataPrinterTestJson = testConnectionPayload)
                    Log.i(tag, "el printer service me responde esto (TEST CONEXION): ${res ?: "null"}")
                    notifyEvent("", getString(R.string.notif_test_connection_sent, printerType))
                    res ?: "null"
                } catch (e: Exception) {
                    Log.e(tag, "Error en /test-connection: ${e.message}", e)
                    "error"
                }
            },
            onListBtDevices = {
                listBondedBluetoothDevicesJson()
            }
        )

        // If start throws, the service stays in the foreground with an error notification and
        // opens the overlay activity. bridgeServer stays assigned, so onDestroy still calls stop
        // on it.
        try {
            bridgeServer?.start()
            updateForeground(getString(R.string.notif_service_active))
        } catch (e: Exception) {
            Log.e(tag, "Error iniciando bridge: ${e.message}", e)
            updateForeground(getString(R.string.notif_service_error))
            showErrorOverlay(getString(R.string.notif_service_error))
        }
    }

    /**
     * Stops the server before the framework teardown in super.onDestroy, then drops the reference.
     */
    override fun onDestroy() {
        Log.e(tag, "PrintBridgeService.onDestroy")
        bridgeServer?.stop()
        bridgeServer = null
        super.onDestroy()
    }

    private fun createNotificationChannelIfNeeded() {
        // Notification channels exist only from Android 8 (API 26). An existing channel is left as
        // it is, so devices that already created it keep their current settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        val existing = nm.getNotificationChannel(channelId)
        if (existing != null) return

        val ch = NotificationChannel(
            channelId,
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notif_channel_description)
        }
        nm.createNotificationChannel(ch)
    }

    /**
     * setOngoing keeps the notification from being swiped away. setOnlyAlertOnce stops the
     * repeated notify calls in updateForeground from alerting again.
     */
    private fun buildForegroundNotification(contentText: String): Notification {
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }

    /**
     * Re-posts under the foreground id, replacing the text of the notification given to
     * startForeground without calling startForeground again.
     */
    private fun updateForeground(contentText: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(foregroundNotificationId, buildForegroundNotification(contentText))
    }

    /**
     * An auto-cancel notification under one fixed id, so each new event replaces the previous one.
     */
    private fun notifyEvent(title: String, text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        val n = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        nm.notify(eventNotificationId, n)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, which has no
     * task of its own.
     */
    private fun showErrorOverlay(message: String) {
        val i = Intent(this, ErrorOverlayActivity::class.java)
            .putExtra(ErrorOverlayActivity.EXTRA_MESSAGE, message)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }

    /**
     * Returns false on any exception, including NameNotFoundException for a package that is not
     * installed. API 33+ uses the PackageInfoFlags overload and older versions the int one.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
