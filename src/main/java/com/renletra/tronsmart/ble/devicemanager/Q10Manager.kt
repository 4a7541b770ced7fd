/*
 * Holds one serial link to the Q10 at a time. startConnecting opens it on a new thread, which
 * reads answer lines until the stream ends. Requests are queued on a single writer thread, so
 * lines go out whole and in call order. socket is the shared state: startConnecting sets it, and
 * close clears it only if it still holds the same link, so each link reports DISCONNECTED once,
 * whichever thread closes it first. Listener calls are posted to the main thread.
 */
package com.renletra.tronsmart.ble.devicemanager

import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import com.renletra.tronsmart.ble.APOLLO_Q10_CONNECTED
import com.renletra.tronsmart.ble.APOLLO_Q10_DISCONNECTED
import com.renletra.tronsmart.ble.BlutoothConnectManager
import com.renletra.tronsmart.ble.ConnectedDeviceFinder
import com.renletra.tronsmart.ble.DEVICE_NAME_APOLLO_Q10
import com.renletra.tronsmart.ble.callback.ConnectionListener
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The Apollo Q10 link: a serial (RFCOMM) connection to the connected Q10, one text line per
 * message. Requests are "GET_ANC_MODE", "GET_BATTERY", "GET_DEVICE_INFO" and "SET_ANC_MODE=<mode>" (and the EQ and key ones below);
 * the earbuds answer with "KEY=VALUE" lines (KEY_DEVICE_BATTERY, KEY_DEVICE_BUILD_INFO,
 * KEY_DEVICE_ANC_MODE, KEY_RESULT_SET_ANC_MODE, ...). Listeners hear the link state and every
 * answer on the main thread.
 */
class Q10Manager private constructor() {

    /**
     * Iteration works on a snapshot, so a listener can unregister inside its own callback without
     * disturbing the loop.
     */
    private val listeners = CopyOnWriteArrayList<ConnectionListener>()
    private val main = Handler(Looper.getMainLooper())
    private val writer = Executors.newSingleThreadExecutor()
    @Volatile private var socket: BluetoothSocket? = null

    /**
     * True only after connect() has succeeded, and false again after close.
     */
    @Volatile var connectionState = false
        private set

    fun registerConnectionListener(listener: ConnectionListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unRegisterConnectionListener(listener: ConnectionListener) {
        listeners.remove(listener)
    }

    /** Connects to the Q10 that is connected over classic Bluetooth; does nothing while a link is open or opening. */
    @Synchronized
    fun startConnecting() {
        // socket is non-null both while connecting and once connected, so a second call does
        // nothing in either case.
        if (socket != null) return
        val device = ConnectedDeviceFinder.find(DEVICE_NAME_APOLLO_Q10)
        if (device == null) {
            notifyState(APOLLO_Q10_DISCONNECTED)
            return
        }
        val link = try {
            BlutoothConnectManager(device).socket
        } catch (e: IOException) {
            null
        }
        if (link == null) {
            notifyState(APOLLO_Q10_DISCONNECTED)
            return
        }
        // Set before the thread starts, so repeat calls return early. connect() blocks, so it runs
        // on that thread.
        socket = link
        Thread { run(link) }.start()
    }

    fun stopConnection() {
        // The reader's blocked read then fails. Its own close(link) finds socket already cleared
        // and returns, so DISCONNECTED is posted only once.
        close(socket)
    }

    fun requestAncMode() = send("GET_ANC_MODE")

    fun requestDeviceCurrentBattery() = send("GET_BATTERY")

    fun requestDeviceInfo() = send("GET_DEVICE_INFO")

    /** 0 = noise cancelling, 1 = ambient, 2 = off. */
    fun setAncMode(mode: Int) = send("SET_ANC_MODE=$mode")

    /** EQ preset 0..7; answered by KEY_DEVICE_EQ_MODE, the set by KEY_RESULT_SET_EQ_MODE (0 = done). */
    fun requestEqMode() = send("GET_EQ_MODE")

    fun setEqMode(mode: Int) = send("SET_EQ_MODE=$mode")

    /**
     * Touch keys: the APOLLO_Q10_KEY_* codes of double tap L, double tap R, hold L, hold R as 8 hex
     * digits ("00" = off); answered by KEY_DEVICE_KEY_FUNCTION, the set and the reset by
     * KEY_RESULT_SET_KEY_FUNCTION / KEY_RESULT_RESET_KEY_FUNCTION (0 = done).
     */
    fun requestKeyFunction() = send("GET_KEY_FUNCTION")

    fun setKeyFunction(keys: String) = send("SET_KEY_FUNCTION=$keys")

    fun resetKeyFunction() = send("RESET_KEY_FUNCTION")

    private fun run(link: BluetoothSocket) {
        try {
            link.connect()
            connectionState = true
            notifyState(APOLLO_Q10_CONNECTED)
            // Reads until the stream ends or a read fails; both paths then close this link.
            link.inputStream.bufferedReader().forEachLine { line ->
                val split = line.indexOf('=')
                if (split > 0) {
                    val key = line.substring(0, split)
                    val value = line.substring(split + 1)
                    main.post { listeners.forEach { it.onStatusUpdate(key, value) } }
                }
            }
        } catch (e: IOException) {
        }
        close(link)
    }

    private fun close(link: BluetoothSocket?) {
        if (link == null) return
        synchronized(this) {
            // The check and the clear share the instance lock with startConnecting, so a connect
            // and a close never interleave them.
            if (socket !== link) return
            socket = null
        }
        try {
            link.close()
        } catch (e: IOException) {
        }
        connectionState = false
        notifyState(APOLLO_Q10_DISCONNECTED)
    }

    private fun send(line: String) {
        // With no link the request is dropped, and listeners get no answer.
        val link = socket ?: return
        writer.execute {
            try {
                // The newline ends each request as one line.
                link.outputStream.write("$line\n".toByteArray())
                link.outputStream.flush()
            } catch (e: IOException) {
                // A failed write closes the link that was captured when the request was queued.
                close(link)
            }
        }
    }

    private fun notifyState(state: Int) {
        main.post { listeners.forEach { it.onConnectionStateChanged(0, state) } }
    }

    companion object {
        /**
         * The getter is renamed because getInstance would clash with the getInstance() function
         * below.
         */
        @get:JvmName("instance")
        val instance = Q10Manager()

        fun getInstance() = instance
    }
}
