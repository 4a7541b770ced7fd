/*
 * Scans for a BLE device whose name contains "3020AA", saves its address, connects to it through
 * the bound service and opens the earphone screen once a version read succeeds. onResume starts
 * scanning. onScanFinished starts a new scan while the screen is resumed and nothing has matched,
 * and onPause stops any further matches from being handled. After a match, a 10-second reconnect
 * timer retries the connection four times and then falls back to scanning again. Handler message 4
 * runs the version check, and message 6 with command 11 at stage 3 restarts the scan.
 */
package com.renletra.tronsmart.ui.activity.scan.spunky

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.renletra.common.base.activity.BaseActivity2
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.ble.callback.BleCallback

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.devicemanager.getVersion
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.ui.activity.earphone.EarphoneSpunkyActivity

/**
 * 描述：蓝牙未启用界面
 */
class ScanBleUnEnableSpunkyActivity : BaseActivity2(R.layout.activity_scan_enable_ble, R.id.btn_settings) {

    /**
     * Set once a matching device is found or the screen pauses, cleared by a resume or a rescan. It
     * stops further matches from being handled and keeps onScanFinished from starting a new scan.
     */
    private var stopRequested = false
    /**
     * Set in onResume and cleared in onPause. onScanFinished starts a new scan only while this is
     * true.
     */
    private var resumed = false
    /**
     * Counts reconnect attempts since the last match. A new match resets it to 0, and reconnect()
     * checks it to decide when to go back to scanning.
     */
    private var retryCount = 0
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * reconnect() runs on the main thread.
     */
    private val handler = Handler()
    /**
     * Re-posted every 10 seconds by reconnect(). A successful version read in checkVersion() or
     * onDestroy removes it.
     */
    private val reconnectRunnable: Runnable = object : Runnable {
        override fun run() {
            reconnect()
        }
    }

    override fun initToolbar() {
        val backListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                finish();
            }
        }
        val toolbar = findViewById<ViewGroup>(R.id.toolbar)
        ToolbarHelper.setupToolbar(this, toolbar, null, false, null, 15, R.color.account_bg_color, backListener, 0, R.drawable.icon_grid_white, null,
                null, R.color.white, 0, null, null)

        // Drops the controller's current connection before this screen starts its own scan and
        // connect cycle.
        BleController.getInstance().disConnect(BleController.getInstance().connectBle)

    }

    /**
     * A failure does nothing, so the pending reconnect timer keeps running and tries again.
     */
    private fun checkVersion() {
         getVersion(mService, object : BleCallback {
            override fun onFailure() {

            }

            override fun onSuccess(data: ByteArray) {
                handler.removeCallbacks(reconnectRunnable)
                openEarphoneScreen()
            }

        })

    }


    /**
     * Trace: retryCount goes 0→1→2→3→4 over four timer ticks, and each of those ticks reconnects.
     * The fifth tick sees 4 > 3 and scans instead. Clearing stopRequested lets that scan accept a
     * match again.
     */
    private fun reconnect() {
        if (retryCount > 3) {
            stopRequested = false
            startScan()
            return
        }
        retryCount++
        val service = mService ?: return
        service.disconnectDevice()
        mService.reconnectToDevice()
        handler.postDelayed(reconnectRunnable, 10000);

    }

    private fun startScan() {
        BleController.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                Logger.debug(getLogTag(), "onScanStarted " + success)
            }

            override fun onScanning(result: BleDevice) {
                // Results without a name are skipped, and they cannot match the name check.
                if (!TextUtils.isEmpty(result.getName())) {
                    Logger.debug(getLogTag(), "onLeScan name = ${result.getName()} mac = ${result.getDevice().address}")
                    val name = result.getName() ?: return
                    if (name.contains("3020AA") && !stopRequested) {
                        // The address is written to the private "GaiaControlPreferences" file
                        // before the connection starts.
                        val preferences = getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
                        val editor: SharedPreferences.Editor = preferences.edit()
                        editor.putString("Device Bluetooth address", result.getMac())
                        editor.apply()

                        // Setting the flag first makes later results in this scan, and the
                        // onScanFinished restart, ignore the device.
                        stopRequested = true;
                        BleController.getInstance().cancelScan();
                        // The service is bound, or the bound one connects to the match; then the 10
                        // second reconnect timer starts.
                        if (mService == null) connectService() else mService.connectToDevice(result.getMac())
                        // Removing before posting leaves a single pending timer even if several
                        // matches happen in a row.
                        handler.removeCallbacks(reconnectRunnable)
                        handler.postDelayed(reconnectRunnable, 10000);
                        // Each new match gets a fresh budget of four reconnect attempts.
                        retryCount = 0;
                    }
                }
            }

            // The scan restarts only while the screen is resumed and no match has been handled.
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                if (!stopRequested && resumed) {
                    startScan();
                }
            }
        });
    }

    /**
     * Scanning starts again as soon as Bluetooth is switched on.
     */
    override fun onBluetoothEnabled() {
        startScan()
    }

    override fun onBleReady() {

    }

    override fun onBleLost() {

    }

    private fun openEarphoneScreen() {
        startActivity(Intent(this, EarphoneSpunkyActivity::class.java))
        finish();
    }


    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_settings -> {
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // This blocks any match that arrives while paused and stops the scan from restarting.
        // onResume clears it.
        stopRequested = true
        resumed = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // This keeps reconnect() from running after the activity is gone.
        handler.removeCallbacks(reconnectRunnable)
    }


    override fun onResume() {
        super.onResume()
        stopRequested = false
        resumed = true;
        // Each resume starts a fresh scan, including after a return from Bluetooth settings.
        startScan();
    }

    override fun handleMessage(msg: Message) {
        // Message 6 carries a command code in arg1 and its value in obj. Other message codes are
        // ignored.
        when (msg.what) {
            4 -> {
                checkVersion();
            }
            6 -> {
                handleCommand(msg.arg1, msg.obj);
            }
        }
    }


    private fun handleCommand(command: Int, value: Any?) {
        when (command) {
            11 -> {
                // The cast throws if obj is null or not an Int.
                val stage = value as Int
                if (stage == 3) {
                    // Stage 3 clears the match guard and scans again, so a new device can be
                    // picked up.
                    stopRequested = false
                    startScan();
                }
            }
        }
    }


}
