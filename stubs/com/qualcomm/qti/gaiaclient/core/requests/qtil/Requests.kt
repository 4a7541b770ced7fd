// Stand-in for the GAIA Client core library's requests the app executes: connect to and disconnect from the
// earbuds, list the bonded devices, send a vendor feature command, start and confirm a firmware upgrade.
package com.qualcomm.qti.gaiaclient.core.requests.qtil

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.Uri
import com.qualcomm.qti.gaiaclient.core.GaiaLink
import com.qualcomm.qti.gaiaclient.core.GaiaUpgrade
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.devices.BleDevice
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.CommandSubscriber
import com.qualcomm.qti.gaiaclient.core.requests.core.Request
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestCallback
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeOptions
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions

class ConnectionRequest(private val address: String, private val callback: RequestCallback<Void, Void, BluetoothStatus>) : Request() {
    override fun run(context: Context) = GaiaLink.connect(address, callback)
}

class DisconnectionRequest : Request() {
    override fun run(context: Context) = GaiaLink.close()
}

class GetBondedDevicesRequest(private val callback: RequestCallback<List<BleDevice>, Void, BluetoothStatus>) : Request() {
    override fun run(context: Context) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) {
            GaiaLink.post { callback.onError(BluetoothStatus.NO_BLUETOOTH) }
            return
        }
        val devices = adapter.bondedDevices.map { BleDevice(it.name ?: "", it.address) }
        GaiaLink.post { callback.onComplete(devices) }
    }
}

/** A vendor feature command; the answer reaches the callback and, with its data, the command subscribers. */
class MyRequest(
        private val feature: QTILFeature,
        private val packetType: Int,
        private val payload: ByteArray?,
        private val callback: RequestCallback<Void?, Void?, Void?>?
) : Request() {
    override fun run(context: Context) {
        val sent = GaiaLink.send(feature.value, packetType, payload) { reply ->
            GaiaLink.publications.publish(CommandSubscriber::class.java) {
                if (reply != null) it.onSuccess(packetType, reply, feature) else it.onError(packetType, feature)
            }
            GaiaLink.post { if (reply != null) callback?.onComplete(null) else callback?.onError(null) }
        }
        if (!sent) GaiaLink.post { callback?.onError(null) }
    }
}

class StartUpgradeRequest(
        private val file: Uri,
        private val options: UpgradeOptions,
        private val callback: RequestCallback<Void, Void, Void>
) : Request() {
    override fun run(context: Context) = GaiaUpgrade.start(context, file, options, callback)
}

class ConfirmUpgradeRequest(
        private val confirmation: UpgradeConfirmation,
        private val options: ConfirmationOptions,
        private val callback: RequestCallback<Void, Void, Void>
) : Request() {
    override fun run(context: Context) = GaiaUpgrade.confirm(confirmation, options, callback)
}
