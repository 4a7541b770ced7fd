/*
 * Kinds of OTA response, coded 0 to 3, with NONE as 0.
 */
package com.weldevik.lot_bluetooth.enum_

enum class OtaResponseType(val type: Int) {
    NONE(0x00),
    BUSY(0x01),
    COMPLETE(0x02),
    ABORT(0x03)
}
