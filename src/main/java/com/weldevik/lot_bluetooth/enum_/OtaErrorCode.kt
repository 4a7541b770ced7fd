/*
 * OTA error codes: none, aborted, or a user abort still pending.
 */
package com.weldevik.lot_bluetooth.enum_

enum class OtaErrorCode(val type: Int){
    NONE(0x00),
    ABORTED(0x01),
    USER_ABORT_PENDING(0x02)
}
