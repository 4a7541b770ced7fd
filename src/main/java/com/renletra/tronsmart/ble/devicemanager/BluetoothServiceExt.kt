/*
 * Each extension passes its receiver to the same-named top-level function in DeviceManager.kt.
 * notifyStatus instead subscribes through the service's notify.
 */
package com.renletra.tronsmart.ble.devicemanager

import com.renletra.tronsmart.ble.UUID_INFO
import com.renletra.tronsmart.ble.UUID_SERVICE
import com.renletra.tronsmart.ble.callback.BleCallback
import com.renletra.tronsmart.ble.callback.BleWriteCallback2
import com.renletra.tronsmart.ble.upgrade.service.BluetoothService

/** The device-manager reads and writes called on the service itself (see DeviceManager.kt). */

fun BluetoothService.getVersion(callback: BleCallback) = getVersion(this, callback)

fun BluetoothService.getInfo(callback: BleCallback) = getInfo(this, callback)

fun BluetoothService.setOTA(data: ByteArray, callback: BleWriteCallback2) = setOTA(this, data, callback)

/**
 * Subscribes to the earbuds' status (the getInfo layout) and gives each valid one as
 * (left connected, right connected, left battery %, right battery %). Connect state 01 is the
 * left ear, 02 the right; a both-ears flag of 02 marks both. Replies without the check value
 * 13 45 67 are dropped.
 */
fun BluetoothService.notifyStatus(listener: (Boolean, Boolean, Int, Int) -> Unit) {
    // Example: 01 00 5A 64 13 45 67 gives left true, right false, 90, 100. Masking with 0xFF keeps
    // bytes above 0x7F positive, so 0xC8 gives 200, not -56. A first byte of 03 with a flag other
    // than 02 marks neither ear.
    notify(UUID_SERVICE, UUID_INFO) { success, value ->
        if (success && value != null && value.size >= 7 &&
            value[4] == 0x13.toByte() && value[5] == 0x45.toByte() && value[6] == 0x67.toByte()
        ) {
            val both = value[1].toInt() == 0x02
            listener(
                value[0].toInt() == 0x01 || both,
                value[0].toInt() == 0x02 || both,
                value[2].toInt() and 0xFF,
                value[3].toInt() and 0xFF
            )
        }
    }
}
