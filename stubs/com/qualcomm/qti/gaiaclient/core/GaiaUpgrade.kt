// Stand-in for the GAIA Client core library's firmware upgrade, over the upgrade feature (6) of GaiaLink.
// Commands: 1 start (file size, 4 bytes; the answer may carry the most file bytes per packet the earbuds
// take, 2 bytes), 2 data (offset, 4 bytes, then file bytes), 3 confirm (confirmation code, option code).
// Notifications: 1 confirmation (confirmation code, then the codes of the options offered), 2 end (end type
// code), 3 error (error code). Codes are the enum ordinals; error code 0 means the upload itself broke off.
package com.qualcomm.qti.gaiaclient.core

import android.content.Context
import android.net.Uri
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestCallback
import com.qualcomm.qti.gaiaclient.core.upgrade.data.ChunkSizeType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeError
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeInfoType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeOptions
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions
import com.qualcomm.qti.libraries.upgrade.data.EndType
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

internal object GaiaUpgrade {
    private const val START = 1
    private const val DATA = 2
    private const val CONFIRM = 3
    private const val CONFIRMATION = 1
    private const val END = 2
    private const val ERROR = 3

    /** Runs on the request worker: the callback hears whether the earbuds took the start, then the upload follows. */
    fun start(context: Context, file: Uri, options: UpgradeOptions, callback: RequestCallback<Void, Void, Void>) {
        val data = try {
            context.contentResolver.openInputStream(file)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }
        val answer = data?.let { call(START, ByteBuffer.allocate(4).putInt(it.size).array()) }
        if (data == null || answer == null) {
            GaiaLink.post { callback.onError(null) }
            return
        }
        GaiaLink.post { callback.onComplete(null) }
        val chunk = if (answer.size >= 2) minOf(options.chunkSize, ByteBuffer.wrap(answer).short.toInt() and 0xFFFF)
        else options.chunkSize
        publish { it.onChunkSize(ChunkSizeType.AVAILABLE, chunk) }
        publish { it.onProgress(UpgradeProgress(UpgradeInfoType.STATE)) }
        var offset = 0
        while (offset < data.size) {
            val size = minOf(chunk, data.size - offset)
            val packet = ByteBuffer.allocate(4 + size).putInt(offset).put(data, offset, size).array()
            offset += size
            val percent = offset * 100.0 / data.size
            val progress = { publish { it.onProgress(UpgradeProgress(UpgradeInfoType.UPLOAD_PROGRESS, percent)) } }
            val sent = if (options.acknowledged) call(DATA, packet, progress) != null
            else GaiaLink.send(GaiaLink.UPGRADE, DATA, packet) {}.also { if (it) progress() }
            if (!sent) {
                publish { it.onError(UpgradeError(0)) }
                return
            }
        }
    }

    fun confirm(confirmation: UpgradeConfirmation, option: ConfirmationOptions, callback: RequestCallback<Void, Void, Void>) {
        val payload = byteArrayOf(confirmation.ordinal.toByte(), option.ordinal.toByte())
        val sent = GaiaLink.send(GaiaLink.UPGRADE, CONFIRM, payload) { reply ->
            GaiaLink.post { if (reply != null) callback.onComplete(null) else callback.onError(null) }
        }
        if (!sent) GaiaLink.post { callback.onError(null) }
    }

    /** Called on the link's reader thread. */
    fun onNotification(id: Int, payload: ByteArray) {
        when (id) {
            CONFIRMATION -> {
                val progress = UpgradeProgress(UpgradeInfoType.CONFIRMATION,
                        confirmation = UpgradeConfirmation.values()[payload[0].toInt()],
                        options = Array(payload.size - 1) { ConfirmationOptions.values()[payload[it + 1].toInt()] })
                publish { it.onProgress(progress) }
            }
            END -> {
                val progress = UpgradeProgress(UpgradeInfoType.END, endType = EndType.values()[payload[0].toInt()])
                publish { it.onProgress(progress) }
            }
            ERROR -> publish { it.onError(UpgradeError(payload[0].toInt() and 0xFF)) }
        }
    }

    /**
     * Sends an upgrade command and waits for the answer; null when refused or the link is gone. onAnswer runs
     * on the reader thread before it reads on, so what it publishes comes before the next notification.
     */
    private fun call(id: Int, payload: ByteArray, onAnswer: () -> Unit = {}): ByteArray? {
        val answer = CompletableFuture<ByteArray?>()
        val sent = GaiaLink.send(GaiaLink.UPGRADE, id, payload) {
            if (it != null) onAnswer()
            answer.complete(it)
        }
        return if (sent) answer.get() else null
    }

    private fun publish(action: (UpgradeSubscriber) -> Unit) = GaiaLink.publications.publish(UpgradeSubscriber::class.java, action)
}
