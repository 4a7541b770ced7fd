/*
 * Scans for a Bluetooth LE earphone whose name contains "3020AA" and stores its address in shared
 * preferences. It then waits for the base activity's service to connect and answer a version
 * request before opening EarphoneSpunkyActivity. Connection progress arrives as Messages in
 * handleMessage: what 4 sends the version request and what 6 goes to handleConnectError. A 10 s
 * timeout task, rescheduled by onRetryTimeout, drives the reconnect attempts and finally the
 * failure screen, and a version reply cancels it. The scan callbacks, navigation and onDestroy
 * share deviceFound, and the scan reports failure only when it finishes with deviceFound still
 * false.
 */
package com.renletra.tronsmart.ui.activity.scan.spunky

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.renletra.common.base.activity.BaseActivity2
import com.renletra.tronsmart.utils.showToast
import com.renletra.tronsmart.utils.log.logDebug
import com.renletra.tronsmart.widget.setupToolbar

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.devicemanager.getVersion
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.ui.activity.earphone.EarphoneSpunkyActivity

import com.renletra.tronsmart.ble.callback.BleCallback

class ScanBleSpunkyActivity :
    BaseActivity2(
        R.layout.activity_scan_ble,
        statusBarColor = 0,
        lightStatusBar = false
    ) {

    /**
     * Set on a match, on navigation and in onDestroy; cleared whenever a scan starts.
     */
    var deviceFound = false

    val timeoutHandler = Handler()
    /**
     * A single Runnable instance is kept so that removeCallbacks can find and cancel the pending
     * task.
     */
    val timeoutTask = Runnable { onRetryTimeout() }
    /**
     * Counts the reconnects made by onRetryTimeout; reset to 0 when the first timeout is scheduled
     * after a match.
     */
    var retryCount = 0

    override fun initToolbar() {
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
        // Scanning is started from toolbar setup, so it runs whenever the base activity calls
        // initToolbar.
        startScan()
    }

    private fun requestVersion() {
        getVersion(service, object : BleCallback {
            // The reply counts as proof that the connection works; its bytes are not inspected.
            override fun onSuccess(data: ByteArray) {
                timeoutHandler.removeCallbacks(timeoutTask)
                navigateToEarphone()
            }
            // A failed request does nothing here; the pending timeout still fires and triggers a
            // reconnect.
            override fun onFailure() {
            }
        })
    }

    private fun startScan(){
        if (!BleController.instance.isSupportBle) {
            showToast(R.string.supper)
            return
        }

        if (!BleController.instance.isBlueEnable) {
            startActivity(Intent(this, ScanBleUnEnableSpunkyActivity::class.java))
            finish()
            return
        }

        BleController.instance.scan(object : BleScanCallback() {
            override fun onScanning(bleDevice: BleDevice) {
                if (!TextUtils.isEmpty(bleDevice.name)) {
                    logDebug(tag, "onLeScan name = ${bleDevice.name} mac = ${bleDevice.device.address}")
                    if ((bleDevice.name.contains("3020AA")) && !deviceFound) {
                        // The address is written with apply, which commits asynchronously, before
                        // any connection is attempted.
                        getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
                            .edit()
                            .apply{
                                putString("Device Bluetooth address", bleDevice.mac)
                                apply()
                            }
                        deviceFound = true
                        BleController.instance.cancelScan()
                        // The timeout is scheduled only when no service is bound yet; with a bound
                        // service, neither checkBluetoothState nor the timeout runs.
                        if (service == null) {
                            checkBluetoothState()
                            // Retry the connection if no version answer arrives in time
                            timeoutHandler.postDelayed(timeoutTask, 10000)
                            retryCount = 0
                        }
                    }
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                // One scan without a match already ends on the failure screen; there is no retry
                // count for scanning here.
                if(!deviceFound){
                    val request = OTARequest("Spunky","没有搜索到蓝牙",0)
                    reportRequest(request)
                    val intent = Intent(this@ScanBleSpunkyActivity, ScanBleFailedSpunkyActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }

            override fun onScanStarted(success: Boolean) {
                logDebug(tag, "onScanStarted $success")
                deviceFound = false
            }
        })
    }

    /**
     * Reconnects while retryCount is 0 to 3. Timeouts at 10, 20, 30 and 40 s after the match each
     * reconnect (when a service is bound), and the one at 50 s reports failure.
     */
    private fun onRetryTimeout() {
        if (retryCount > 3) {
            val request = OTARequest("Spunky","没有搜索到蓝牙",0)
            reportRequest(request)
            val intent = Intent(this@ScanBleSpunkyActivity, ScanBleFailedSpunkyActivity::class.java)
            startActivity(intent)
            finish()
            return
        }
        ++retryCount
        // With no service bound, no reconnect happens, but the timeout below is still rescheduled,
        // so the count toward failure continues.
        service?.run {
            disconnectDevice()
            reconnectToDevice()
        }
        timeoutHandler.postDelayed(timeoutTask, 10000)
    }

    private fun navigateToEarphone(){
        reportRequest(OTARequest("Spunky",null,1))
        deviceFound = true
        startActivity(Intent(this@ScanBleSpunkyActivity, EarphoneSpunkyActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Keeps a pending timeout from reconnecting or opening screens after the activity is gone,
        // and a running scan from reporting failure: it ends here as after a match.
        timeoutHandler.removeCallbacks(timeoutTask)
        deviceFound = true
        BleController.instance.cancelScan()
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.tv_title).setText(R.string.spunky_beat)
    }





    override fun onBleReady() {

    }

    override fun onBleLost() {

    }

    override fun onBluetoothEnabled() {

    }

    /**
     * Only what values 4 and 6 are handled; every other message is ignored.
     */
    override fun handleMessage(msg: Message) {
        with(msg){
            when(what){
                4->{
                    requestVersion()
                }
                6->{
                    handleConnectError(arg1,obj)
                }
            }
        }
    }

    private fun handleConnectError(arg1: Int , obj: Any?){
        // Only arg1 value 11 is acted on, and obj must then hold an Int category.
        when(arg1){
            11 -> {
                val category = obj as Int
                // The combined test passes only for category 3, which reports failure and leaves;
                // other categories are ignored and the timeout keeps running.
                if (9 != category
                    &&  3 == category) {
                    val request = OTARequest("Spunky","连接蓝牙失败",0)
                    reportRequest(request)
                    val intent = Intent(this@ScanBleSpunkyActivity, ScanBleFailedSpunkyActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }
}
