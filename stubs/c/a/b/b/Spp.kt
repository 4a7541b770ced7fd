// Stand-in for the Actions SPP SDK (device factory, device, IO) under the obfuscated names the app calls:
// a_2.a(context, type) makes a device, b_2 connects it over an RFCOMM socket to the speaker's control
// ("SPP_ONLY") or upgrade ("SPP_ONLY_OTA") channel (b() release, a(listener), a(device) connect, e() the IO),
// c_2 reads and writes that socket (write, flush, a(buf, off, len) read, c() drop what is unread).
package c.a.b.b

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.EOFException
import java.io.IOException
import java.util.UUID

object a_2 {
    private val SPP = UUID.fromString("0CF12D31-FAC3-4553-BD80-D6832E7B3119")
    private val SPP_OTA = UUID.fromString("0CF12D31-FAC3-4553-BD80-D6832E7C3119")

    fun a(context: Context, type: String) = b_2(if (type == "SPP_ONLY_OTA") SPP_OTA else SPP)
}

class b_2 internal constructor(private val uuid: UUID) {
    interface a_2 {
        fun onConnected(device: BluetoothDevice?)
        fun onDisconnected(device: BluetoothDevice?)
    }

    @Volatile
    private var listener: a_2? = null
    @Volatile
    internal var socket: BluetoothSocket? = null
    private var device: BluetoothDevice? = null
    private val io = c_2(this)

    fun a(listener: a_2) {
        this.listener = listener
    }

    /** Connects on a worker thread; the listener hears the outcome. No device, no attempt. */
    fun a(device: BluetoothDevice?) {
        if (device == null) return
        Thread {
            try {
                val s = device.createRfcommSocketToServiceRecord(uuid)
                s.connect()
                close()
                this.device = device
                socket = s
                listener?.onConnected(device)
            } catch (e: IOException) {
                listener?.onDisconnected(device)
            }
        }.start()
    }

    fun e() = io

    /** Closes the link; the listener is dropped unheard. */
    fun b() {
        listener = null
        close()
    }

    internal fun lost() {
        if (close()) listener?.onDisconnected(device)
    }

    @Synchronized
    private fun close(): Boolean {
        val s = socket ?: return false
        socket = null
        try {
            s.close()
        } catch (e: IOException) {
        }
        return true
    }
}

/** An IO error means the link is gone: the device closes it and tells its listener. */
class c_2 internal constructor(private val device: b_2) {
    fun write(data: ByteArray) = io { it.outputStream.write(data) }

    fun flush() = io { it.outputStream.flush() }

    /** Waits for len bytes; returns fewer only when the stream ends after some of them. */
    fun a(buf: ByteArray, off: Int, len: Int): Int = io {
        var n = 0
        while (n < len) {
            val r = it.inputStream.read(buf, off + n, len - n)
            if (r < 0) {
                if (n == 0) throw EOFException()
                break
            }
            n += r
        }
        n
    }

    fun c() = io { it.inputStream.skip(it.inputStream.available().toLong()) }.let { }

    private fun <T> io(job: (BluetoothSocket) -> T): T {
        val s = device.socket ?: throw IOException("not connected")
        try {
            return job(s)
        } catch (e: IOException) {
            device.lost()
            throw e
        }
    }
}
