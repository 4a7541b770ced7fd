/*
 * Turns the service's (success, value) result into exactly one BleCallback or BleWriteCallback2
 * call; the characteristic decides which field of the earbuds is read or written.
 */
package com.renletra.tronsmart.ble.devicemanager

import com.renletra.tronsmart.ble.UUID_EQ
import com.renletra.tronsmart.ble.UUID_INFO
import com.renletra.tronsmart.ble.UUID_KEY
import com.renletra.tronsmart.ble.UUID_OTA
import com.renletra.tronsmart.ble.UUID_SERVICE
import com.renletra.tronsmart.ble.UUID_VERSION
import com.renletra.tronsmart.ble.callback.BleCallback
import com.renletra.tronsmart.ble.callback.BleWriteCallback2
import com.renletra.tronsmart.ble.upgrade.service.BluetoothService

/**
 * Reads and writes of the earbuds' vendor service (UUID_SERVICE) through the bound Bluetooth
 * service. Each callback gets exactly one answer; without a service or characteristic it is a
 * failure.
 */

/** Reply: [version L][MAC L, 6 bytes][version R][MAC R, 6 bytes]. */
fun getVersion(service: BluetoothService?, callback: BleCallback) = read(service, UUID_VERSION, callback)

/** Reply: [connect state][both-ears flag][battery L %][battery R %][check 13 45 67]. */
fun getInfo(service: BluetoothService?, callback: BleCallback) = read(service, UUID_INFO, callback)

/** Reply: one EQ code, 01..08. */
fun readEQ(service: BluetoothService?, callback: BleCallback) = read(service, UUID_EQ, callback)

/** The Apollo scan screens read the EQ state to prove the link answers. */
fun readApollo(service: BluetoothService?, callback: BleCallback) = readEQ(service, callback)

/** Reply: per ear [enable flags][double-tap action][hold action][spare], left then right. */
fun getKey(service: BluetoothService?, callback: BleCallback) = read(service, UUID_KEY, callback)

/** 01 = OTA mode off, 02 = on. */
fun setOTA(service: BluetoothService?, data: ByteArray, callback: BleWriteCallback2) = write(service, UUID_OTA, data, callback)

/**
 * Writes the same characteristic that readEQ reads.
 */
fun setEQ(service: BluetoothService?, data: ByteArray, callback: BleWriteCallback2) = write(service, UUID_EQ, data, callback)

/** [slot, 2 bytes][action][enable]. */
fun setKey(service: BluetoothService?, data: ByteArray, callback: BleWriteCallback2) = write(service, UUID_KEY, data, callback)

/** Whether the home screen last saw both earbuds connected. */
fun isDoubleConnect(service: BluetoothService?): Boolean = service?.isDouble ?: false

/**
 * A null service yields false, as does a read the service reports as not started; either way
 * onFailure runs at once. Otherwise the service's result decides, and a success with a null value
 * still counts as a failure.
 */
private fun read(service: BluetoothService?, characteristic: String, callback: BleCallback) {
    val started = service?.read(UUID_SERVICE, characteristic) { success, value ->
        if (success && value != null) callback.onSuccess(value) else callback.onFailure()
    } ?: false
    if (!started) callback.onFailure()
}

private fun write(service: BluetoothService?, characteristic: String, data: ByteArray, callback: BleWriteCallback2) {
    // The reply value is ignored. Success is reported as one write of one, carrying the full data
    // that was sent.
    val started = service?.write(UUID_SERVICE, characteristic, data) { success, _ ->
        if (success) callback.onWriteSuccess(1, 1, data) else callback.onWriteFailure()
    } ?: false
    if (!started) callback.onWriteFailure()
}
