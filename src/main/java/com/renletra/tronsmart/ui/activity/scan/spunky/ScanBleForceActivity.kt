/*
 * Searches for a Bluetooth LE speaker whose advertised name contains "Tronsmart Force 2", connects
 * to it and, once a battery-read write succeeds, opens SpeakerForceActivity. The scan callback
 * starts the connection. The result comes back as a ConnectEvent on the EventBus, where apolloData
 * either starts the battery write or shows the failure screen. The callbacks share deviceFound,
 * which stops repeat matches and the failure path, and scanAttempts, which allows at most three
 * scans without a match. The success and failure paths in the callbacks report an OTARequest with
 * status 1 or 0 before finishing.
 */
package com.renletra.tronsmart.ui.activity.scan.spunky

import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.utils.showToast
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

class ScanBleForceActivity :
    BaseActivity(
        R.layout.activity_scan_ble,
        statusBarColor = 0,
        lightStatusBar = false
    ) {

    /**
     * Incremented in onScanStarted and never reset, so it also counts scans restarted after a
     * failed battery write.
     */
    var scanAttempts = 0
    /**
     * Set on the first match so later advertisements in the same scan are ignored; onScanStarted
     * clears it for every new scan.
     */
    var deviceFound = false
    /**
     * Runs the delayed rescan after a failed battery write; onDestroy clears its queue.
     */
    private val handler = Handler()

    override fun initViews() {
        setupTitleBar()
        startScan()
        // When Bluetooth is off, startScan has already opened the Bluetooth-off screen and
        // finished this one, and no disconnect is attempted.
        if (BleController.instance.isBlueEnable) {
            BleController.instance.disconnect()
        }
        // Registration is needed for apolloData to receive connection results; onDestroy
        // unregisters.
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

    private fun startScan(){
        // Without BLE support only a toast is shown, and the screen stays open with no scan
        // running.
        if (!BleController.instance.isSupportBle) {
            showToast(R.string.supper)
            return
        }

        // With Bluetooth off, this screen is replaced by the one that waits for Bluetooth to be
        // enabled.
        if (!BleController.instance.isBlueEnable) {
            startActivity(Intent(this, ScanBleUnEnableForceActivity::class.java))
            finish()
            return
        }


        BleController.instance.scan(object : BleScanCallback() {
            override fun onScanning(bleDevice: BleDevice) {
                if (!TextUtils.isEmpty(bleDevice.name)) {
                    logDebug(tag, "onLeScan name = ${bleDevice.name} mac = ${bleDevice.device.address}")
                    // Matches by substring, so any name containing the text qualifies; deviceFound
                    // blocks a second match before cancelScan takes effect.
                    if (bleDevice.name.contains("Tronsmart Force 2") && !deviceFound) {
                        deviceFound = true
                        // A non-null result starts the connection, whose outcome arrives later in
                        // apolloData; a null result goes straight to the failure screen without a
                        // report or the Failed extra.
                        if (BleController.instance.checkConnectDevice() != null) {
                            BleController.instance.connect(bleDevice)
                        } else {
                            startActivity(Intent(this@ScanBleForceActivity, ScanBleFailedForceActivity::class.java))
                            finish()
                        }
                        BleController.instance.cancelScan()
                    }
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                // Example: the first scan start makes scanAttempts 1; two empty scans rescan as
                // attempts 2 and 3; the third empty finish fails because 3 is not below 3.
                if(!deviceFound){
                    // Scan again until three attempts have been made
                    if(scanAttempts < 3){
                        startScan()
                        return
                    }
                    val request = OTARequest("Force 2","没有搜索到蓝牙",0)
                    reportRequest(request)
                    val intent = Intent(this@ScanBleForceActivity, ScanBleFailedForceActivity::class.java)
                    intent.putExtra("Failed",true)
                    startActivity(intent)
                    finish()
                }
            }

            override fun onScanStarted(success: Boolean) {
                logDebug(tag, "onScanStarted $success")
                deviceFound = false
                scanAttempts++
            }
        })
    }

    private fun readBattery(){
        force2ReadBattery(object : BleWriteCallback() {
            override fun onWriteFailure(exception: BleException?) {
                BleController.instance.connectBle?.let {
                    BleController.instance.disConnect(it)
                }
                // This rescan counts toward scanAttempts, which is not reset, so the following
                // empty scans may reach the failure screen sooner.
                handler.postDelayed(object : Runnable{
                    override fun run() {
                        startScan()
                    }

                }, 5000)

            }

            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                navigateToSpeaker()
            }
        })
    }

    private fun navigateToSpeaker(){
        reportRequest(OTARequest("Force 2",null,1))
        // Setting deviceFound here keeps a scan that is still running from reporting failure after
        // navigation.
        deviceFound = true
        startActivity(Intent(this@ScanBleForceActivity, SpeakerForceActivity::class.java))
        finish()
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ConnectEvent) {
        // Value 1 starts the battery write, 2 reports failure and leaves with the Failed extra;
        // any other value is ignored.
        when (event.connectSuccess) {
            1 -> readBattery()
            2 -> {
                val request = OTARequest("Force 2","连接失败",0)
                reportRequest(request)
                val intent = Intent(this@ScanBleForceActivity, ScanBleFailedForceActivity::class.java)
                intent.putExtra("Failed",true)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // No pending rescan runs, and a running scan ends as after a match, without rescanning or
        // reporting failure. cancelScan is only called while Bluetooth is on.
        handler.removeCallbacksAndMessages(null)
        deviceFound = true
        if (BleController.instance.isBlueEnable) {
            BleController.instance.cancelScan()
        }
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // The title is set on every resume, replacing whatever text the layout supplies.
        findViewById<TextView>(R.id.tv_title).setText(R.string.force)
    }
}
