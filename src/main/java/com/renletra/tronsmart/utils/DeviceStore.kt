package com.renletra.tronsmart.utils

import android.bluetooth.BluetoothDevice
import com.renletra.tronsmart.ble.ConnectedDeviceFinder
import com.renletra.tronsmart.ble.STUDIO_DEVICE

/**
 * The Studio speaker for BleSmartController's serial links.
 */
object DeviceStore {

    /** The connected classic device whose name contains STUDIO_DEVICE, or null. */
    fun getDevice(): BluetoothDevice? = ConnectedDeviceFinder.find(STUDIO_DEVICE)
}
