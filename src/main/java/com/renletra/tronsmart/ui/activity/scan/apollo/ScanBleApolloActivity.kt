/*
 * Scans over BLE for a device whose advertised name contains "Tronsmart Apollo Bold", then
 * confirms the link before opening EarphoneApolloActivity. A name match stores the device MAC in
 * the GaiaControlPreferences file, stops the scan, binds the Bluetooth service if none is held and
 * arms a 12-second timeout that retries the connection. Messages reaching handleMessage drive the
 * rest: message 4 starts a read whose success sends GET_BATTERY_LEVEL through gaiaManager, and
 * message 3 passes incoming packets to gaiaManager. A successful GET_BATTERY_LEVEL ApolloEvent
 * cancels the timeout and moves on, while each failure path sends an OTARequest with status 0 and
 * opens the failed-scan screen.
 */
package com.renletra.tronsmart.ui.activity.scan.apollo

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.renletra.common.base.activity.BaseActivity2

import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.GET_BATTERY_LEVEL
import com.renletra.tronsmart.ble.commons.ApolloEvent
import com.renletra.tronsmart.ble.devicemanager.readApollo
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.ble.upgrade.ApolloGaiaManager
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.ui.activity.earphone.EarphoneApolloActivity

import com.renletra.tronsmart.ble.callback.BleCallback

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import org.greenrobot.eventbus.ThreadMode

class ScanBleApolloActivity : BaseActivity2(R.layout.activity_scan_ble) {

    /**
     * Set once a matching device is found, or when the screen closes, so that later scan results
     * are ignored and onScanFinished does not report failure.
     */
    private var scanDone = false
    /**
     * Counts retries since the device matched; retryConnect gives up once this exceeds 3.
     */
    private var retryCount = 0
    private val handler = Handler()
    /**
     * One instance serves the first timeout and every retry, so a single removeCallbacks call
     * cancels whichever one is pending.
     */
    private val timeoutRunnable = Runnable { retryConnect() }

    /**
     * Gives gaiaManager the inherited mService so it can send commands through it.
     */
    override fun bindGaiaService() {
        gaiaManager.setMService(mService)
    }

    private val gaiaManager = ApolloGaiaManager()

    override fun isAutoConnectEnabled(): Boolean = true

    override fun initViews() {
        ToolbarHelper.setupToolbar(
            this@ScanBleApolloActivity, findViewById(R.id.toolbar), null, false,
            null, 15, R.color.account_bg_color,
            View.OnClickListener { finish() }, 0, R.drawable.icon_grid_white,
            null, null, R.color.white, 0, null, null
        )
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.apollo_bold)
        startScan()
        EventBus.getDefault().register(this@ScanBleApolloActivity)
    }

    /**
     * Reached on message 4. The read result is only logged, and a successful read is the cue to
     * request the battery level, whose reply is what apolloData waits for.
     */
    fun readEqualizerState() {
        readApollo(mService, object : BleCallback {
            override fun onReadSuccess(data: ByteArray) {
                Logger.log("dbg", "eq 的状态是 " + (ByteUtils.bytesToString(data)))
                gaiaManager.sendCommands(GET_BATTERY_LEVEL)
            }

            override fun onReadFailure() {
                Logger.log(logTag(), "eq onReadFailure ")
            }
        })
    }

    fun startScan() {
        if (!BleController.instance.isSupportBle) {
            ToastUtils.showToast(this@ScanBleApolloActivity, R.string.supper)
            return
        }
        if (!BleController.instance.isBlueEnable) {
            startActivity(
                Intent(
                    this@ScanBleApolloActivity,
                    ScanBleUnEnableApolloActivity::class.java
                )
            )
            finish()
        } else {
            BleController.instance.scan(object : BleScanCallback() {
                override fun onScanStarted(success: Boolean) {
                    Logger.log(logTag(), "onScanStarted $success")
                    scanDone = false
                }

                override fun onScanning(bleDevice: BleDevice) {
                    // Results without a name are skipped before any logging or matching.
                    if (!TextUtils.isEmpty(bleDevice.name)) {
                        Logger.log(
                            logTag(), "onLeScan name = " + bleDevice.name
                                    + " mac = " + bleDevice.device.getAddress()
                        )
                        if (bleDevice.name.contains("Tronsmart Apollo Bold") && !scanDone) {
                            // The MAC is written to the preferences before the service is bound
                            // below.
                            getSharedPreferences(
                                "GaiaControlPreferences",
                                Context.MODE_PRIVATE
                            ).edit().apply { putString("Device Bluetooth address", bleDevice.mac); apply() }
                            scanDone = true
                            BleController.instance.cancelScan()
                            // If a service is already held, no timeout is armed here, so no
                            // retries run for this match.
                            if (mService == null) {
                                bindBluetoothService()
                                handler.postDelayed(timeoutRunnable, 12000L)
                                retryCount = 0
                            }
                        }
                    }
                }

                // Only a scan that ended without a match reports failure; once a match has set
                // scanDone this does nothing.
                override fun onScanFinished(scanResultList: List<BleDevice>) {
                    if (!scanDone) {
                        sendOtaRequest(OTARequest("Apollo", "未搜索到蓝牙耳机", 0))
                        startActivity(
                            Intent(
                                this@ScanBleApolloActivity,
                                ScanBleFailedApolloActivity::class.java
                            )
                        )
                        finish()
                    }
                }
            })
        }
    }

    private fun retryConnect() {
        // retryCount starts at 0, so timeouts one to four each retry and raise it to 4; the fifth
        // timeout, about 60 s after the match, reports failure.
        if (retryCount > 3) {
            sendOtaRequest(OTARequest("Apollo", "未搜索到蓝牙耳机", 0))
            startActivity(
                Intent(
                    this@ScanBleApolloActivity,
                    ScanBleFailedApolloActivity::class.java
                )
            )
            finish()
            return
        }
        ++retryCount
        // Without a service the retry stops here and no further timeout is posted.
        val service = mService ?: return
        service.disconnectDevice()
        service.reconnectToDevice()
        handler.postDelayed(timeoutRunnable, 12000L)
    }

    fun goToEarphone() {
        sendOtaRequest(OTARequest("Apollo", null, 1))
        scanDone = true
        startActivity(
            Intent(
                this@ScanBleApolloActivity,
                EarphoneApolloActivity::class.java
            )
        )
        finish()
    }

    /**
     * Only a GET_BATTERY_LEVEL event with state true counts as a confirmed connection; any other
     * event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ApolloEvent) {
        if (event.commands == GET_BATTERY_LEVEL && event.state) {
            Logger.log("dbg", "连接成功")
            handler.removeCallbacks(timeoutRunnable)
            goToEarphone()
            finish()
        }
    }

    override fun onBleStateChanged() {}

    /**
     * Calls the base behaviour only when the launching intent carries isConnect set to true.
     */
    override fun onBluetoothEnabled() {
        if (getIntent().getBooleanExtra("isConnect", false)) {
            Logger.log("dbg", "onBluetoothEnabled  startService")
            super.onBluetoothEnabled()
        }
    }

    /**
     * Message 3 carries a byte array for gaiaManager, 4 starts readEqualizerState and 6 passes
     * arg1 and obj to handleConnectError; any other value is ignored.
     */
    override fun handleMessage(msg: Message) {
        val what = msg.what
        if (what != 3) {
            if (what != 4) {
                if (what == 6) {
                    handleConnectError(msg.arg1, msg.obj)
                }
            } else {
                readEqualizerState()
            }
        } else {
            val data = msg.obj as ByteArray
            Logger.log("dbg", "GAIA_PACKET = $data")
            gaiaManager.onReceiveGAIAPacket(data)
        }
    }

    /**
     * Only arg1 of 11 with obj equal to 3 reports failure and opens the failed screen; when arg1
     * is 11, obj must be an Int or the cast throws.
     */
    fun handleConnectError(arg1: Int, obj: Any?) {
        if (arg1 == 11) {
            val state: Int = obj as Int
            if (9 != state && 3 == state) {
                sendOtaRequest(OTARequest("Apollo", "蓝牙耳机连接失败", 0))
                startActivity(
                    Intent(
                        this@ScanBleApolloActivity,
                        ScanBleFailedApolloActivity::class.java
                    )
                )
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending timeout would otherwise call retryConnect after destruction, and a running scan
        // report failure: it ends here as after a match.
        handler.removeCallbacks(timeoutRunnable)
        scanDone = true
        BleController.instance.cancelScan()
        EventBus.getDefault().unregister(this)
    }
}
