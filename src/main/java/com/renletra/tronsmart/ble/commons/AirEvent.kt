package com.renletra.tronsmart.ble.commons

import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature

/**
 * Result of a QTIL feature command. state defaults to true and notify to false; the publisher
 * names them isOnError (false for a failed command) and isOnNotify.
 */
class AirEvent(
        var feature: QTILFeature,
        var commands: Int,
        var data: ByteArray,
        isOnError: Boolean = true,
        isOnNotify: Boolean = false
) {
    var state: Boolean = isOnError
    var notify: Boolean = isOnNotify
}
