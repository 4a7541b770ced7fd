/*
 * Shown when Bluetooth is off. It offers a button to the system Bluetooth settings and, while in
 * the foreground, keeps scanning for a device whose name contains "Tronsmart Force 2". On a match
 * it connects and receives the result as a ConnectEvent in apolloData. On success it performs the
 * battery write that opens SpeakerForceActivity. The lifecycle callbacks set the paused and
 * resumed flags, which decide whether a finished scan restarts and whether a match is acted on;
 * paused also becomes true once a connection starts.
 */
package com.renletra.tronsmart.ui.activity.scan.spunky

import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.utils.log.logDebug
import com.renletra.tronsmart.widget.setupToolbar

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.force2ReadBattery
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.callback.BleWriteCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.ble.fastble.exception.BleException
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.ui.activity.earphone.SpeakerForceActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScanBleUnEnableForceActivity :
    BaseActivity(
        R.layout.activity_scan_enable_ble,
        clickIds = intArrayOf(R.id.btn_settings),
        statusBarColor = 0,
        lightStatusBar = false
    ) {

    /**
     * True while the activity is paused or after a connection has been started; matches are
     * ignored while it is true.
     */
    private var paused = false
    /**
     * True between onResume and onPause; a finished scan restarts only in that window.
     */
    private var resumed = false

    override fun initViews() {
        setupTitleBar()
        // Drops any existing connection on entry; connectBle is nullable and is passed as it is.
        BleController.instance.disConnect(BleController.instance.connectBle)
        EventBus.getDefault().register(this)
    }

    private fun setupTitleBar() {
        val toolbar = findViewById<ViewGroup>(R.id.toolbar)
        setupToolbar(
            toolbar,
            icon = R.drawable.icon_grid_white,
            listener = View.OnClickListener {
                finish()
            },
            tintColor = R.color.white,
            backgroundColor = R.color.account_bg_color
        )

    }

    private fun readBattery(){
        force2ReadBattery(object : BleWriteCallback() {
            // After a failed write, the link is dropped and a new scan starts at once, with no
            // delay.
            override fun onWriteFailure(exception: BleException?) {
                BleController.instance.connectBle?.let {
                    BleController.instance.disConnect(it)
                }
                startScan()
            }

            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                navigateToSpeaker()
            }
        })
    }

    private fun startScan(){
        BleController.instance.scan(object : BleScanCallback() {
            override fun onScanning(bleDevice: BleDevice) {
                if (!TextUtils.isEmpty(bleDevice.name)) {
                    logDebug(tag, "onLeScan name = ${bleDevice.name} mac = ${bleDevice.device.address}")
                    if (bleDevice.name.contains("Tronsmart Force 2") && !paused) {

                        // Connects and sets paused only when checkConnectDevice returns non-null;
                        // the scan is cancelled in both cases.
                        BleController.instance.checkConnectDevice()?.let {
                            BleController.instance.connect(bleDevice)
                            paused = true
                        }
                        BleController.instance.cancelScan()
                    }
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                // Keep scanning while the screen is in the foreground
                if(!paused && resumed){
                    startScan()
                }
            }

            override fun onScanStarted(success: Boolean) {
                logDebug(tag, "onScanStarted $success")

            }
        })
    }

    private fun navigateToSpeaker(){
        // Success is not reported with an OTARequest here, unlike the failure path in apolloData.
        startActivity(Intent(this@ScanBleUnEnableForceActivity, SpeakerForceActivity::class.java))
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ConnectEvent) {
        // Value 1 starts the battery write, and 2 reports failure and opens the failure screen
        // without the Failed extra; other values are ignored.
        when (event.connectSuccess) {
            1 -> readBattery()
            2 -> {
                val request = OTARequest("Force 2","连接失败",0)
                reportRequest(request)
                val intent = Intent(this@ScanBleUnEnableForceActivity, ScanBleFailedForceActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        if (R.id.btn_settings == view.id) {
            // Opens the system Bluetooth settings page; coming back calls onResume, which scans
            // again.
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unlike the Force scan screen, cancelScan runs here without checking whether Bluetooth is
        // on.
        BleController.instance.cancelScan()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()
        // Clearing resumed stops the scan loop once the current scan finishes.
        paused = true
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        paused = false
        resumed = true
        // Every resume starts a new scan, so Bluetooth turned on in the settings is picked up on
        // return.
        startScan()
    }
}
