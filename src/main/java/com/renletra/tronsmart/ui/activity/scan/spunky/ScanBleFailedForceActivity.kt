/*
 * Prompts the user to turn on location or open Bluetooth settings after a failed scan, while
 * scanning in the background for a device whose name contains "Tronsmart Force 2". Each finished
 * scan starts another as long as the screen is in front and nothing has matched; a match cancels
 * the scan and may start a connect. Connection outcomes arrive as ConnectEvent through EventBus:
 * success leads to a battery-read write and then to SpeakerForceActivity, while a failed connect
 * or write schedules a new scan 5 seconds later on the shared handler. The isPause and mIsFront
 * flags gate every restart, so onResume resets them before scanning and onPause sets them to stop
 * the loop.
 */
package com.renletra.tronsmart.ui.activity.scan.spunky

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.callback.BleWriteCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.ble.fastble.exception.BleException
import com.renletra.tronsmart.ble.force2ReadBattery
import com.renletra.tronsmart.ui.activity.earphone.SpeakerForceActivity
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.utils.LocationUtils
import com.renletra.tronsmart.utils.log.Logger
import kotlinx.android.synthetic.main.activity_scan_failed_ble.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScanBleFailedForceActivity : BaseActivity(
    R.layout.activity_scan_failed_ble,
    intArrayOf(
        R.id.btn_settings
    ),
    false,
    0,
    false
) {

    /**
     * Set once a match starts a connect or the screen pauses; while true, onScanning ignores
     * further matches and onScanFinished starts no new scan. It is cleared by onResume and by each
     * onScanStarted.
     */
    private var isPause = false
    private var mLocation = false
    /**
     * Created with the constructing thread's looper; it holds the delayed rescans, which onPause
     * clears.
     */
    private val handler = Handler()

    @SuppressLint("WrongViewCast")
    override fun initView() {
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
        EventBus.getDefault().register(this)
        mLocation = LocationUtils.isLocationEnabled(this)
        // Read before updateViews, which uses it to choose the text when location is already on; a
        // missing extra counts as false.
        mFailIssue = intent.getBooleanExtra("Failed", false)
        updateViews()
    }

    private var mFailIssue = false
    @SuppressLint("SetTextI18n")
    private fun updateViews() {
        // Three states: location off shows the location prompt and settings label; location on
        // shows the failure image with turn_off text, or with tip_settings text when the Failed
        // extra was true.
        if (!mLocation) {
            iv_content.visibility = View.VISIBLE
            tv_content.setText(R.string.turn_location)
            btn_settings.setText(R.string.location_settings)
        } else {
            if (!mFailIssue) {
                iv_content.setImageResource(R.drawable.iccon_ble_failure)
                tv_content.setText(R.string.turn_off)
                btn_settings.setText(R.string.settings)
            } else {
                iv_content.setImageResource(R.drawable.iccon_ble_failure)
                tv_content.setText(R.string.tip_settings)
                btn_settings.setText(R.string.settings)
            }
        }
    }

    private fun openLocationSettings() {
        // Request code 1000 is matched in onActivityResult, which rechecks location whether or not
        // the user changed it.
        startActivityForResult(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            1000
        )
    }

    private fun openSpeakerActivity() {
        val intent = Intent(this, SpeakerForceActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen, so going back from the speaker screen does not return
        // here.
        finish()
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

    /**
     * 跟Force2交互
     */

    private fun scan(){
        BleController.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                Logger.debug(logTag(), "onScanStarted $success")
                isPause = false
            }

            override fun onScanning(result: BleDevice) {
                if (!TextUtils.isEmpty(result.name)) {
                    Logger.debug(
                        logTag(),
                        "onLeScan name = ${result.name} mac = ${result.device.address}"
                    )
                    val name = result.name
                    // A match seen while isPause is false cancels the scan; isPause is set only
                    // when the connect branch runs, so a skipped connect leaves later matches
                    // still able to act.
                    if (name.contains("Tronsmart Force 2") && !isPause) {
                        if (BleController.getInstance()
                                .checkConnectDevice() != null
                        ) {
                            BleController.getInstance().connect(result)
                            isPause = true
                        }
                        BleController.getInstance().cancelScan()
                    }
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                // Keeps scanning in a loop while in front and no match is pending; a paused or
                // matched state ends the loop.
                if (!isPause && mIsFront) {
                    scan()
                }
            }
        })
    }

    private fun readBattery(){
        force2ReadBattery(object : BleWriteCallback() {
            override fun onWriteSuccess(
                current: Int,
                total: Int,
                justWrite: ByteArray?
            ) {
                // Moves on as soon as the write succeeds, without waiting here for a battery
                // reply.
                openSpeakerActivity()
            }

            override fun onWriteFailure(exception: BleException?) {
                // Drops the current connection, if any, then rescans after 5000 ms; posting on
                // handler lets onPause cancel it.
                val connectBle = BleController.getInstance().connectBle
                connectBle?.let {
                    BleController.getInstance().disConnect(it)
                }
                handler.postDelayed({
                    scan()
                }, 5000)
            }
        })
    }

    /**
     * Runs on the main thread and receives events only between the register call in initView and
     * the unregister call in onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ConnectEvent) {
        // 1 starts the battery read, 2 rescans after 5000 ms, and any other value is ignored.
        when (event.connectSuccess) {
            1 -> {
                readBattery()
            }
            2 -> {
                handler.postDelayed({
                    scan()
                }, 5000)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Flags are reset before scan so the callbacks can act on matches and restart scans again.
        isPause = false
        mIsFront = true
        scan()
        tv_title.setText(R.string.force)
    }

    private var mIsFront = false
    override fun onPause() {
        super.onPause()
        // With isPause true and mIsFront false, onScanFinished will not restart scanning in the
        // background, nor does a pending rescan run (onResume scans again).
        handler.removeCallbacksAndMessages(null)
        isPause = true
        mIsFront = false
        BleController.getInstance()
            .cancelScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        BleController.getInstance()
            .cancelScan()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1000 -> {
                // The result code is ignored; location state is reread and the prompt redrawn.
                mLocation = LocationUtils.isLocationEnabled(this)
                updateViews()
            }
        }
    }
}
