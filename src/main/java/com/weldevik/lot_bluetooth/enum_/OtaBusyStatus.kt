/*
 * Statuses reported while an OTA update is busy, coded 0 through 3.
 */
package com.weldevik.lot_bluetooth.enum_

enum class OtaBusyStatus(val type: Int) {
    TRANSFERRING(0x00),
    VALIDATING(0x00 + 1),
    RESTARTING(0x00 + 2),
    HANDOVER(0x00 + 3)
}
