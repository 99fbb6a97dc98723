/*
 * Runs a small HTTP server on the loopback address that a browser page calls to reach printing and
 * Bluetooth features. Each route hands the request body to one of the constructor callbacks and
 * sends back that callback's string as the response. start() creates the NanoHTTPD instance and
 * keeps it in server until stop() clears it, so requests are only served between those two calls
 * and a restart is possible after stopping. Every response, including errors and preflight
 * replies, goes through withCors.
 */
package com.bradetor.pos_peripheral_bridge

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.util.HashMap

/**
 * The print and test callbacks get the raw request body, which may be empty, and return the
 * plain-text reply. The list callbacks return text that is sent as application/json.
 * onCheckPrinterService returns a flag that becomes installed or not-installed.
 */
class LocalBridgeServer(
    private val port: Int,
    private val onPrintJob: (payload: String) -> String,
    private val onPrintText: (payload: String) -> String,
    private val onPrintLogo1: (payload: String) -> String,
    private val onPrintRaw: (payload: String) -> String,
    private val onCheckPrinterService: () -> Boolean,
    private val onListPrinters: () -> String,
    private val onTestConnection: (payload: String) -> String,
    private val onListBtDevices: () -> String
) {
    private val tag = "PoCPrintBridge"
    /**
     * Null while stopped. start() checks it so a second call does not bind another server, and
     * stop() resets it.
     */
    private var server: NanoHTTPD? = null

    /**
     * Adds the headers in place and returns the same object, so each response can be wrapped
     * directly. A Max-Age of 86400 seconds lets the browser reuse a preflight answer for 24 hours.
     * X-Pos-Token has to be listed here or the browser will not send that custom header.
     */
    private fun withCors(resp: NanoHTTPD.Response): NanoHTTPD.Response {
        resp.addHeader("Access-Control-Allow-Origin", "*")
        resp.addHeader("Access-Control-Allow-Methods", "GET,POST,OPTIONS")
        // Cabeceras permitidas, incluido el token X-Pos-Token
        resp.addHeader("Access-Control-Allow-Headers", "Content-Type,X-Pos-Token")
        resp.addHeader("Access-Control-Max-Age", "86400")
        return resp
    }

    @Throws(IOException::class)
    fun start() {
        if (server != null) return
        val httpServer = object : NanoHTTPD("127.0.0.1", port) {
            override fun serve(session: IHTTPSession): Response {
                return try {
                    val uri = session.uri ?: ""

                    // Log SIEMPRE al recibir una petición desde el navegador/puente frontend.
                    // Incluye path+method y la longitud del token recibido.
                    try {
                        // Tries the lowercase key first, then the mixed-case one. If neither is
                        // present the logged length is 0, and only the length is logged, never the
                        // value.
                        val token = session.headers["x-pos-token"] ?: session.headers["X-Pos-Token"] ?: ""
                        Log.i(tag, "recibida tal peticion desde el navegador: ${session.method} $uri | tokenLen=${token.length}")
                    } catch (_: Exception) {
                        Log.i(tag, "recibida tal peticion desde el navegador: ${session.method} $uri")
                    }

                    // Preflight CORS
                    if (session.method == Method.OPTIONS) {
                        // This is checked before routing, so an OPTIONS request to any path, even
                        // an unknown one, gets 204 with the CORS headers.
                        return withCors(newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", ""))
                    }

                    when {
                        // Branches are tried top to bottom. The path-and-method pairs come first,
                        // so the path-only entries below match only when the method is wrong.
                        // /health has no such entry, so a POST /health falls through to 404.
                        uri == "/health" && session.method == Method.GET -> {
                            withCors(newFixedLengthResponse(Response.Status.OK, "text/plain", "ok"))
                        }

                        uri == "/check-printer-service" && session.method == Method.POST -> {
                            Log.i(tag, "recibida tal peticion desde el navegador: POST /check-printer-service")
                            val installed = onCheckPrinterService()
                            withCors(newFixedLengthResponse(Response.Status.OK, "text/plain", if (installed) "installed" else "not-installed"))
                        }

                        uri == "/list-printers" && session.method == Method.POST -> {
                            Log.i(tag, "recibida tal peticion desde el navegador: POST /list-printers")
                            val list = onListPrinters()
                            withCors(newFixedLengthResponse(Response.Status.OK, "application/json", list))
                        }

                        uri == "/list-bt-devices" && session.method == Method.POST -> {
                            Log.i(tag, "recibida tal peticion desde el navegador: POST /list-bt-devices")
                            val list = onListBtDevices()
                            withCors(newFixedLengthResponse(Response.Status.OK, "application/json", list))
                        }

                        uri == "/test-connection" && session.method == Method.POST -> {
                            val files = HashMap<String, String>()
                            // parseBody must run before the body is read. For a non-form POST,
                            // NanoHTTPD stores the raw text under postData. If that is absent the
                            // query string is used instead, and if both are missing the callback
                            // gets an empty string.
                            session.parseBody(files)
                            val json = files["postData"] ?: session.queryParameterString ?: ""
                            Log.e(tag, "HTTP /test-connection recibido bytes=${json.length}")
                            Log.i(tag, "recibida tal peticion desde el navegador: POST /test-connection")
                            val response = onTestConnection(json)
                            withCors(newFixedLengthResponse(Response.Status.OK, "text/plain", response))
                        }

                        uri == "/print-text" && session.method == Method.POST -> {
                            val files = HashMap<String, String>()
                            session.parseBody(files)
                            val json = files["postData"] ?: session.queryParameterString ?: ""
                            Log.e(tag, "HTTP /print-text recibido bytes=${json.length}")
                            Log.i(tag, "recibida tal peticion desde el navegador: POST /print-text")
                            val response = onPrintText(json)
                            withCors(newFixedLengthResponse(Response.Status.OK, "text/plain", response))
                        }

                        uri == "/print-logo1" && session.method == Method.POST -> {
                            val files = HashMap<String, String>()
                            session.parseBody(files)
                            val json = files["postData"] ?: session.queryParameterString ?: ""
                            Log.e(tag, "HTTP /print-logo1 recibido bytes=${json.length}")
                            Log.i(tag, "recibida tal peticion desde el navegador: POST /print-logo1")
                            val response = onPrintLogo1(json)
                            withCors(newFixedLengthResponse(Response.Status.OK, "text/plain", response))
                        }

                        uri == "/print-raw" && session.method == Method.POST -> {
                            val files = HashMap<String, String>()
                            session.parseBody(files)
                            val json = files["postData"] ?: session.queryParameterString ?: ""
                            Log.e(tag, "HTTP /print-raw recibido bytes=${json.length}")
                            Log.i(tag, "recibida tal peticion desde el navegador: POST /print-raw")
                            val response = onPrintRaw(json)
                            withCors(newFixedLengthResponse(Response.Status.OK, "text/plain", response))
                        }

                        // Same body handling as the routes above, but sent to onPrintJob.
                        uri == "/print" && session.method == Method.POST -> {
                            val files = HashMap<String, String>()
                            session.parseBody(files)
                            val json = files["postData"] ?: session.queryParameterString ?: ""
                            Log.e(tag, "HTTP /print recibido bytes=${json.length}")
                            Log.i(tag, "recibida tal peticion desde el navegador: POST /print")
                            val response = onPrintJob(json)
                            withCors(newFixedLengthResponse(Response.Status.OK, "text/plain", response))
                        }

                        // Métodos incorrectos para rutas conocidas -> 405
                        uri == "/print" -> withCors(newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "method not allowed"))
                        uri == "/print-text" -> withCors(newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "method not allowed"))
                        uri == "/print-logo1" -> withCors(newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "method not allowed"))
                        uri == "/print-raw" -> withCors(newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "method not allowed"))
                        uri == "/check-printer-service" -> withCors(newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "method not allowed"))
                        uri == "/list-printers" -> withCors(newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "method not allowed"))
                        uri == "/list-bt-devices" -> withCors(newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "method not allowed"))
                        uri == "/test-connection" -> withCors(newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "method not allowed"))

                        else -> withCors(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found"))
                    }
                } catch (e: Exception) {
                    // Any exception from parseBody or from a callback ends up here and becomes a
                    // 500 with body error. The CORS headers are still added so the page can read
                    // the status.
                    Log.e(tag, "Error en serve(): ${e.message}", e)
                    withCors(newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "error"))
                }
            }
        }
        // 5000 is the socket read timeout in milliseconds, and false keeps the thread non-daemon.
        // If binding the port throws IOException, server stays null, so start() can be retried.
        httpServer.start(5000, false)
        server = httpServer
        Log.e(tag, "Bridge HTTP escuchando en http://127.0.0.1:$port")
    }

    /**
     * Clearing server in finally means a later start() builds a new instance even if stopping
     * threw. Calling stop() before start() only resets the field.
     */
    fun stop() {
        try {
            server?.stop()
        } finally {
            server = null
        }
    }
}
