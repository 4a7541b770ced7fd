/*
 * OTA update variants coded 1 to 3, and no variant uses 0.
 */
package com.weldevik.lot_bluetooth.enum_

enum class OtaType(val value: Int) {
    NORMAL(0x01),
    BANG(0x02),
    SJ(0x03)
}
