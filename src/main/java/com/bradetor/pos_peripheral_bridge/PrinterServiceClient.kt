/*
 * Binds to a printer service in the app's own package for each call, waits up to a timeout for its
 * binder, makes one AIDL call and then unbinds. Every public method delegates to withService,
 * which creates a new ServiceConnection and latch per call, so calls share no binding. Callers get
 * the service's String reply, or an IllegalStateException when binding fails, times out or yields
 * a null binding.
 */
package com.bradetor.pos_peripheral_bridge

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.bradetor.Printer_Service.PrinterServiceAIDL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Cliente nativo a Printer_Service vía AIDL.
 *
 * Se conecta al servicio embebido `servicePrinterBinder` (PrinterServiceReport) del propio paquete.
 */
internal class PrinterServiceClient(
    private val context: Context
) {
    private val tag = "PoCPrintBridge"

    /**
     * Returns whatever block returns. The latch is released by onServiceConnected or
     * onNullBinding, and an error captured there is rethrown after the wait and before block runs.
     */
    private fun <T> withService(timeoutMs: Long, block: (PrinterServiceAIDL) -> T): T {
        val latch = CountDownLatch(1)
        var remote: PrinterServiceAIDL? = null
        var err: Throwable? = null

        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                try {
                    remote = PrinterServiceAIDL.Stub.asInterface(service)
                } catch (e: Exception) {
                    err = e
                } finally {
                    // Counting down in finally releases the waiting caller even when asInterface
                    // throws, so that error surfaces at once instead of as a timeout.
                    latch.countDown()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                remote = null
            }

            override fun onNullBinding(name: ComponentName) {
                err = IllegalStateException("Printer service returned null binding")
                latch.countDown()
            }
        }

        // The explicit class name targets the component inside the app's own package, and the
        // action string stays on the intent as well.
        val intent = Intent("servicePrinterBinder").apply {
      setClassName(
        context.packageName,
        "com.bradetor.Printer_Service.service.PrinterServiceReport"
      )
    }
        // An exception from bindService is logged and treated like a false return, so both cases
        // end in the same IllegalStateException.
        val okBind = try {
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.e(tag, "bindService error: ${e.message}", e)
            false
        }
        if (!okBind) {
            throw IllegalStateException(
                "No se pudo bindear al PrinterServiceReport embebido (action servicePrinterBinder)"
            )
        }

        try {
            val got = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            if (!got) throw IllegalStateException("Timeout esperando binder de Printer_Service")
            // A stored error takes precedence over the null-binder check below.
            err?.let { throw it }
            val api = remote ?: throw IllegalStateException("Binder nulo")
            return block(api)
        } finally {
            // Unbinding in finally runs whether block returns or throws. An exception from
            // unbindService is swallowed so it cannot replace block's result or error.
            try {
                context.unbindService(conn)
            } catch (_: Exception) {
            }
        }
    }

    // -------------------------
    // Binder methods
    // -------------------------

    fun getPrintersJson(timeoutMs: Long): String =
        withService(timeoutMs) { it.getPrinters() }

    fun sendCommandToPrinterJson(timeoutMs: Long, dataPrinterJson: String): String =
        withService(timeoutMs) { it.sendCommandToPrinter(dataPrinterJson) }

    fun testConnectionJson(timeoutMs: Long, dataPrinterTestJson: String): String =
        withService(timeoutMs) { it.testConnection(dataPrinterTestJson) }

    /**
     * The raw byte array is passed to the service together with the printer description string.
     */
    fun sendRawCommandToPrinterJson(timeoutMs: Long, stringDataPrinter: String, rawCommand: ByteArray): String =
        withService(timeoutMs) { it.sendRawCommandToPrinter(stringDataPrinter, rawCommand) }
}
