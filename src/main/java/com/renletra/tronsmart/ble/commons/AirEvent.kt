/*
 * Holds a QTIL feature, a command id and payload bytes, with a state flag defaulting to true.
 */
package com.renletra.tronsmart.ble.commons

import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature

class AirEvent(
        var feature: QTILFeature,
        var commands: Int,
        var data: ByteArray,
        var state: Boolean = true,
        var notify: Boolean = false
)
