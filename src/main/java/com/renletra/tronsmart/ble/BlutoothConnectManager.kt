/*
 * Opens an RFCOMM socket to a Bluetooth device using the standard Serial Port Profile UUID.
 * connect() starts a ConnectThread, which stops scanning through BleController and then blocks on
 * the socket connect, closing the socket if the connect throws. ReadThread sends its byte array
 * once over the socket's output stream when the socket is connected. isConnect reports the
 * socket's current state, because connect() itself returns before the connection is made.
 */
package com.renletra.tronsmart.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.renletra.tronsmart.utils.log.log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

class BlutoothConnectManager @Throws(IOException::class) constructor(val device: BluetoothDevice, var socket: BluetoothSocket? = null){

    private val UUID_STR = "00001101-0000-1000-8000-00805F9B34FB"

    init {
        // The init block always replaces any socket passed to the constructor. @Throws is declared
        // because createRfcommSocketToServiceRecord can throw IOException.
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString(UUID_STR))
    }

    ///////////////////////////////////////////////////////////////////////////
    // 连接
    ///////////////////////////////////////////////////////////////////////////
    class ConnectThread(val device: BluetoothDevice, val socket: BluetoothSocket?) : Thread() {
        private val TAG = "ConnectThread";

        override fun run() {
            // Scanning is stopped first because an active discovery slows down an RFCOMM connect.
            BleController.instance.cancelScanBule()
            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                socket?.let {
                    it.connect();
                    if (it.isConnected)  log(TAG, "连接成功")
                    else log(TAG, "连接失败")
                }
            }catch (e: Exception) {
                log(TAG, "蓝牙 连接失败")
                try {
                    // Close errors are ignored, so a failure is reported only through the log.
                    socket?.close()
                } catch (e: IOException) {
                }
            }
        }
    }

    class ReadThread(private val socket: BluetoothSocket, val data: ByteArray) : Thread() {
        var tmpIn: InputStream? = null
        var tmpOut: OutputStream? = null

        init {
            try {
                tmpIn = socket.inputStream
                tmpOut = socket.outputStream
            } catch (e: IOException) {
            }
        }

        override fun run() {
            // Writes only when the socket is connected and the output stream was obtained. An
            // IOException during the write is swallowed, so the caller is not told of it.
            if (socket.isConnected) {
                if (tmpOut != null) {
                    try {
                        tmpOut!!.write(data)
                        tmpOut!!.flush()
                    } catch (e: IOException) {
                    }
                }
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // 写入
    ///////////////////////////////////////////////////////////////////////////
    class WriteThread(private val socket: BluetoothSocket, val data: ByteArray) : Thread() {
        var tmpIn: InputStream? = null
        var tmpOut: OutputStream? = null
        init {
            try {
                tmpIn = socket.inputStream
                tmpOut = socket.outputStream

            } catch (e: IOException) {
            }
        }
    }

    fun connect() {
        // Returns at once, and the connection result is only logged. Check isConnect afterwards.
        ConnectThread(device, socket).start()
    }

    /**
     * Reports false when there is no socket.
     */
    val isConnect: Boolean
        get() = socket?.isConnected ?: false

}
