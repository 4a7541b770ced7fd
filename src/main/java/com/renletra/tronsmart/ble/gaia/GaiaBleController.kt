/*
 * Wraps the GAIA client's request and publication managers in one shared controller that connects
 * to bonded devices, sends feature commands and runs firmware upgrades, and reports results to the
 * rest of the app as EventBus posts (ConnectEvent, AirEvent, AirUpgradeEvent). init() must run
 * first so that the four subscribers exist and are registered; release() unregisters them.
 * Connection state lives in connectBle. It is set when a ConnectionRequest completes and cleared,
 * with a ConnectEvent(2), when the link errors or drops. During an upgrade, upgradeSubscriber
 * answers some confirmation stages by itself through startConfirmation and passes others on to
 * listeners as events.
 */
package com.renletra.tronsmart.ble.gaia

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.log.Logger
import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.bluetooth.devices.BleDevice
import com.qualcomm.qti.gaiaclient.core.bluetooth.devices.GaiaDevice
import com.qualcomm.qti.gaiaclient.core.publications.PublicationManager
import com.qualcomm.qti.gaiaclient.core.publications.core.PublicationDefaults
import com.qualcomm.qti.gaiaclient.core.publications.core.SubscriptionFilter
import com.qualcomm.qti.gaiaclient.core.publications.qtil.publishers.CommandPublisher
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.CommandDefaults
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.CommandSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.ConnectionDefaults
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.ConnectionSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.FeatureDefaults
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.FeatureSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeDefaults
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber
import com.qualcomm.qti.gaiaclient.core.requests.RequestManager
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestCallback
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeError
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeOptions
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress
import org.greenrobot.eventbus.EventBus
import com.renletra.tronsmart.App
import com.renletra.tronsmart.ble.DEVICE_NAME_AIR
import com.renletra.tronsmart.ble.DEVICE_NAME_AIR_ONE
import com.renletra.tronsmart.ble.commons.AirEvent
import com.renletra.tronsmart.ble.commons.AirUpgradeEvent
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.fastble.BleManager
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.publications.core.ExecutionType
import com.qualcomm.qti.gaiaclient.core.requests.qtil.ConfirmUpgradeRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.ConnectionRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.DisconnectionRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.GetBondedDevicesRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.MyRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.StartUpgradeRequest
import com.qualcomm.qti.gaiaclient.core.upgrade.data.ChunkSizeType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeInfoType
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions
import com.qualcomm.qti.libraries.upgrade.data.EndType

/**
 * The companion's instance and getInstance() both return the one object held by SingletonInstance,
 * so connectBle, model and the subscribers are shared by every caller that goes through them.
 */
class GaiaBleController {
    val TAG = "GaiaBleController"
    /**
     * The subscriber fields stay null until init() runs. release() uses safe calls, so it skips
     * any subscriber that is still null.
     */
    var connectionSubscriber: ConnectionSubscriber? = null
    var mFeatureSubscriber: FeatureSubscriber? = null
    var commandSubscriber: CommandSubscriber? = null
    var upgradeSubscriber: UpgradeSubscriber? = null
    /**
     * Set again at the start of every connect attempt, retries included. It therefore follows the
     * device most recently tried, even when that attempt fails.
     */
    var model: Int = 1// 2 when the connected device name contains "+", otherwise 1
    /**
     * Both managers are fetched once, when SingletonInstance.INSTANCE is first created.
     */
    val mRequestManager: RequestManager = GaiaClientService.getRequestManager()
    val mPublicationManager: PublicationManager = GaiaClientService.getPublicationManager()
    var isDouble: Boolean = false
    @JvmName("putDouble") fun setDouble(double: Boolean) { isDouble = double }

    object SingletonInstance {
        val INSTANCE = GaiaBleController()
    }

    var connectBle: BleDevice? = null

    companion object {

        val instance: GaiaBleController
            get() = SingletonInstance.INSTANCE

        /**
         * The property instance already compiles to a getter named getInstance(), so this function
         * is renamed to instanceOf for the JVM.
         */
        @JvmName("instanceOf") fun getInstance() = instance
    }


    /**
     * Turns every command result into an AirEvent. Success uses AirEvent's defaults, notifications
     * set notify = true, and errors set state = false. This subscriber is registered with
     * CommandPublisher's singleton, not with mPublicationManager.
     */
    private fun initCommandSubscriber() {
        commandSubscriber = object : CommandSubscriber {
            override fun getFilter(): SubscriptionFilter {
                return CommandDefaults.filter(this)
            }

            override fun getExecutionType(): ExecutionType {
                return PublicationDefaults.executionType(this)
            }

            override fun onError(packetType: Int, feature: QTILFeature) {
                // An error carries no payload, so the event gets a fresh one-byte array, and state
                // = false tells listeners it is not a success.
                EventBus.getDefault().post(AirEvent(feature, packetType, ByteArray(1), state = false))
            }

            override fun onNotify(packetType: Int, data: ByteArray, feature: QTILFeature) {
                EventBus.getDefault().post(AirEvent(feature, packetType, data, notify = true))
            }

            override fun onSuccess(packetType: Int, data: ByteArray, feature: QTILFeature) {
                EventBus.getDefault().post(AirEvent(feature, packetType, data))
            }

        }
        CommandPublisher.getInstance().subscribe(commandSubscriber!!)
    }

    /**
     * Posts ConnectEvent(2) only while connectBle is non-null, that is, after a connection has
     * completed. Failures before that point are reported by connect()'s own callback instead.
     */
    private fun initConnectChange() {
        connectionSubscriber = object : ConnectionSubscriber {
            override fun getFilter(): SubscriptionFilter {
                return ConnectionDefaults.filter(this)
            }

            override fun getExecutionType(): ExecutionType {
                return PublicationDefaults.executionType(this)
            }

            override fun onConnectionError(identifier: GaiaDevice?, status: BluetoothStatus?) {
                // Clearing connectBle right after posting means that a connection error followed
                // by DISCONNECTED produces only one ConnectEvent(2).
                if (connectBle != null) {
                    EventBus.getDefault().post(ConnectEvent(2))
                    connectBle = null
                }
            }

            override fun onConnectionStateChanged(identifier: GaiaDevice?, state: ConnectionState) {
                // Every other connection state is ignored here.
                if (state == ConnectionState.DISCONNECTED) {
                    if (connectBle != null) {
                        EventBus.getDefault().post(ConnectEvent(2))
                        connectBle = null
                    }
                }
            }

        }
        mPublicationManager.subscribe(connectionSubscriber!!)
    }

    /**
     * Only logs feature support; feature errors are dropped without any event.
     */
    private fun initFeatureSubscriber() {
        mFeatureSubscriber = object : FeatureSubscriber {
            override fun getFilter(): SubscriptionFilter {
                return FeatureDefaults.filter(this)
            }

            override fun getExecutionType(): ExecutionType {
                return PublicationDefaults.executionType(this)
            }

            override fun onError(reason: Reason) {

            }

            override fun onFeatureNotSupported(feature: QTILFeature, reason: Reason) {
                Logger.log("AIR", "not supported = " + feature.value)
            }

            override fun onFeatureSupported(feature: QTILFeature) {
                Logger.log("AIR", "supported = " + feature.value)
            }

        }
        mPublicationManager.subscribe(mFeatureSubscriber!!)
    }

    /**
     * Maps upgrade publications to AirUpgradeEvent codes. Upload and state progress post 3 with
     * the value, any confirmation posts 4, a COMPLETE end posts 1, and any error posts 2.
     */
    private fun initUpgradeSubscriber() {
        upgradeSubscriber = object : UpgradeSubscriber {

            override fun getFilter(): SubscriptionFilter {
                return UpgradeDefaults.filter(this)
            }

            override fun getExecutionType(): ExecutionType {
                return PublicationDefaults.executionType(this)
            }

            override fun onProgress(progress: UpgradeProgress) {
                Logger.log("qidd", "onProgress  ------tyep = " + progress.type + "  progress")
                when (progress.type) {
                    UpgradeInfoType.UPLOAD_PROGRESS, UpgradeInfoType.STATE -> {
                        EventBus.getDefault().post(AirUpgradeEvent(3, progress.progressValue.toInt()))
                    }
                    UpgradeInfoType.CONFIRMATION -> {
                        EventBus.getDefault().post(AirUpgradeEvent(4))
                        // The two checks below run independently. A confirmation that is
                        // IN_PROGRESS and also has three options therefore sends two confirmation
                        // requests, in this order.
                        if (progress.confirmation == UpgradeConfirmation.IN_PROGRESS) {
                            startConfirmation(UpgradeConfirmation.IN_PROGRESS, ConfirmationOptions.CONFIRM)
                            Logger.log("qidd", "onProgress  ------UpgradeConfirmation.IN_PROGRESS")
                        }
                        // The option count picks the reply. Three options are answered at once
                        // with TRANSFER_COMPLETE and INTERACTIVE_COMMIT, two options are handed to
                        // listeners as event 5, and any other count gets no further action.
                        if (progress.options.size == 3) {
                            Logger.log("qidd", "onProgress  ------progress.options.size = " + 3)
                            startConfirmation(UpgradeConfirmation.TRANSFER_COMPLETE, ConfirmationOptions.INTERACTIVE_COMMIT)
                        } else if (progress.options.size == 2) {
                            Logger.log("qidd", "onProgress  ------progress.options.size = " + 2)
                            EventBus.getDefault().post(AirUpgradeEvent(5))
                        }
                    }
                    UpgradeInfoType.END -> {
                        // Any other end type is only logged, so listeners receive no event for it
                        // from this branch.
                        if (EndType.COMPLETE == progress.endType) {

                            EventBus.getDefault().post(AirUpgradeEvent(1))
                        }
                        Logger.log("qidd", "UpgradeInfoType.END  ------end tyep = " + progress.endType + " ")
                    }
                }


            }

            override fun onChunkSize(type: ChunkSizeType, chunkSize: Int) {
                Logger.log("qidd", "onChunkSize ------- tyep = $type , chunkSize = $chunkSize")
            }

            override fun onError(error: UpgradeError) {
                EventBus.getDefault().post(AirUpgradeEvent(2))
            }
        }
        mPublicationManager.subscribe(upgradeSubscriber!!)
    }

    /**
     * Tries the first device in list and, on failure, moves on to the next one. The list is
     * changed in place, so the caller's list loses failed entries. An empty list fails at once
     * with code 2, as the last candidate does.
     */
    fun connect(list: ArrayList<BleDevice>) {
        // Posting here also ends a retry chain if the list was emptied elsewhere while a retry was
        // waiting.
        if (list.isEmpty()) {
            EventBus.getDefault().post(ConnectEvent(2))
            return
        }
        val ble = list[0]
        // For example, a device name with a "+" anywhere in it sets model to 2.
        model = if (ble.name.contains("+")) {
            2
        } else 1
        // The callback closes over both list and ble, so each retry is tied to the list object
        // that the caller passed in.
        mRequestManager.execute(App.context, ConnectionRequest(
                ble.address, object : RequestCallback<Void, Void, BluetoothStatus> {
            override fun onProgress(progressInfo: Void?) {}
            override fun onComplete(values: Void?) {
                // This is the only place connectBle is set. The ongoing scan is cancelled because
                // a link now exists.
                connectBle = ble
                EventBus.getDefault().post(ConnectEvent(1))
                BleManager.getInstance().cancelScan()
            }

            override fun onError(status: BluetoothStatus) {
                // ALREADY_CONNECTED and IN_PROGRESS are ignored entirely: no event is posted,
                // connectBle is unchanged, and no retry starts.
                if (status != BluetoothStatus.ALREADY_CONNECTED && status != BluetoothStatus.IN_PROGRESS) {
                    if (list.size > 1) {
                        // For example, with [A, B, C], a failure on A leaves [B, C] and B is tried
                        // 2000 ms later. If B fails, C is tried. If C also fails, the list holds
                        // one entry and ConnectEvent(2) is posted.
                        list.removeAt(0)
                        // The failed attempt is torn down, and GaiaClientService stopped, before
                        // the delayed retry runs on the main looper.
                        disconnect()
                        Handler(Looper.getMainLooper()).postDelayed({ connect(list) }, 2000)
                    } else {
                        EventBus.getDefault().post(ConnectEvent(2))
                        connectBle = null
                    }
                }
            }
        }))
    }

    /**
     * Sends a DisconnectionRequest without a callback and then stops GaiaClientService. connect()
     * uses the same sequence between retries.
     */
    fun disconnect() {
        mRequestManager.execute(App.context, DisconnectionRequest())
        GaiaClientService.stop()
    }

    fun getBondedDevice() {
        // If the bonded-device request itself fails, onError does nothing, so no ConnectEvent is
        // posted for that case.
        mRequestManager.execute(App.context, GetBondedDevicesRequest(object : RequestCallback<List<BleDevice>, Void, BluetoothStatus> {
            override fun onComplete(result: List<BleDevice>) {
                    val data: ArrayList<BleDevice> = ArrayList()
                    for (discoveredDevice in result) {
                        // Keeps only bonded devices whose name contains both "Apollo" and "Air".
                        // If none match, connect() gets an empty list and reports the failure.
                        if (discoveredDevice.name.contains(DEVICE_NAME_AIR_ONE) && discoveredDevice.name.contains(DEVICE_NAME_AIR)) {
                            data.add(discoveredDevice)
                        }
                    }
                    connect(data)
            }

            override fun onError(status: BluetoothStatus?) {

            }

            override fun onProgress(progressInfo: Void?) {

            }
        }))
    }

    /**
     * Each call builds and registers new subscribers and overwrites the fields, so release() can
     * unregister only the latest set. Each init() should therefore be paired with one release().
     */
    fun init() {
        initConnectChange()
        initFeatureSubscriber()
        initCommandSubscriber()
        initUpgradeSubscriber()
    }

    /**
     * The fields keep their references after unsubscribing, so a later init() replaces them rather
     * than reusing them.
     */
    fun release() {
        connectionSubscriber?.apply {
            mPublicationManager.unsubscribe(this)
        }
        commandSubscriber?.apply {
            mPublicationManager.unsubscribe(this)
        }
        mFeatureSubscriber?.apply {
            mPublicationManager.unsubscribe(this)
        }
        upgradeSubscriber?.apply {
            mPublicationManager.unsubscribe(this)
        }
    }

    /**
     * Same as the four-argument form with a null payload.
     */
    fun sendCommand(feature: QTILFeature, packetType: Int, callback: RequestCallback<Void?, Void?, Void?>?) {
        sendCommand(feature, packetType, null, callback)
    }

    /**
     * A non-null payload string is converted by ByteUtils.toBytes before it goes into MyRequest. A
     * null payload is passed through as null.
     */
    fun sendCommand(feature: QTILFeature, packetType: Int, payload: String?, callback: RequestCallback<Void?, Void?, Void?>?) {
        if (payload != null) {
            mRequestManager.execute(App.context, MyRequest(feature, packetType, ByteUtils.toBytes(payload), callback))
        } else {
            mRequestManager.execute(App.context, MyRequest(feature, packetType, null, callback))
        }
    }

    /**
     * Called automatically by upgradeSubscriber and open to callers for the stages it leaves to
     * listeners. Only a failure is reported, as AirUpgradeEvent(2); any outcome arrives later
     * through upgradeSubscriber.
     */
    fun startConfirmation(confirmation: UpgradeConfirmation, options: ConfirmationOptions) {
        Logger.log("qidd", "confirmation = " + confirmation.name + " options = " + options.name)
        mRequestManager.execute(App.context, ConfirmUpgradeRequest(confirmation, options, object : RequestCallback<Void, Void, Void> {
            override fun onProgress(progressInfo: Void?) {
            }

            override fun onComplete(values: Void?) {

            }

            override fun onError(error: Void?) {
                EventBus.getDefault().post(AirUpgradeEvent(2))
            }
        }))
    }

    /**
     * The UpgradeOptions values are fixed here. Progress, confirmations and the end are all
     * published to upgradeSubscriber, so this callback only reports a failed start, as
     * AirUpgradeEvent(2).
     */
    fun startUpgrade(file: Uri) {
        mRequestManager.execute(App.context, StartUpgradeRequest(
                file,
                UpgradeOptions(false, false, true, 837), object : RequestCallback<Void, Void, Void> {
            override fun onProgress(progressInfo: Void?) {
            }

            override fun onComplete(values: Void?) {
            }

            override fun onError(error: Void?) {
                EventBus.getDefault().post(AirUpgradeEvent(2))
            }
        }))
    }
}
