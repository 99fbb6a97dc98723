/*
 * Runs the app until stopped, with its settings read from system properties. It builds an AppHost
 * that writes printed bytes under run.out and attaches one network, one USB and one Bluetooth
 * printer. It makes PrinterServiceReport bindable and launches MainActivity, then pumps the main
 * looper every 10 ms until the deadline.
 */
package com.bradetor.pos_peripheral_bridge

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.NetworkPrinterStandIn
import java.io.File

/**
 * The start command (mvn -Prun test, see README): runs the app in its host, Robolectric, with the
 * stand-in printers attached, until Ctrl-C or for -Drun.seconds. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbDeviceConnection::class, StandInBluetoothDevice::class])
class AppRunner {
    @Test
    fun run() {
        val seconds = System.getProperty("run.seconds", "0").toLong()
        val out = File(System.getProperty("run.out", "target/printed")).apply { mkdirs() }
        val host = AppHost(out)
        host.grantUserPermissions()
        // The value is upper-cased and its dashes become underscores before valueOf, so "ok"
        // selects OK; a name with no matching constant throws IllegalArgumentException and the run
        // ends here.
        val status = NetworkPrinterStandIn.Status.valueOf(System.getProperty("run.netStatus", "ok").uppercase().replace('-', '_'))
        host.netPrinter(status)
        host.usbPrinter(System.getProperty("run.usbVendor", "7306").toInt(), System.getProperty("run.usbName", "SAM4S"))
        host.btPrinter(System.getProperty("run.btName", "RPT006"), System.getProperty("run.btMac", "00:11:22:33:44:55"))
        // Printers are attached and the service made bindable before launch, so whatever the app
        // starts or binds while launching finds them.
        host.bindablePrinterService()
        host.launch()
        println("App running: bridge on http://127.0.0.1:9123, printed bytes in ${out.absolutePath}" +
            if (seconds > 0) ", for $seconds s" else ", until Ctrl-C")
        // A run.seconds of 0 gives Long.MAX_VALUE, so close below is reached only for a positive
        // value; 30 gives now plus 30000 ms.
        val deadline = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        while (System.currentTimeMillis() < deadline) {
            host.pump()
            Thread.sleep(10)
        }
        host.close()
    }
}
