/*
 * Relays Force characteristic notifications onto EventBus. Each non-null payload is turned into a
 * string with ByteUtils, posted as a ForceEvent and logged. A successful subscription posts a
 * ForceEvent with an empty string. A failed subscription is only logged, so nothing on EventBus
 * hears about it.
 */
package com.renletra.tronsmart.ui.activity.earphone

import com.renletra.tronsmart.ble.commons.ForceEvent
import com.renletra.tronsmart.ble.fastble.callback.BleNotifyCallback
import com.renletra.tronsmart.ble.fastble.exception.BleException
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.log.Logger
import org.greenrobot.eventbus.EventBus

class ForceNotifyCallback : BleNotifyCallback() {

    override fun onCharacteristicChanged(data: ByteArray?) {
        // A null payload is ignored and produces no event.
        if (data != null) {
            val data2str = ByteUtils.bytesToString(data)
            EventBus.getDefault().post(ForceEvent(data2str))
            Logger.log("ble_log", "Force2 notify data = $data2str")
        }
    }

    override fun onNotifyFailure(exception: BleException?) {
        Logger.log("ble_log", "Force2 notify onNotifyFailure")
    }

    override fun onNotifySuccess() {
        EventBus.getDefault().post(ForceEvent(""))
        Logger.log("ble_log", "Force2 notify success")
    }
}
