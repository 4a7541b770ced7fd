/*
 * Outcomes reported when an OTA update finishes, coded 0 through 2.
 */
package com.weldevik.lot_bluetooth.enum_

enum class OtaCompleteStatus(val type: Int){
    COMPLETED(0x00),
    NEED_REBOOT(0x00+1),
    NEED_REMOVE_EARBUDS(0x00+2)
}
