// Stand-in for the Actions OTA SDK's manager (class name kept, obfuscated members as the app calls them:
// a(listener), a(path) the firmware file, c() prepare, h() upgrade, e() cancel, a() release) over the IO of an
// SPP link. Frame: 0xA5, command, payload length (16 bits), payload, checksum (low byte of the sum of the bytes
// before it); the speaker answers command | 0x80. Commands: 1 status (answer: battery %, firmware version and
// most file bytes per data packet, 16 bits each), 2 start (file size, 32 bits), 3 data (offset, 32 bits, then
// file bytes), 4 end; the answers to 2-4 carry a result byte, 0 = ok.
package com.actions.bluetooth.ota

import c.a.a.a.b_2
import c.a.b.b.c_2
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executors

class OTAManager(private val io: c_2) {
    /** Status: 0 unknown (failed), 1 preparing, 2 prepared, 3 transferring, 5 transferred. */
    interface a_2 {
        fun onStatus(status: Int)
        fun onProgress(progress: Int, total: Int)
        fun onRemoteStatusReceived(remoteStatus: b_2?)
        fun onError(code: Int, message: String?)
        fun onAudioDataReceived(type: Int, length: Int, data: ByteArray?)
    }

    private class Refused(val code: Int) : IOException("refused with $code")

    private val worker = Executors.newSingleThreadExecutor()
    @Volatile
    private var listener: a_2? = null
    @Volatile
    private var cancelled = false
    private var path: String? = null
    private var packetSize = 0

    fun a(listener: a_2) {
        this.listener = listener
    }

    fun a(path: String) {
        this.path = path
    }

    fun c() = job {
        listener?.onStatus(1)
        val answer = ByteBuffer.wrap(exchange(STATUS, ByteArray(0)))
        val status = b_2(answer.get().toInt() and 0xFF, answer.short.toInt() and 0xFFFF, answer.short.toInt() and 0xFFFF)
        packetSize = status.packetSize
        listener?.onRemoteStatusReceived(status)
        listener?.onStatus(2)
    }

    fun h() = job {
        if (packetSize <= 0) throw IOException("not prepared")
        val file = File(path ?: throw IOException("no file")).readBytes()
        result(exchange(START, ByteBuffer.allocate(4).putInt(file.size).array()))
        listener?.onStatus(3)
        var offset = 0
        while (offset < file.size) {
            if (cancelled) return@job
            val size = minOf(packetSize, file.size - offset)
            result(exchange(DATA, ByteBuffer.allocate(4 + size).putInt(offset).put(file, offset, size).array()))
            offset += size
            listener?.onProgress(offset, file.size)
        }
        result(exchange(END, ByteArray(0)))
        listener?.onStatus(5)
    }

    fun e() {
        cancelled = true
    }

    fun a() {
        listener = null
        cancelled = true
        worker.shutdown()
    }

    private fun job(block: () -> Unit) = worker.execute {
        try {
            block()
        } catch (e: Exception) {
            if (!cancelled) {
                listener?.onError((e as? Refused)?.code ?: -1, e.message)
                listener?.onStatus(0)
            }
        }
    }

    private fun result(answer: ByteArray) {
        if (answer.isEmpty() || answer[0].toInt() != 0) throw Refused(answer.firstOrNull()?.toInt() ?: -1)
    }

    private fun exchange(command: Int, payload: ByteArray): ByteArray {
        val frame = ByteBuffer.allocate(5 + payload.size).put(SOF).put(command.toByte())
                .putShort(payload.size.toShort()).put(payload).array()
        frame[frame.size - 1] = checksum(frame, frame.size - 1)
        io.write(frame)
        io.flush()
        val head = ByteArray(4)
        do read(head, 0, 1) while (head[0] != SOF)
        read(head, 1, 3)
        val length = ByteBuffer.wrap(head, 2, 2).short.toInt() and 0xFFFF
        val body = ByteArray(length + 1)
        read(body, 0, body.size)
        if (body[length] != checksum(head + body, head.size + length)) throw IOException("bad checksum")
        if (head[1].toInt() and 0xFF != command or 0x80) throw IOException("unexpected answer ${head[1]}")
        return body.copyOf(length)
    }

    private fun read(buf: ByteArray, off: Int, len: Int) {
        if (io.a(buf, off, len) < len) throw IOException("link closed")
    }

    private fun checksum(bytes: ByteArray, count: Int) = (0 until count).sumOf { bytes[it].toInt() and 0xFF }.toByte()

    private companion object {
        const val SOF: Byte = 0xA5.toByte()
        const val STATUS = 1
        const val START = 2
        const val DATA = 3
        const val END = 4
    }
}
