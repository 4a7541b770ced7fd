/*
 * Sends Force 2 commands as GATT writes to UUID_SERVICE_WRITE under UUID_SERVICE_FORCE on the
 * device stored in BleController. Every command goes through initData, which appends a four-digit
 * command id and a hex payload to WRITE_DATA and converts the text with ByteUtils.hexToByteArray.
 * The result then goes through writeForce2Data. Most callbacks are empty, so replies are not
 * handled here; force2GetVersion chains to force2GetEQ and then to force2GetPlay.
 */
package com.renletra.tronsmart.ble

import com.renletra.tronsmart.utils.ByteUtils

import com.renletra.tronsmart.ble.fastble.callback.BleWriteCallback
import com.renletra.tronsmart.ble.fastble.exception.BleException

fun force2Write(key:String){
    // key takes the command-id place with payload 00, so it is expected in the same four-hex-digit
    // form as the FORCE2 ids.
    writeForce2Data(initData(key, "00"), object : BleWriteCallback() {
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        }

        override fun onWriteFailure(exception: BleException?) {
        }
    })
}

fun force2GetPlay() {
    writeForce2Data(initData(FORCE2_READ_PLAY, "00"), object : BleWriteCallback() {
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        }

        override fun onWriteFailure(exception: BleException?) {
        }
    })
}

fun force2GetEQ() {
    // Moves on to force2GetPlay whether or not the write succeeded, so one failure does not stop
    // the query sequence.
    writeForce2Data(initData(FORCE2_READ_EQ, "00"), object : BleWriteCallback() {
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
            force2GetPlay()
        }

        override fun onWriteFailure(exception: BleException?) {
            force2GetPlay()
        }
    })
}

fun force2ReadBattery(callback: BleWriteCallback){
    // Unlike the other commands, this passes the caller's callback through, so the caller sees the
    // write result.
    writeForce2Data(initData(FORCE2_GET_BATTERY_LEVEL, "00"), callback)
}


fun force2SetModel(data: String) {
    // data replaces the usual 00 payload and is appended as given, so it must be hex text.
    writeForce2Data(initData(FORCE2_SWITCH_PLAY_MODE, data), object : BleWriteCallback() {

        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        }

        override fun onWriteFailure(exception: BleException?) {
        }
    })
}

fun force2POWER_OFF() {
    writeForce2Data(initData(POWER_OFF, "00"), object : BleWriteCallback() {
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        }

        override fun onWriteFailure(exception: BleException?) {
        }
    })

}

fun force2GetVersion() {
    // Starts the chain of version, then EQ, then play queries. Each next step is sent from the
    // previous write's callback, so each write is issued only after the previous one reports back.
    // With no stored device, the first write is dropped without a callback, so the chain stops
    // there.
    writeForce2Data(initData(FORCE2_GET_VERSION, "00"), object : BleWriteCallback() {
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
            force2GetEQ()
        }

        override fun onWriteFailure(exception: BleException?) {
            force2GetEQ()
        }
    })

}

fun force2Disconnect() {
    writeForce2Data(initData(FORCE2_DISCONNECT_BT, "00"), object : BleWriteCallback() {
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        }

        override fun onWriteFailure(exception: BleException?) {

        }
    })
}

fun writeForce2Data(data: ByteArray, callback: BleWriteCallback) {
    // Goes through the no-device write overload, so without a stored connectBle nothing is sent
    // and callback is not called.
    BleController.instance.write(UUID_SERVICE_FORCE,
        UUID_SERVICE_WRITE,
        data,
        callback)


}

fun initData(id: String, data: String): ByteArray {
    // Example: initData(FORCE2_GET_VERSION, "00") joins "54524F4E0109", "FFA1" and "00" into
    // "54524F4E0109FFA100", 18 hex digits, before the conversion.
    return ByteUtils.hexToByteArray(WRITE_DATA + id + data)
}

const val FORCE2_DISCONNECT_BT = "FFA7"
const val FORCE2_GET_BATTERY_LEVEL = "FFA2"
const val FORCE2_GET_EQ = "FFA4"
const val FORCE2_GET_VERSION = "FFA1"
const val FORCE2_READ_EQ = "FFAD"
const val FORCE2_READ_PLAY = "FFAE"
const val FORCE2_SWITCH_PLAY_MODE = "FFA5"
const val POWER_OFF = "FFA6"
const val UUID_SERVICE_FORCE = "00001100-D102-11E1-9B23-00025B00A5A5"
const val UUID_SERVICE_NOTIFY = "00001102-D102-11E1-9B23-00025B00A5A5"
const val UUID_SERVICE_WRITE = "00001101-D102-11E1-9B23-00025B00A5A5"
const val WRITE_DATA = "54524F4E0109"

const val DEVICE_NAME_FORCE = "Tronsmart Force 2"
