/*
 * Manages one Bluetooth audio device at a time. setDeviceType maps a numeric type code to a
 * matching protocol handler and device object, and it releases the previous pair first. connect()
 * then runs the device's connection promise, stores the result and notifies the protocol.
 * sendCommand passes commands through the lazily created protocol manager with the current
 * protocol. OTA commands replace the per-type transport session, which loads a firmware path and
 * is started or stopped. Call setDeviceType before anything else: while device or protocol is
 * null, connect returns null, and sendCommand and the OTA calls do little or nothing.
 */
package com.weldevik.lot_bluetooth

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.weldevik.lot_bluetooth.asyc.Promise
import com.weldevik.lot_bluetooth.enum_.DeviceType
import com.weldevik.lot_bluetooth.enum_.OtaCommandType
import com.weldevik.lot_bluetooth.nc.EventData
import com.weldevik.lot_bluetooth.ota.data.request.OtaCommand
import com.weldevik.lot_bluetooth.pipeline.classic.AirDevice
import com.weldevik.lot_bluetooth.pipeline.classic.TronsDevice
import com.weldevik.lot_bluetooth.pipeline.gatt.ApolloBoldDevice
import com.weldevik.lot_bluetooth.pipeline.gatt.OnyxPrimeDevice
import com.weldevik.lot_bluetooth.pipeline.gatt.SpunkyDevice
import com.weldevik.lot_bluetooth.protocol.data.request.LotCommand
import helper.BleOtaHelper
import ota.ApolloAirTransport
import ota.ApolloBoldTransport
import ota.OtaSession
import ota.TronsTransport
import device.BluetoothDevice
import device.ConnectResult
import q10.ApolloQ10Device
import protocol.DefaultProtocolManager
import protocol.ProtocolHandler
import protocol.ProtocolManager
import protocols.AirProtocol
import protocols.ApolloBoldProtocol
import protocols.ApolloQ10Protocol
import protocols.OnyxPrimeProtocol
import protocols.SpunkyBeatProtocol
import protocols.TronsBangProtocol
import protocols.TronsStudioProtocol
import protocols.TronsT7Protocol
import com.renletra.tronsmart.utils.log.Logger

class IotBluetoothManager(private val activity: Activity, private val context: Context) {
    /**
     * Created on the first call to getProtocolManager, so a manager that never sends a command
     * never builds one.
     */
    private val protocolManagerLazy = lazy { DefaultProtocolManager() }
    /**
     * Its only use is the delayed firmware load in sendPathWhenReady, which runs on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set only by a successful connect and never cleared, so after setDeviceType getDeviceInfo can
     * still return the previous device's result.
     */
    private var deviceInfo: ConnectResult? = null
    private var protocol: ProtocolHandler? = null
    private var device: BluetoothDevice? = null
    /**
     * Compared against each DeviceType.getType() in initDevice and createOtaSession.
     */
    private var deviceType = 0
    private var reconnectEnabled = true
    private var retryCount = 0
    private var otaSession: OtaSession? = null
    /**
     * Set true when an OTA starts, and cleared only by a STOP command or by setDeviceType.
     */
    var isUpgrading = false
        private set

    private fun getProtocolManager(): ProtocolManager = protocolManagerLazy.value

    /**
     * Resets retry state and releases any existing pair, which drops the old connection and the
     * Onyx observer before new ones are built.
     */
    private fun initDevice() {
        reconnectEnabled = true
        retryCount = 0
        if (protocol != null || device != null) {
            release()
        }
        // A code that matches no branch leaves protocol and device null, so connect, sendCommand
        // and cancelReconnect do nothing.
        when (deviceType) {
            DeviceType.APOLLO_AIR.getType() -> {
                protocol = AirProtocol()
                device = AirDevice(
                    context,
                    DeviceType.APOLLO_AIR.getConfig()
                )
            }

            DeviceType.APOLLO_BOLD.getType() -> {
                protocol = ApolloBoldProtocol()
                device = ApolloBoldDevice(
                    context,
                    DeviceType.APOLLO_BOLD.getConfig()
                )
            }

            DeviceType.APOLLO_Q10.getType() -> {
                protocol = ApolloQ10Protocol()
                device = ApolloQ10Device(
                    context,
                    DeviceType.APOLLO_Q10.getConfig()
                )
            }

            DeviceType.ONYX_PRIME.getType() -> {
                protocol = OnyxPrimeProtocol()
                device = OnyxPrimeDevice(
                    context,
                    DeviceType.ONYX_PRIME.getConfig()
                )
                // Reconnect whenever the Onyx device reports a connect event
                IotPlugin.notificationCenter.addObserver(
                    this,
                    EventData.OnyxConnectEvent::class.java
                ) { _: EventData.OnyxConnectEvent, _: IotBluetoothManager ->
                    connect()
                }
            }

            DeviceType.SPUNKY_BEAT.getType() -> {
                protocol = SpunkyBeatProtocol()
                device = SpunkyDevice(
                    context,
                    DeviceType.SPUNKY_BEAT.getConfig()
                )
            }

            DeviceType.TRONS_BANG.getType() -> {
                protocol = TronsBangProtocol()
                device = TronsDevice(
                    context,
                    DeviceType.TRONS_BANG.getConfig()
                )
            }

            // Bang, Studio and T7 share the TronsDevice class and differ only in the config passed
            // in.
            DeviceType.TRONS_STUDIO.getType() -> {
                protocol = TronsStudioProtocol()
                device = TronsDevice(
                    context,
                    DeviceType.TRONS_STUDIO.getConfig()
                )
            }

            DeviceType.TRONS_T7.getType() -> {
                protocol = TronsT7Protocol()
                device = TronsDevice(context, DeviceType.TRONS_T7.getConfig())
            }
        }
    }

    /**
     * Replaces otaSession with a transport for the current type and gives it the firmware path.
     * Some types get null.
     */
    private fun createOtaSession(path: String) {
        otaSession = when (deviceType) {
            DeviceType.APOLLO_AIR.getType() -> {
                ApolloAirTransport(context)
                    .apply {
                        loadFile(
                            path
                        )
                    }
            }

            DeviceType.APOLLO_BOLD.getType() -> {
                ApolloBoldTransport(context)
                    .apply {
                        loadFile(
                            path
                        )
                    }
            }

            // Q10 and Spunky get no session, so the start call in handleOtaCommand is skipped for
            // them.
            DeviceType.APOLLO_Q10.getType() -> null
            DeviceType.ONYX_PRIME.getType() -> {
                // otaSession is assigned inside also, before sendPathWhenReady, so the delayed
                // loadFile finds this transport. The outer assignment stores the same object.
                ApolloAirTransport(context).also {
                    otaSession = it
                    sendPathWhenReady(path)
                }
            }

            DeviceType.SPUNKY_BEAT.getType() -> null
            DeviceType.TRONS_BANG.getType() -> {
                // Bang passes 2 here, where Studio and T7 pass 1.
                TronsTransport(context, 2)
                    .apply {
                        loadFile(
                            path
                        )
                    }
            }

            DeviceType.TRONS_STUDIO.getType() -> {
                TronsTransport(context, 1)
                    .apply {
                        loadFile(
                            path
                        )
                    }
            }

            DeviceType.TRONS_T7.getType() -> {
                TronsTransport(context, 1)
                    .apply {
                        loadFile(
                            path
                        )
                    }
            }

            else -> null
        }
    }

    /**
     * Returns this for chaining. It rebuilds the pair even when the type is unchanged, which
     * releases any live connection.
     */
    fun setDeviceType(deviceType: Int): IotBluetoothManager = apply {
        this.deviceType = deviceType
        this.isUpgrading = false
        initDevice()
    }

    /**
     * deviceType, deviceInfo and the otaSession reference stay as they are, so a later initDevice
     * or handleOtaCommand works with them.
     */
    fun release() {
        device?.disconnect()
        protocol?.release()
        otaSession?.release()
        protocol = null
        device = null
        IotPlugin.notificationCenter.removeObserver(this, EventData.OnyxConnectEvent::class.java)
        Logger.log("释放资源")
    }

    fun getDeviceInfo() = deviceInfo

    fun sendPathWhenReady(path: String) {
        // The cast throws ClassCastException unless the current device is an OnyxPrimeDevice. Only
        // the ONYX branch of createOtaSession calls this.
        val onyxDevice = device as OnyxPrimeDevice
        // When prepareOta returns null, the chain is skipped and no file is loaded.
        val promise = onyxDevice.prepareOta()
        promise?.then(Promise.Task<Boolean, Any> {
            // Give the device time to get ready before loading the file
            mainHandler.postDelayed({ otaSession?.loadFile(path) }, 3000L)
            Promise.resolve()
        })?.caught(Promise.Task<Error, Any> {
            Promise.reject(it)
        })
    }

    fun connect(): Promise<ConnectResult>? {
        // Returns null when no device is set, and also when the device's connect returns null.
        return device?.connect()?.then(
            Promise.Task<ConnectResult, Any> {
                deviceInfo = it
                retryCount = 0
                protocol?.onConnected()
                Promise.resolve(it)
            }
        )?.caught(Promise.Task<Error, Any> {
            // Retry up to three times unless reconnecting was cancelled; the retry's promise is the
            // result, so a retry that connects resolves it
            if (reconnectEnabled && retryCount < 3) {
                // initDevice, cancelReconnect and a connect reset the count. With all attempts
                // failing, that is the first try plus 3 retries, 4 in total.
                retryCount += 1
                connect() ?: Promise.reject(it)
            } else Promise.reject(it)
        })
    }

    /**
     * Does nothing until a protocol has been set.
     */
    fun sendCommand(command: LotCommand) {
        protocol?.let {
            getProtocolManager().sendCommand(
                context, it, command
            )
        }
    }

    fun handleOtaCommand(command: OtaCommand) {
        // STOP halts the session but keeps it. The next non-STOP command releases it before
        // building a new one.
        if (command.type == OtaCommandType.STOP.getType()) {
            isUpgrading = false
            BleOtaHelper.onOtaStop(activity)
            otaSession?.stop()
            return
        }
        // Any type other than STOP starts a new upgrade, replacing whatever session was there.
        otaSession?.release()
        otaSession = null
        isUpgrading = true
        BleOtaHelper.onOtaStart(activity)
        // The !! throws NullPointerException for a start command without a path, after isUpgrading
        // and onOtaStart have already run.
        createOtaSession(command.path!!)
        otaSession?.start()
    }

    /**
     * connect's caught handler sees the cleared flag and stops retrying, and the attempt in
     * progress is cancelled. Only initDevice sets the flag true again.
     */
    fun cancelReconnect() {
        reconnectEnabled = false
        retryCount = 0
        device?.cancelConnect()
    }
}
