/*
 * Bluetooth and location readiness states, each with an integer code from 0 to 6.
 */
package com.weldevik.lot_bluetooth.enum_

enum class BluetoothStateType(val state: Int) {
    UN_KNOWN(0),
    UN_SUPPORTED(1),
    UNAUTHORIZED(2),
    GPS_UNAUTHORIZED(3),
    POWERED_OFF(4),
    NORMAL(5),
    GPS_NOT_TURNED(6)
}
