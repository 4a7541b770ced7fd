/*
 * Builds hex-string command frames for the Studio speaker and sends them through the
 * BleSmartController singleton. Each send wrapper pairs one opcode with an optional hex payload
 * and passes it to getCommand. getCommand lays out a frame as header, opcode, length byte, "00",
 * payload and checksum, with the checksum coming from getCS. initStudio and releaseStudio start
 * and stop reading from the controller, and initOta and startOta hand the firmware update to it.
 */
package com.renletra.tronsmart.ble

import com.renletra.tronsmart.utils.toHex
import com.renletra.tronsmart.ble.controller.BleSmartController

const val STUDIO_BASE = "08EE00000001"

const val SPP_UUID = "0CF12D31-FAC3-4553-BD80-D6832E7B3119"

const val SPP_OTA_UUID = "0CF12D31-FAC3-4553-BD80-D6832E7C3119"

const val STUDIO_DEVICE = "Studio"
// 获取 CSB 信息
const val STUDIO_GET_CSB = "0B"
// 获取设备信息
const val STUDIO_GET_DEVICE = "06"
// 获取 EQ 个数
const val STUDIO_GET_EQ_COUNT = "0C"
// 获取 SOUND 信息
const val STUDIO_GET_SOUND = "0A"
// 断开连接
const val STUDIO_DISCONNECT = "81"
// 关机
const val STUDIO_DOWN = "89"
// 推送 EQ 数据
const val STUDIO_SET_EQ = "82"
// 推送 CSB 数据
const val STUDIO_SET_CSB = "8C"
// 推送 EQ 个数数据
const val STUDIO_SET_EQ_COUNT = "8D"
// 推送 SOUND 数据
const val STUDIO_SET_SOUND = "8B"
// 通知 电池
const val STUDIO_NOTIFY_BATTERY = "02"
// 通知 EQ
const val STUDIO_NOTIFY_EQ = "04"


/**
 * 校验和：按两位十六进制累加，取结果的最后两位
 */
fun getCS(data: String): String {
    // Adds each two-character hex pair as a byte and keeps the last two hex digits of the sum. For
    // example, "0102FF" gives 1 + 2 + 255 = 258, which is "102", so the result is "02". The data
    // must have an even length, or substring throws.
    var sum = 0
    for (i in data.indices step 2) {
        sum += data.substring(i, i + 2).toInt(16)
    }
    // Integer.toHexString gives lowercase digits with no zero padding.
    val res = Integer.toHexString(sum)
    return res.run {
        if (res.length > 2) {
            substring(res.length - 2, res.length)
        } else {
            res
        }
    }
}

/**
 * 拼接命令：头 + 命令 + 长度 + 00 + 数据 + 校验和
 */
fun getCommand(command: String, data: String?): String {
    val sb = StringBuilder(STUDIO_BASE).append(command)
    // The length is the payload byte count plus 10. For example, data "0102" gives 2 + 10 = 12,
    // and null or empty data gives 10.
    val length =
            if (data != null && data.isNotEmpty()) ((data.length) / 2) + 10
            else 10
    sb.append(toHex(length)).append("00")
    // The payload is appended only when the length is above 10, so an empty payload adds nothing.
    if (length > 10) {
        sb.append(data)
    }
    // The checksum covers everything already in the frame, header included.
    return sb.append(getCS(sb.toString())).toString()
}

fun getStudioDevice() {
    BleSmartController.instance.writeSmart(getCommand(STUDIO_NOTIFY_BATTERY, null))
}

fun getStudioEQ() {
    BleSmartController.instance.writeSmart(getCommand(STUDIO_GET_EQ_COUNT, null))
}

fun setStudioEQ(data: String) {
    BleSmartController.instance.writeSmart(getCommand(STUDIO_SET_EQ_COUNT, data))
}

fun writeStudioEQ(data: String) {
    BleSmartController.instance.writeSmart(getCommand(STUDIO_SET_EQ, data))
}

fun getStudioCsb() {
    BleSmartController.instance.writeSmart(getCommand(STUDIO_GET_CSB, null))
}

fun setStudioCsb(data: String) {
    BleSmartController.instance.writeSmart(getCommand(STUDIO_SET_CSB, data))
}

fun getStudioSound() {
    BleSmartController.instance.writeSmart(getCommand(STUDIO_GET_SOUND, null))
}

fun setStudioSound(data: String) {
    BleSmartController.instance.writeSmart(getCommand(STUDIO_SET_SOUND, data))
}

fun shutdownStudio() {
    BleSmartController.instance.writeSmart(getCommand(STUDIO_DOWN, null))
}

fun initStudio() {
    BleSmartController.instance.readSmart()
}

fun releaseStudio() {
    BleSmartController.instance.closeRead()
}

fun getStudioDeviceInfo() {
    BleSmartController.instance.writeSmart(getCommand(STUDIO_GET_DEVICE, null))
}

fun initOta() {
    BleSmartController.instance.otaSmart()
}

fun startOta(file: String) {
    BleSmartController.instance.startOta(file)
}
