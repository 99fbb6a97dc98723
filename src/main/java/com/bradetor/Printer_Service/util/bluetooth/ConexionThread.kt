/*
 * Wraps a connected Bluetooth socket. run() reads the input stream in a loop on this thread, while
 * callers write from their own threads. write sends bytes without waiting; writeAndWaitResponse
 * sends bytes and blocks for a limited time for the next chunk the reader receives. The reader and
 * the waiter share responseBuffer and expectingResponse under responseLock, and data read while no
 * reply is expected is dropped. The thread must be started for writeAndWaitResponse to receive
 * anything.
 */
package com.bradetor.Printer_Service.util.bluetooth

import android.bluetooth.BluetoothSocket
import android.util.Log
import com.bradetor.Printer_Service.util.ErrorReason
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class ConexionThread(socket: BluetoothSocket) : Thread() {
    private val mmInStream: InputStream?
    private val mmOutStream: OutputStream?

    init {
        // Si falla la obtención de cualquiera de los streams, ambos quedan en null
        var tmpIn: InputStream? = null
        var tmpOut: OutputStream? = null
        try {
            tmpIn = socket.inputStream
            tmpOut = socket.outputStream
        } catch (e: IOException) {
        }
        mmInStream = tmpIn
        mmOutStream = tmpOut
    }

    /**
     * Both flags are volatile because expectingResponse is cleared outside the lock and must still
     * be seen by the reader thread.
     */
    @Volatile
    private var responseBuffer: ByteArray? = null

    @Volatile
    private var expectingResponse = false
    private val responseLock = Object()

    override fun run() {
        // A reply longer than 256 bytes arrives over several reads, and each read replaces
        // responseBuffer, so the waiter gets whichever chunk is present when it wakes.
        val buffer = ByteArray(256)
        while (true) {
            try {
                val n = mmInStream!!.read(buffer)
                if (n > 0 && expectingResponse) {
                    synchronized(responseLock) {
                        // copyOf(n) hands out a separate array, so the next read into the shared
                        // buffer cannot change a reply already taken.
                        responseBuffer = buffer.copyOf(n)
                        responseLock.notify()
                    }
                }
            } catch (e: IOException) {
                // An IOException, such as the socket closing, ends the reader thread for good.
                break
            }
        }
    }

    fun write(input: ByteArray) {
        try {
            mmOutStream!!.write(input)
        } catch (e: IOException) {
            // The job's answer reads this flag, so a lost write is reported as a failed link.
            ErrorReason.setConnectedPrinterBt(false)
            Log.d("NC_BT_WRITE", "La Conexión fallo")
        }
    }

    fun writeAndWaitResponse(input: ByteArray, timeoutMs: Long = 200): ByteArray? {
        synchronized(responseLock) {
            // Clearing under the lock keeps a reply to an earlier command from being returned for
            // this one.
            responseBuffer = null      // limpia el buffer
            expectingResponse = true   // espera respuesta
        }

        var result: ByteArray? = null
        try {
            // With a null output stream nothing is sent, and the call waits out the timeout and
            // returns null.
            mmOutStream?.write(input)

            synchronized(responseLock) {
                // A reply may already have arrived between the write and taking the lock; waiting
                // then would miss its notify. With the default 200 ms and no reply, wait returns
                // after about 200 ms and the result is null.
                if (responseBuffer == null) {
                    responseLock.wait(timeoutMs) // espera hasta timeoutMs
                }
                result = responseBuffer
            }
        } catch (e: Exception) {
            Log.e("NC_BT_READ", "Error writeAndWaitResponse: ${e.message}")
            return null
        } finally {
            // Cleared in finally so data read after this call, even after an exception, is not
            // stored as a reply.
            expectingResponse = false
        }

        return result
    }

}
