/*
 * The flow crosses three callbacks in order. onScanning finds the device and binds the service,
 * then message 4 in handleMessage runs readEqualizer, whose successful read sends
 * GET_BATTERY_LEVEL, and apolloData acts on the answer. stopRequested and resumed gate the scan
 * loop, while reconnectRunnable on the Handler retries the link every 10 s and falls back to a new
 * scan. The EventBus registration spans initToolbar to onDestroy.
 */
package com.renletra.tronsmart.ui.activity.scan.apollo

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.renletra.common.base.activity.BaseActivity2
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.GET_BATTERY_LEVEL
import com.renletra.tronsmart.ble.callback.BleCallback
import com.renletra.tronsmart.ble.commons.ApolloEvent
import com.renletra.tronsmart.ble.devicemanager.readApollo
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.ble.upgrade.ApolloGaiaManager
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.ui.activity.earphone.EarphoneApolloActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 描述：蓝牙未启用界面 (Apollo Bold). The button opens the Bluetooth settings; while the screen is
 * in front it scans for "Tronsmart Apollo Bold", binds the service to the device found and opens
 * the earphone screen once the device answers the battery command, as ScanBleApolloActivity does.
 */
class ScanBleUnEnableApolloActivity : BaseActivity2(R.layout.activity_scan_enable_ble, R.id.btn_settings) {

    /**
     * Receives the bound service in onServiceConnected; it sends the commands and gets the packets
     * passed in by handleMessage.
     */
    private val gaiaManager = ApolloGaiaManager()
    /**
     * Set once a matching device is found or the screen pauses, so repeat reports are ignored and
     * onScanFinished does not start a new scan.
     */
    private var stopRequested = false
    /**
     * True only between onResume and onPause; onScanFinished restarts scanning only while it
     * holds.
     */
    private var resumed = false
    /**
     * Counts reconnect attempts; set to 0 each time a match schedules the first reconnect.
     */
    private var retryCount = 0
    /**
     * Created with the activity on the main thread, so reconnect runs there; the single Runnable
     * instance lets removeCallbacks cancel any pending run.
     */
    private val handler = Handler()
    private val reconnectRunnable = Runnable { reconnect() }

    override fun initToolbar() {
        val toolbar = findViewById<ViewGroup>(R.id.toolbar)
        ToolbarHelper.setupToolbar(this, toolbar, null, false, null, 15, R.color.account_bg_color,
                View.OnClickListener { finish() }, 0, R.drawable.icon_grid_white, null,
                null, R.color.white, 0, null, null)
        // Drops any existing connection on entry, so the device is only reached through the scan.
        BleController.instance.disConnect(BleController.instance.connectBle)
        // Registered here and unregistered in onDestroy, so apolloData hears answers for the whole
        // life of the screen.
        EventBus.getDefault().register(this)
    }

    override fun onServiceConnected() {
        gaiaManager.setMService(mService)
    }

    /**
     * Four reconnects 10 s apart, then a new scan. With no service bound the loop ends.
     */
    private fun reconnect() {
        // Starting from 0, the calls with counts 0 to 3 reconnect and raise the count, so the
        // fifth call, with count 4, scans instead. That call posts no further retry, so the loop
        // ends there.
        if (retryCount > 3) {
            startScan()
            return
        }
        // Counted before the service check, so a call with no service bound still counts, and its
        // early return also skips the next post, which stops the loop.
        retryCount++
        val service = mService ?: return
        service.disconnectDevice()
        service.reconnectToDevice()
        handler.postDelayed(reconnectRunnable, 10000)
    }

    private fun startScan() {
        BleController.instance.scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                Logger.debug(logTag(), "onScanStarted $success")
            }

            override fun onScanning(bleDevice: BleDevice) {
                if (!TextUtils.isEmpty(bleDevice.name)) {
                    Logger.debug(logTag(), "onLeScan name = ${bleDevice.name} mac = ${bleDevice.device.address}")
                    // stopRequested keeps any later report, of the same or another matching
                    // device, from acting after the first.
                    if (bleDevice.name.contains("Tronsmart Apollo Bold") && !stopRequested) {
                        getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE).edit()
                                .putString("Device Bluetooth address", bleDevice.mac).apply()
                        stopRequested = true
                        BleController.instance.cancelScan()
                        // Only a match with no service bound yet binds it and starts the reconnect
                        // timer; if a service is already bound, the match just stops the scan.
                        if (mService == null) {
                            bindBluetoothService()
                            handler.postDelayed(reconnectRunnable, 10000)
                            // Setting the count after posting is harmless because the Runnable
                            // runs only 10 s later.
                            retryCount = 0
                        }
                    }
                }
            }

            // Scanning loops while the screen is in front and nothing has matched.
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                if (!stopRequested && resumed) {
                    startScan()
                }
            }
        })
    }

    /**
     * The link is usable once the read succeeds; the battery command's answer (apolloData) then
     * opens the earphone screen.
     */
    private fun readEqualizer() {
        readApollo(mService, object : BleCallback {
            override fun onReadSuccess(data: ByteArray) {
                Logger.debug(logTag(), "eq 的状态是 ${ByteUtils.toHexString(data)}")
                // The battery request goes out only after a successful read; a failed read just
                // logs, and the reconnect timer is left to act.
                gaiaManager.sendCommands(GET_BATTERY_LEVEL)
            }

            override fun onReadFailure() {
                Logger.debug(logTag(), "eq onReadFailure ")
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ApolloEvent) {
        // Failed answers and other commands are ignored; the timer is cancelled first so no
        // reconnect runs after the screen moves on.
        if (event.commands == GET_BATTERY_LEVEL && event.state) {
            handler.removeCallbacks(reconnectRunnable)
            // Hands the base's sendOtaRequest the model name "Apollo" before the earphone screen
            // opens.
            sendOtaRequest(OTARequest("Apollo", null, 1))
            startActivity(Intent(this, EarphoneApolloActivity::class.java))
            finish()
        }
    }

    override fun onClick(v: View) {
        // super runs first so the base's own click handling still happens.
        super.onClick(v)
        if (v.id == R.id.btn_settings) {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // Casts obj to ByteArray, so this message must carry the raw packet bytes.
            3 -> gaiaManager.onReceiveGAIAPacket(msg.obj as ByteArray)
            4 -> readEqualizer()
            // Connection state 3 (failed) starts a new scan.
            6 -> if (msg.arg1 == 11 && msg.obj as Int == 3) {
                // Cleared before scanning, since onScanning ignores devices while it is set.
                stopRequested = false
                startScan()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Setting stopRequested keeps onScanFinished from restarting and makes onScanning ignore
        // matches until onResume clears it.
        stopRequested = true
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        stopRequested = false
        resumed = true
        // Bluetooth may still be off when coming back from the settings.
        if (BleController.instance.isBlueEnable) {
            startScan()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The pending reconnect is removed so it cannot call the service after the screen is gone.
        handler.removeCallbacks(reconnectRunnable)
        EventBus.getDefault().unregister(this)
    }
}
