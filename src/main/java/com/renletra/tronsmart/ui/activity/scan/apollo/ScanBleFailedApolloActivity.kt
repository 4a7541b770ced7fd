/*
 * Shown after a Bluetooth connection failure, this screen keeps scanning while in the foreground
 * for a device whose name contains the Apollo Bold string. It connects to that device and retries
 * on a timer until a successful battery-level event opens the earphone screen. onResume starts the
 * scan and onPause stops it, and the isPaused and isResumed flags together gate both the scan loop
 * and the handling of a match. Messages from the bound service drive the success path: "device
 * ready" calls readEqualizer, a successful read sends GET_BATTERY_LEVEL, and an ApolloEvent for
 * that command with state true opens EarphoneApolloActivity. The same layout prompts for location
 * or Bluetooth settings depending on whether location is enabled.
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
import android.widget.ImageView
import android.widget.TextView
import com.renletra.common.base.activity.BaseActivity2
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.LocationUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.ble.callback.BleCallback
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.GET_BATTERY_LEVEL
import com.renletra.tronsmart.ble.commons.ApolloEvent
import com.renletra.tronsmart.ble.devicemanager.readApollo
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.ble.upgrade.ApolloGaiaManager
import com.renletra.tronsmart.ui.activity.earphone.EarphoneApolloActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScanBleFailedApolloActivity : BaseActivity2(
        R.layout.activity_scan_failed_ble,
        intArrayOf(R.id.btn_settings)
) {


    /**
     * Receives the bound service in onServiceConnected; readEqualizer sends GET_BATTERY_LEVEL
     * through it and handleMessage hands incoming GAIA packets to it.
     */
    private val gaiaManager = ApolloGaiaManager()
    /**
     * Decides which prompt updateContent shows and which settings screen the button opens; it is
     * read in initToolbar and again on return from location settings.
     */
    private var isLocationEnabled = false
    private var isResumed = false

    /**
     * Counts reconnect attempts in the current cycle; it is reset to 0 on each device match and
     * compared against 3 in reconnect.
     */
    var retryCount = 0

    private val handler = Handler()
    /**
     * One shared Runnable instance, so removeCallbacks in apolloData and onDestroy cancels
     * whichever reconnect is pending.
     */
    private val reconnectRunnable = Runnable { reconnect() }
    /**
     * Set by onPause, by a match, or by onScanStarted when not resumed; while it is true, matches
     * are ignored and onScanFinished does not rescan.
     */
    private var isPaused: Boolean = false

    /**
     * Trace: the first run comes 12 s after a match with retryCount 0, and later runs come at 27,
     * 42 and 57 s, raising the count to 4. The run at 72 s sees 4 > 3, returns to scanning and
     * posts nothing more. If mService is null, the count still rises but no later attempt is
     * posted.
     */
    private fun reconnect() {
        if (retryCount > 3) {
            startScan()
            return
        }
        retryCount++
        val service = mService ?: return
        service.disconnectDevice()
        service.reconnectToDevice()
        handler.postDelayed(reconnectRunnable, 15000)
    }

    override fun onServiceConnected() {
        // Passes the bound service to gaiaManager, which readEqualizer and the GAIA packet branch
        // of handleMessage then use.
        gaiaManager.setMService(mService)
    }


    override fun onDataReady() {

    }

    override fun initToolbar() {
        val backListener = View.OnClickListener {
            finish()
        }
        ToolbarHelper.setup(this, findViewById<ViewGroup>(R.id.toolbar),
                backListener = backListener,
                rightImgResId = R.drawable.icon_grid_white,
                titleTextColorResId = R.color.white,
                toolbarBgResId = R.color.account_bg_color)
        // Location state is read once here and the UI set to match; EventBus registration here
        // pairs with unregister in onDestroy, so apolloData only receives events in between.
        isLocationEnabled = LocationUtils.isLocationEnabled(this)
        updateContent()
        EventBus.getDefault().register(this)
    }


    /**
     * Reached when handleMessage gets what 4; a successful read is only logged before
     * GET_BATTERY_LEVEL is sent, and the reply to that command, arriving in apolloData, completes
     * the connection. A failed read is only logged, leaving the reconnect timer to retry.
     */
    private fun readEqualizer() {
        readApollo(mService!!, object : BleCallback {
            override fun onReadSuccess(data: ByteArray) {
                Logger.d("qdd", "eq 的状态是 ${ByteUtils.toHexString(data)}")

                gaiaManager.sendCommands(GET_BATTERY_LEVEL)
            }

            override fun onReadFailure() {
                Logger.d(TAG, "eq onReadFailure ")
            }
        })
    }

    override fun onBluetoothEnabled() {

    }

    private fun onBleStateChanged(state: Int, obj: Any?) {
        // Only state 11 is acted on, and within it only connect state 3 restarts scanning; all
        // other values are ignored.
        if (state == 11) {
            val connectState = obj as Int
            if (connectState == 9) {
            } else if (connectState == 3) {
                startScan()

            }
        }
    }

    fun startScan() {
        BleController.getInstance().scan(object : BleScanCallback() {
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                // The scan restarts only while the activity is in the foreground, so scanning
                // loops while visible and stops once onPause or a match sets the flags.
                if (!isPaused && isResumed) {
                    startScan()
                }

            }

            override fun onScanning(bleDevice: BleDevice) {
                // Devices without a name are skipped; matching is a substring test, so any name
                // containing the model string counts.
                if (!TextUtils.isEmpty(bleDevice.name)) {
                    Logger.d(TAG, "onLeScan name = ${bleDevice.name} mac = ${bleDevice.device.address}")
                    if (bleDevice.name.contains("Tronsmart Apollo Bold")) {
                        if (!isPaused) {
                            // The matched MAC is stored in the GaiaControlPreferences file before
                            // any bind or connect call below.
                            val settings = getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE)
                            settings.edit().putString("Device Bluetooth address", bleDevice.mac).apply()
                            // The scan ends with this match, so onScanFinished starts no new one while
                            // connecting; a later startScan in the foreground clears the flag in
                            // onScanStarted.
                            isPaused = true
                            BleController.getInstance().cancelScan()
                            // Binding (whose service then connects to the saved address), or
                            // with the service already bound since creation, connecting it to the
                            // device found; the first reconnect attempt follows 12 s later.
                            // retryCount is reset so the new cycle starts from zero.
                            if (mService == null) {
                                bindBluetoothService()
                            } else {
                                mService.connectToDevice(bleDevice.mac)
                            }
                            handler.postDelayed(reconnectRunnable, 12000)
                            retryCount = 0

                        }

                    }

                }
            }

            override fun onScanStarted(success: Boolean) {
                Logger.d(TAG, "onScanStarted $success")
                isPaused = !isResumed

            }

        })
    }

    /**
     * With location off, the image is shown with a prompt to turn location on and the button is
     * labelled for location settings; with location on, the image becomes the failure icon and the
     * text points to Bluetooth settings.
     */
    private fun updateContent() {
        if (!isLocationEnabled) {
            (findCachedView(R.id.iv_content) as ImageView).visibility = View.VISIBLE
            (findCachedView(R.id.tv_content) as TextView).setText(R.string.turn_location)
            (findCachedView(R.id.btn_settings) as TextView).setText(R.string.location_settings)
        } else {
            (findCachedView(R.id.iv_content) as ImageView).setImageResource(R.drawable.iccon_ble_failure)
            (findCachedView(R.id.tv_content) as TextView).setText(R.string.tip_settings)
            (findCachedView(R.id.btn_settings) as TextView).setText(R.string.settings)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1000 is the request code used by openLocationSettings, so only a return from location
        // settings re-reads the location state.
        if (requestCode == 1000) {
            isLocationEnabled = LocationUtils.isLocationEnabled(this)
            updateContent()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.btn_settings) {
            // The button's target follows the last location state read, matching the label
            // updateContent gave it.
            if (isLocationEnabled) {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                startActivity(intent)
            } else {
                openLocationSettings()
            }
        }
    }

    private fun openLocationSettings() {
        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1000)
    }

    private fun openEarphone() {

        val intent = Intent(this, EarphoneApolloActivity::class.java)
        startActivity(intent)
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(apolloEvent: ApolloEvent) {
        // Only a successful GET_BATTERY_LEVEL event counts as connected; the pending reconnect is
        // removed before leaving so it cannot fire after the switch.
        if (apolloEvent.commands == GET_BATTERY_LEVEL) {
            if (apolloEvent.state) {
                Logger.d("qdd", "连接成功")
                handler.removeCallbacks(reconnectRunnable)
                openEarphone()
                finish()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any pending reconnect so reconnect is not called after the activity is
        // destroyed.
        handler.removeCallbacks(reconnectRunnable)

        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
        isResumed = false
        // Cancelling the scan together with the flags ends the scan loop while hidden; a pending
        // reconnect is left in place.
        BleController.getInstance().cancelScan()


    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        isResumed = true
        // Each return to the foreground starts a fresh scan, even if a connection cycle is already
        // under way.
        startScan()
    }


    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // bluetooth state change
            6 -> {
                onBleStateChanged(msg.arg1, msg.obj)
            }
            // GAIA packet received
            3 -> {
                // The packet is passed to gaiaManager unchanged; the log prints the array
                // reference, not its bytes.
                val packet = msg.obj as ByteArray
                Logger.d("qdd", "GAIA_PACKET = $packet")

                gaiaManager.onReceiveGAIAPacket(packet)
            }

            // device ready, read the eq state
            4 -> {
                readEqualizer()
            }
        }
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Each id is looked up once and the view reused; a null result is stored too but fails the
     * null check, so a missing id is looked up again on every call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun needBindService(): Boolean {
        return true
    }


}
