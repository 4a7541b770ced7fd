/*
 * Keeps BleController's deviceSet in step with classic discovery by clearing it at each start and
 * adding every device found. Other broadcasts are only logged.
 */
package com.renletra.tronsmart.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Classic discovery and bonding broadcasts (see BleController.registerBroadcastReceiver): a new
 * discovery empties BleController's deviceSet, each device found is added to it, bonding is logged.
 */
class BluetoothStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Discovery-started broadcasts carry no device, so the device is null there. Only
        // ACTION_FOUND uses it; the log lines print "null" when it is absent.
        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        when (intent.action) {
            BluetoothAdapter.ACTION_DISCOVERY_STARTED -> BleController.instance.deviceSet.clear()
            BluetoothDevice.ACTION_FOUND -> device?.let { BleController.instance.deviceSet.add(it) }
            // BOND_NONE is logged when the bond-state extra is missing.
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> Log.d(TAG, "bond state of ${device?.address}: " +
                intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
            else -> Log.d(TAG, "${intent.action} ${device?.address}")
        }
    }

    private companion object {
        const val TAG = "BluetoothStateReceiver"
    }
}
