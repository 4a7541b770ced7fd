/*
 * Commands that start (code 0) or stop (code 1) an OTA update.
 */
package com.weldevik.lot_bluetooth.enum_

enum class OtaCommandType(val type:Int) {
    START(0x00),
    STOP(0x01)
}
