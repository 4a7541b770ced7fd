/*
 * Shows the same location or Bluetooth settings prompt as the failed-scan screen while scanning
 * for a device whose name contains "3020AA". On a match it stores the device MAC in the
 * "GaiaControlPreferences" preferences, cancels the scan and, if mService is null, starts the
 * Bluetooth service and arms a 10-second reconnect retry. Service messages drive the rest: message
 * 0x04 requests the version, and a version reply cancels the retry and opens
 * EarphoneSpunkyActivity. The isPause and mIsFront flags gate the scan loop, and count limits
 * reconnect attempts before falling back to scanning.
 */
package com.renletra.tronsmart.ui.activity.scan.spunky

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.devicemanager.getVersion
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.ui.activity.earphone.EarphoneSpunkyActivity
import com.renletra.common.base.activity.BaseActivity2
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.utils.LocationUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.ble.callback.BleCallback
import kotlinx.android.synthetic.main.activity_scan_failed_ble.*

class ScanBleFailedSpunkyActivity : BaseActivity2(
    R.layout.activity_scan_failed_ble,
    intArrayOf(
        R.id.btn_settings
    ),
    false,
    0,
    false
) {

    // True after a match or pause; it blocks further matches and stops onScanFinished from
    // rescanning.
    private var isPause = false
    private var mLocation = false

    @SuppressLint("SetTextI18n")
    private fun showBTPermission() {
        // Location off shows the location prompt; location on shows the failure image with
        // tip_settings text.
        if (!mLocation) {
            iv_content.visibility = View.VISIBLE
            tv_content.setText(R.string.turn_location)
            btn_settings.setText(R.string.location_settings)
        } else {
            iv_content.setImageResource(R.drawable.iccon_ble_failure)
            tv_content.setText(R.string.tip_settings)
            btn_settings.setText(R.string.settings)
        }
    }

    private fun openLocationSettings() {
        startActivityForResult(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            1000
        )
    }

    @SuppressLint("WrongViewCast")
    override fun setupViews() {
        val toolbar = findViewById<ViewGroup>(R.id.toolbar)
        ToolbarHelper.initToolbar(this,
            toolbar,
            null,
            false,
            null,
            15,
            R.color.account_bg_color,
            object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    finish()
                }
            },
            0,
            R.drawable.icon_grid_white,
            null,
            null,
            R.color.white,
            0,
            null,
            null)

        mLocation = LocationUtils.isLocationEnabled(this)
        showBTPermission()
    }

    /**
     * 跟Spunky交互
     */
    private fun requestVersion() {
        // On a reply the pending retry is removed first, so it cannot disconnect and reconnect the
        // device after the next screen opens.
        getVersion(mService, object : BleCallback {
            override fun onSuccess(data: ByteArray) {
                handler.removeCallbacks(spunkyReconnectRunnable)
                openEarphoneActivity()
            }

            override fun onFailure() {
            }
        })
    }

    // Reconnect attempts made since the last match; reset to 0 when a match starts the service.
    private var count = 0
    private val spunkyReconnectRunnable = Runnable {
        retry()
    }
    private val handler = Handler()

    // Each call with count at most 3 increments it, disconnects and reconnects through mService,
    // and re-arms itself for 10000 ms. Trace: starting from 0, attempts run at count 0, 1, 2 and
    // 3; the fifth call sees 4 > 3 and scans instead, without re-arming. With mService null it
    // returns after counting, and nothing is re-armed.
    private fun retry() {
        if (count > 3) {
            scan()
            return
        }
        count++
        val communicationService = this.mService ?: return
        communicationService.disconnectDevice()
        communicationService.reconnectToDevice()
        handler.postDelayed(spunkyReconnectRunnable, 10000)
    }

    private fun scan(){
        BleController.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                Logger.debug(serviceLogTag(), "onScanStarted $success")
                isPause = false
            }

            override fun onScanning(result: BleDevice) {
                if (!TextUtils.isEmpty(result.name)) {
                    Logger.debug(
                        serviceLogTag(),
                        "onLeScan name = ${result.name} mac = ${result.device.address}"
                    )
                    val name = result.name
                    // Matches on the substring; isPause then ensures that only the first report in
                    // a scan run is handled.
                    if (name.contains("3020AA")) {
                        if (!isPause) {
                            // apply writes to disk asynchronously, but the in-memory value is
                            // visible at once to later reads of the same preferences.
                            val sharePref = getSharedPreferences("GaiaControlPreferences", MODE_PRIVATE)
                            val editor: SharedPreferences.Editor = sharePref.edit()
                            editor.putString("Device Bluetooth address", result.mac)
                            editor.apply()

                            // As on pause, so the cancel's onScanFinished does not start the scan
                            // again (and match again) while this device connects.
                            isPause = true
                            BleController.getInstance().cancelScan()
                            // The service start and retry are armed only when mService is null;
                            // count is reset here, before the posted retry can run on this thread.
                            if (mService == null){
                                startBluetoothService()
                                handler.postDelayed(spunkyReconnectRunnable, 10000)
                                count = 0
                            }
                        }
                    }
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                // Rescans after each finished run unless paused, matched or in the background.
                if (!isPause && mIsFront) {
                    scan()
                }
            }
        })
    }

    private fun openEarphoneActivity() {
        val intent = Intent(this, EarphoneSpunkyActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Reset before scan so matches are handled and the loop restarts.
        isPause = false
        mIsFront = true
        scan()
        tv_title.setText(R.string.spunky_beat)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending retry does not reconnect or scan after the screen is gone.
        handler.removeCallbacks(spunkyReconnectRunnable)
    }

    private var mIsFront = false
    override fun onPause() {
        super.onPause()
        // Stops the scan loop; a pending reconnect retry stays armed and is removed only in
        // onDestroy or on a version reply.
        isPause = true
        mIsFront = false
        BleController.getInstance()
            .cancelScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1000 -> {
                mLocation = LocationUtils.isLocationEnabled(this)
                // Location state is reread regardless of the result code.
                showBTPermission()
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_settings -> {
                if (mLocation) {
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                } else {
                    openLocationSettings()
                }
            }
        }
    }

    override fun initView() {}

    override fun initData() {}

    override fun onBluetoothEnabled() {}

    // A message with what 6 carries a command in arg1 and a value in obj; what 0x04 triggers the
    // version request.
    override fun handleServiceMessage(msg: Message) {
        when (msg.what) {
            6 -> handleCommand(msg.arg1, msg.obj)
            0x04 -> {
                requestVersion()
            }
        }
    }

    private fun handleCommand(command: Int, value: Any?) {
        // Only command 11 is handled: value 3 restarts scanning, 9 does nothing, and any other
        // value is ignored. obj must be an Int here.
        if (command == 11) {
            when (value as Int) {
                9 -> {
                }
                3 -> scan()
            }
        }
    }
}
