package com.renletra.tronsmart.ble

import android.bluetooth.BluetoothDevice

/**
 * The Studio speaker for BleSmartController's serial links.
 */
object DeviceStore {

    /** The connected classic device whose name contains STUDIO_DEVICE, or null. */
    fun getDevice(): BluetoothDevice? = ConnectedDeviceFinder.find(STUDIO_DEVICE)
}
