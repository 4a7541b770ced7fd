// Stand-in for the GAIA Client core library's subscriber kinds (connection, feature, upgrade and the vendor
// command answers) and the default filter of each.
package com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.bluetooth.devices.GaiaDevice
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.publications.core.Subscriber
import com.qualcomm.qti.gaiaclient.core.publications.core.SubscriptionFilter
import com.qualcomm.qti.gaiaclient.core.upgrade.data.ChunkSizeType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeError
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress

interface ConnectionSubscriber : Subscriber {
    fun onConnectionStateChanged(identifier: GaiaDevice?, state: ConnectionState)
    fun onConnectionError(identifier: GaiaDevice?, status: BluetoothStatus?)
}

interface FeatureSubscriber : Subscriber {
    fun onFeatureSupported(feature: QTILFeature)
    fun onFeatureNotSupported(feature: QTILFeature, reason: Reason)
    fun onError(reason: Reason)
}

interface UpgradeSubscriber : Subscriber {
    fun onProgress(progress: UpgradeProgress)
    fun onChunkSize(type: ChunkSizeType, chunkSize: Int)
    fun onError(error: UpgradeError)
}

/** Answers and notifications of the vendor features; packetType is the command or notification id. */
interface CommandSubscriber : Subscriber {
    fun onSuccess(packetType: Int, data: ByteArray, feature: QTILFeature)
    fun onNotify(packetType: Int, data: ByteArray, feature: QTILFeature)
    fun onError(packetType: Int, feature: QTILFeature)
}

object ConnectionDefaults {
    fun filter(subscriber: ConnectionSubscriber) = SubscriptionFilter(ConnectionSubscriber::class.java)
}

object FeatureDefaults {
    fun filter(subscriber: FeatureSubscriber) = SubscriptionFilter(FeatureSubscriber::class.java)
}

object UpgradeDefaults {
    fun filter(subscriber: UpgradeSubscriber) = SubscriptionFilter(UpgradeSubscriber::class.java)
}

object CommandDefaults {
    fun filter(subscriber: CommandSubscriber) = SubscriptionFilter(CommandSubscriber::class.java)
}
