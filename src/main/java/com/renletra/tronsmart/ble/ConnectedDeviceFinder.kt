/*
 * Scans only the bonded devices, so a connected device that is not bonded is never found.
 */
package com.renletra.tronsmart.ble

import android.bluetooth.BluetoothDevice
import com.renletra.tronsmart.ble.fastble.BleManager

/**
 * Finds the bonded device that is connected over a classic profile (audio, serial).
 */
object ConnectedDeviceFinder {

    /** The first such device whose name contains [name]; null when none is connected. */
    fun find(name: String = ""): BluetoothDevice? {
        val adapter = BleManager.getInstance().bluetoothAdapter ?: return null
        // The default "" matches every name, and a null name is treated as "". Example: find()
        // returns the first connected bonded device.
        return adapter.bondedDevices.firstOrNull { (it.name ?: "").contains(name) && isConnected(it) }
    }

    // BluetoothDevice.isConnected() is hidden, so it is reached by reflection like removeBond in BleController.
    private fun isConnected(device: BluetoothDevice): Boolean = try {
        device.javaClass.getMethod("isConnected").invoke(device) as Boolean
    } catch (e: Exception) {
        // Any reflection or invocation failure counts as not connected.
        false
    }
}
