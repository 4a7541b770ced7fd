/*
 * Thin command helpers for a Gaia-based earphone link. Each function pairs a QTILFeature with a
 * numeric key from the constants here and hands them, with an optional string payload, to the
 * GaiaBleController singleton. Reads send no payload and writes send one. Besides sendCommand
 * itself, only setEQ and getBattery pass the outcome on to caller lambdas. Those callbacks receive
 * Void? values, so they report only success or failure.
 */
package com.renletra.tronsmart.ble

import com.qualcomm.qti.gaiaclient.core.requests.core.RequestCallback
import com.renletra.tronsmart.ble.gaia.GaiaBleController
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature

const val SEND_BATTERY_LEVEL = 18
const val SEND_CONNECTION_STATUS = 19

const val AIR_SEND_ANC_STATE = 21
/**
 * Keys are unique only within a feature: 1 is the version read under STATUE but the ANC write
 * under ANC_CONTROL, so a key must always travel with its matching feature.
 */
const val AIR_GET_API_VERSION = 1
const val AIR_GET_BATTERY_LEVEL = 2
const val AIR_GET_CONNECT = 3

const val AIR_GET_ANC_CONTROL = 2
const val AIR_SET_ANC_CONTROL = 1

const val AIR_SET_AMBIENT_CONTROL = 3
const val AIR_GET_AMBIENT_CONTROL = 4
const val AIR_NOTIFY_AMBIENT_CONTROL = 5

const val AIR_SET_TOUCH_UI = 1
const val AIR_GET_TOUCH_UI = 2

const val AIR_SET_TOUCH_MODEL = 3
const val AIR_GET_TOUCH_MODEL = 4

const val AIR_SET_EQ_MODE = 1
const val AIR_GET_EQ_MODE = 2

const val AIR_DATA_ON = "01"
const val AIR_DATA_OFF = "00"

const val DEVICE_NAME_AIR = "Air"
const val DEVICE_NAME_AIR_ONE = "Apollo"

/**
 * 发送命令并回调结果
 */
fun sendCommand(feature: QTILFeature, key: Int, data: String?, success: () -> Unit, failed: () -> Unit) {
    // Adapts the library's three-part callback to two lambdas. Progress is dropped, so callers
    // learn only whether the request completed or failed.
    GaiaBleController.getInstance().sendCommand(feature, key, data, object : RequestCallback<Void?, Void?, Void?> {
        override fun onProgress(progress: Void?) {
        }

        override fun onComplete(result: Void?) {
            success.invoke()
        }

        override fun onError(error: Void?) {
            failed.invoke()
        }
    })
}

/**
 * 获取连接状态
 */
fun getConnectStatus() {
    GaiaBleController.getInstance().sendCommand(QTILFeature.STATUE, AIR_GET_CONNECT, null)
}

/**
 * 获取电量
 */
fun getBatteryAir() {
    // Empty lambdas: the battery request is sent, but its outcome is ignored here.
    getBattery({

    }, {

    })
}

fun getBattery(onSuccess: () -> Unit, onError: () -> Unit) {
    GaiaBleController.getInstance().sendCommand(QTILFeature.STATUE, AIR_GET_BATTERY_LEVEL, object : RequestCallback<Void?, Void?, Void?> {
        override fun onProgress(progress: Void?) {}
        override fun onComplete(result: Void?) {
            onSuccess.invoke()
        }

        override fun onError(error: Void?) {
            onError.invoke()
        }
    })
}

/**
 * 获取固件版本
 */
fun getVersion() {
    GaiaBleController.getInstance().sendCommand(QTILFeature.STATUE, AIR_GET_API_VERSION, null)
}

/**
 * 获取触摸设置
 */
fun getTouchUI() {
    GaiaBleController.getInstance().sendCommand(QTILFeature.TOUCH, AIR_GET_TOUCH_UI, null)
}

/**
 * 设置触摸设置
 */
fun setTouchUI(data: String) {
    // Null callback: the write is sent without any completion or error report.
    GaiaBleController.getInstance().sendCommand(QTILFeature.TOUCH, AIR_SET_TOUCH_UI, data, null)
}

/**
 * 设置降噪状态
 */
fun setAncControl(data: String) {
    GaiaBleController.getInstance().sendCommand(QTILFeature.ANC_CONTROL, AIR_SET_ANC_CONTROL, data, null)
}

/**
 * 设置通透状态
 */
fun setAmbientControl(data: String) {
    GaiaBleController.getInstance().sendCommand(QTILFeature.ANC_CONTROL, AIR_SET_AMBIENT_CONTROL, data, null)
}

/**
 * 获取降噪、通透的状态
 */
fun getAncControl() {
    GaiaBleController.getInstance().sendCommand(QTILFeature.ANC_CONTROL, AIR_GET_ANC_CONTROL, null)
}

/**
 * 获取降噪、通透的状态
 */
fun getAmbientControl() {
    // Same feature as getAncControl, but key 4 instead of 2.
    GaiaBleController.getInstance().sendCommand(QTILFeature.ANC_CONTROL, AIR_GET_AMBIENT_CONTROL, null)
}

/**
 * 获取EQ设置
 */
fun getEQ() {
    GaiaBleController.getInstance().sendCommand(QTILFeature.EQ, AIR_GET_EQ_MODE, null)
}

/**
 * 设置EQ
 */
fun setEQ(data: String, success: () -> Unit, failed: () -> Unit) {
    // Unlike the other writes, goes through sendCommand, so the caller hears whether the EQ write
    // completed or failed.
    sendCommand(QTILFeature.EQ, AIR_SET_EQ_MODE, data, success, failed)
}

/**
 * 获取触模设置
 */
fun getTouchMode() {
    GaiaBleController.getInstance().sendCommand(QTILFeature.TOUCH, AIR_GET_TOUCH_MODEL, null)
}

/**
 * 设置触摸模式
 */
fun setTouchMode(data: String) {
    GaiaBleController.getInstance().sendCommand(QTILFeature.TOUCH, AIR_SET_TOUCH_MODEL, data, null)
}
