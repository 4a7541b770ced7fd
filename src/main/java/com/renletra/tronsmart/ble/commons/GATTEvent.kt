/*
 * Holds a BluetoothGatt with an integer type, two status codes that default to 0, and an optional
 * characteristic and descriptor.
 */
package com.renletra.tronsmart.ble.commons

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

class GATTEvent(
        var gatt: BluetoothGatt,
        var status: Int = 0,
        var type: Int,
        var characteristic: BluetoothGattCharacteristic?,
        var newStatus: Int = 0,
        var descriptor: BluetoothGattDescriptor?
)
