// Stand-in for the GAIA Client core library's transport: the RFCOMM link to the earbuds and the GAIA packets
// on it. A packet is 0xFF, version 4, flags 0, the payload length (16 bits), the vendor id 0x001D, the command
// id (16 bits: feature << 9 | type << 7 | id; type 0 command, 1 notification, 2 response, 3 error), then the
// payload. Feature 0 is the core one: its command 1 answers the supported features as (feature, version) byte
// pairs. Feature 6 is the upgrade (GaiaUpgrade); the vendor features are the QTILFeature values.
package com.qualcomm.qti.gaiaclient.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.bluetooth.devices.GaiaDevice
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.CommandSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.ConnectionSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.FeatureSubscriber
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestCallback
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.util.UUID

internal object GaiaLink {
    private val GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5")
    private const val SOF = 0xFF
    private const val VERSION = 4
    private const val VENDOR = 0x001D
    private const val NOTIFICATION = 1
    private const val RESPONSE = 2
    private const val ERROR = 3
    private const val CORE = 0
    private const val GET_FEATURES = 1
    const val UPGRADE = 6

    private val main = Handler(Looper.getMainLooper())
    private val replies = HashMap<Int, ArrayDeque<(ByteArray?) -> Unit>>()
    private var socket: BluetoothSocket? = null
    private var device: GaiaDevice? = null

    val publications get() = GaiaClientService.getPublicationManager()

    fun post(job: () -> Unit) {
        main.post(job)
    }

    /** Runs on the request worker; the callback hears on the main thread. */
    fun connect(address: String, callback: RequestCallback<Void, Void, BluetoothStatus>) {
        if (socket != null && device?.address == address) {
            post { callback.onError(BluetoothStatus.ALREADY_CONNECTED) }
            return
        }
        close()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) {
            post { callback.onError(BluetoothStatus.NO_BLUETOOTH) }
            return
        }
        val target = GaiaDevice(address)
        val s = try {
            adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(GAIA_UUID).apply { connect() }
        } catch (e: Exception) {
            publications.publish(ConnectionSubscriber::class.java) { it.onConnectionError(target, BluetoothStatus.CONNECTION_FAILED) }
            post { callback.onError(BluetoothStatus.CONNECTION_FAILED) }
            return
        }
        synchronized(this) {
            socket = s
            device = target
        }
        Thread({ read(s) }, "gaia-reader").apply { isDaemon = true }.start()
        publishState(target, ConnectionState.CONNECTED)
        post { callback.onComplete(null) }
        send(CORE, GET_FEATURES, null, ::onFeatures)
    }

    /** Sends a command; reply gets the answer's payload, or null for an error answer or a lost link. */
    @Synchronized
    fun send(feature: Int, id: Int, payload: ByteArray?, reply: (ByteArray?) -> Unit): Boolean {
        val s = socket ?: return false
        val data = payload ?: ByteArray(0)
        val packet = ByteBuffer.allocate(9 + data.size).put(SOF.toByte()).put(VERSION.toByte()).put(0)
                .putShort(data.size.toShort()).putShort(VENDOR.toShort()).putShort((feature shl 9 or id).toShort())
                .put(data).array()
        return try {
            s.outputStream.write(packet)
            replies.getOrPut(feature shl 7 or id) { ArrayDeque() }.addLast(reply)
            true
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    fun close() {
        val s = socket ?: return
        socket = null
        try {
            s.close()
        } catch (e: Exception) {
        }
        val waiting = replies.values.flatten()
        replies.clear()
        waiting.forEach { it(null) }
        device?.let { publishState(it, ConnectionState.DISCONNECTED) }
    }

    private fun read(s: BluetoothSocket) {
        try {
            val input = DataInputStream(s.inputStream)
            while (true) {
                if (input.readUnsignedByte() != SOF) continue
                input.readUnsignedByte() // version
                input.readUnsignedByte() // flags
                val length = input.readUnsignedShort()
                val vendor = input.readUnsignedShort()
                val command = input.readUnsignedShort()
                val payload = ByteArray(length).also { input.readFully(it) }
                if (vendor == VENDOR) receive(command ushr 9, command ushr 7 and 3, command and 0x7F, payload)
            }
        } catch (e: Exception) {
        }
        synchronized(this) { if (socket === s) close() }
    }

    private fun receive(feature: Int, type: Int, id: Int, payload: ByteArray) {
        when (type) {
            RESPONSE -> takeReply(feature, id)?.invoke(payload)
            ERROR -> takeReply(feature, id)?.invoke(null)
            NOTIFICATION -> if (feature == UPGRADE) {
                GaiaUpgrade.onNotification(id, payload)
            } else QTILFeature.of(feature)?.let { f ->
                publications.publish(CommandSubscriber::class.java) { it.onNotify(id, payload, f) }
            }
        }
    }

    @Synchronized
    private fun takeReply(feature: Int, id: Int) = replies[feature shl 7 or id]?.removeFirstOrNull()

    private fun onFeatures(reply: ByteArray?) {
        if (reply == null) {
            publications.publish(FeatureSubscriber::class.java) { it.onError(Reason.REJECTED) }
            return
        }
        val listed = (reply.indices step 2).map { reply[it].toInt() and 0xFF }
        for (feature in QTILFeature.values()) {
            publications.publish(FeatureSubscriber::class.java) {
                if (feature.value in listed) it.onFeatureSupported(feature)
                else it.onFeatureNotSupported(feature, Reason.NOT_SUPPORTED)
            }
        }
    }

    private fun publishState(target: GaiaDevice, state: ConnectionState) =
            publications.publish(ConnectionSubscriber::class.java) { it.onConnectionStateChanged(target, state) }
}
