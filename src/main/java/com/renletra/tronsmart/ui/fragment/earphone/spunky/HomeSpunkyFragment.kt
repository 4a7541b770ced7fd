/*
 * Shows the link state and battery level of the left and right earbuds, and opens a device-info
 * dialog with version and upgrade options. onActivityCreated builds the toolbar and registers with
 * EventBus. A ConnectEvent with code 1 then starts readEarStatus, which parses the device reply
 * and passes it to updateBatteryUi. The first such event also subscribes to pushed status updates
 * through observeStatus. Shared state includes selectedSide, which limits which side is redrawn,
 * and pendingTasks, which holds delayed handler tasks so onDestroy can cancel them. resumed
 * decides whether the disconnect dialog may appear.
 */
package com.renletra.tronsmart.ui.fragment.earphone.spunky

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.dialog.DeviceInfoDialog
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.widget.setUp
import com.renletra.tronsmart.ble.callback.BleCallback
import com.renletra.tronsmart.ble.callback.BleWriteCallback2
import com.google.gson.Gson

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.*
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.devicemanager.getInfo
import com.renletra.tronsmart.ble.devicemanager.getVersion
import com.renletra.tronsmart.ble.devicemanager.notifyStatus
import com.renletra.tronsmart.ble.devicemanager.setOTA
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo
import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.mode.getVersionInfo
import com.renletra.tronsmart.http.proxy.HttpCallBack
import com.renletra.tronsmart.ui.activity.HomeActivity
import com.renletra.tronsmart.ui.activity.help.HelpActivity
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleFailedSpunkyActivity
import com.renletra.tronsmart.ui.activity.update.UpdateOTAActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeSpunkyFragment : BaseFragment(
    layout_id = R.layout.fragment_home,
    left_id = R.id.ll_left,
    right_id = R.id.ll_right,
    left_content_id = R.id.iv_content_left,
    right_content_id = R.id.iv_content_right
) {
    private val logTag = "HomeFragment"
    /**
     * Side the user last tapped: 0 redraws both sides, 1 redraws only the left bar, 2 redraws only
     * the right bar. Both gauges and backgrounds still update in every case.
     */
    private var selectedSide = 0
    /**
     * Upgrade response cached from the server. It stays null until a getVersionInfo call succeeds,
     * and the dialog and the OTA intent treat null as having no upgrade data.
     */
    private var upgradeInfo: UpgradeInfo? = null
    companion object {
        fun newInstance() = HomeSpunkyFragment()
    }
    /**
     * Set to true only by connect event code 1; onHiddenChanged reads it before polling the
     * earbuds.
     */
    private var connected: Boolean = false
    /**
     * Follows onResume and onPause, so the disconnect dialog is only built while the page is in
     * the foreground.
     */
    var resumed: Boolean = false
    /**
     * Confirming the dialog drops the BLE link, opens the scan-failed screen and finishes the
     * current activity. The user has no cancel option because isSingleBtn is true.
     */
    private fun showDisconnectDialog() {
        if (resumed)
            DialogUtils.dialog(
                activity,
                msg = activity.getString(R.string.ble_disconnect_failure),
                confirmCallback = {
                    bluetoothService.disconnectDevice()
                    startActivity(
                        Intent(
                            activity,
                            ScanBleFailedSpunkyActivity::class.java
                        )
                    )
                    activity.finish()
                },
                isSingleBtn = true,
                simple_text = activity.getString(R.string.ok)
            ).show()
    }

    /**
     * Reads the firmware record and builds the info dialog from it. The reply must hold at least
     * 28 hex characters, or the substring calls throw.
     */
    private fun loadVersion() {
        bluetoothService.getVersion(callback = object : BleCallback {
            override fun onSuccess(data: ByteArray) {
                val hex = ByteUtils.toHexString(data)
                // Each side's version byte is read as decimal digits, not as hex. For example,
                // left "12" and right "15" give a minimum of 12, and 12 / 10f shows as "1.2".
                val versionL = hex.substring(0, 2).toInt()
                val versionR = hex.substring(14, 16).toInt()
                val version = (kotlin.math.min(versionL, versionR) / 10f).toString()
                // Each MAC is 12 hex characters, which is 6 bytes. They are passed unchanged to
                // the OTA screen.
                val macL = hex.substring(2, 14)
                val macR = hex.substring(16, 28)
                Logger.log(
                    logTag,
                    "readSuccess versionL = $versionL versionR = $versionR " + " + date = $hex macL = $macL macR = $macR"
                )

                // BLE callbacks are moved onto the UI thread before the dialog is built, unless the
                // page has left its activity.
                getActivity()?.runOnUiThread {
                    DeviceInfoDialog(activity, version, object : DeviceInfoDialog.UpdateDialogListener{
                        override fun onItemClick(p: Int) {
                            // Dialog item 1 opens the OTA screen. Item 2 returns to HomeActivity
                            // and closes this activity. Item 3 opens the help page with the user
                            // manual URL. Any other value does nothing.
                            when (p) {
                                1 -> {
                                    val intent    = Intent(activity, UpdateOTAActivity::class.java)
                                    // The info extra is added only when upgrade data was fetched,
                                    // so the OTA screen may receive only the versions and MACs.
                                    upgradeInfo?.let {
                                        intent.putExtra("info", Gson().toJson(it))
                                    }
                                    intent.putExtra("versionL", versionL)
                                    intent.putExtra("versionR", versionR)
                                    intent.putExtra("macL", macL)
                                    intent.putExtra("macR", macR)
                                    startActivity(intent)
                                }
                                2->{
                                    startActivity(
                                        Intent(
                                            activity,
                                            HomeActivity::class.java
                                        )
                                    )
                                    activity.finish()
                                }
                                3->{
                                    val intent = Intent(activity, HelpActivity::class.java)
                                    intent.putExtra("url", com.renletra.tronsmart.http.userManual)
                                    startActivity(intent)
                                }
                            }
                        }
                    }, upgradeInfo,R.drawable.ic_device_info,R.string.spunky_beat).show()
                }
            }


            override fun onFailure() {
                getActivity()?.runOnUiThread { showDisconnectDialog() }
            }
        })
    }

    /**
     * Makes sure the status subscription and the delayed second read are set up on the first
     * successful connect only.
     */
    private var firstConnect = true
    /**
     * Requests the earbud status and redraws the battery views from it. It also writes the OTA-off
     * command right after sending the read, without waiting for the read to finish.
     */
    private fun readEarStatus() {
        bluetoothService.getInfo(callback = object : BleCallback {
            override fun onSuccess(data: ByteArray) {

                val hex = ByteUtils.toHexString(data)
                Logger.log(logTag, "获取到的数据是 $hex")
                // Reply layout by hex pairs: byte 0 is the connect code, byte 1 is the both-ears
                // flag, byte 2 is left battery, byte 3 is right battery. Everything after that is
                // a check value.
                val connect = hex.substring(0, 2)
                Logger.log(logTag, "耳机连接状态 $connect")
                val isAllConnect = hex.substring(2, 4)
                Logger.log(logTag, "是否是双耳连接 $isAllConnect")
                val leftValue = ByteUtils.hexToInt(hex.substring(4, 6))
                Logger.log(logTag, "左耳电量 $leftValue")
                val rightValue = ByteUtils.hexToInt(hex.substring(6, 8))
                Logger.log(logTag, "右耳电量 $rightValue")
                val checkResult = hex.substring(8)
                Logger.log(logTag, "验证 $checkResult")

                // The both-ears flag "02" marks both sides as connected, whatever the connect code
                // says.
                var left = connect == LEFT_CONNECT || ("02" == isAllConnect)
                var right = connect == RIGHT_CONNECT || ("02" == isAllConnect)

                getActivity()?.runOnUiThread {
                    dismissLoading()
                    // If the trailing check value does not match CHECK, the reply is treated as a
                    // lost link and the disconnect dialog is offered instead of a redraw.
                    if (checkResult == CHECK) {
                        updateBatteryUi(left, right, leftValue, rightValue)
                    } else {
                        showDisconnectDialog()
                    }
                }
            }


            override fun onFailure() {
                Logger.log(logTag, "onReadFailure ")
                getActivity()?.runOnUiThread { showDisconnectDialog() }
            }
        })
        // OTA 状态：关闭
        bluetoothService.setOTA(ByteUtils.hexToByteArray(OTA_STATE_OFF), OtaWriteCallback())
    }

    /**
     * Write progress and failure are ignored; the OTA-off write is sent without any follow-up.
     */
    class OtaWriteCallback : BleWriteCallback2() {
        override fun onWrite(current: Int, total: Int, justWrite: ByteArray) {
        }

        override fun onWriteFailure() {
        }
    }

    /**
     * The left toolbar slot shows the more icon but closes the activity. The right slot opens
     * device info.
     */
    private fun setupToolbar() {
        val helpClickListener = View.OnClickListener {
            activity.finish()
        }
        // Uses the cached upgrade info when present. Otherwise it fetches the info first, and it
        // opens the version dialog whether the fetch succeeds or fails.
        val infoClickListener = View.OnClickListener {
            upgradeInfo?.let {
                loadVersion()
            } ?: run {
                getVersionInfo(logTag, object : HttpCallBack<BaseInfo<UpgradeInfo>>() {
                    override fun onSuccess(result: BaseInfo<UpgradeInfo>) {
                        upgradeInfo = result.data
                        loadVersion()
                    }

                    override fun onFailure(flag: Int, e: String) {
                        Logger.log(tag, e)
                        loadVersion()

                    }
                })
            }

        }
        requireView().findViewById<ViewGroup>(R.id.toolbar).setUp(
            false,
            helpClickListener,
            backResId = R.drawable.ic_more,
            moreResId = R.drawable.icon_grid,
            moreClickListener = infoClickListener,
            toolbarBgColor = R.color.account_bg_color
        )
    }

    /**
     * Each pushed status resets selectedSide to 0, so a device-side change redraws both battery
     * bars.
     */
    private fun observeStatus() {
        bluetoothService.notifyStatus { left, right, leftValue, rightValue ->
            getActivity()?.runOnUiThread {
                selectedSide = 0
                updateBatteryUi(left, right, leftValue, rightValue)
            }
        }
    }

    /**
     * Three seconds after setBattery, this swaps a still-visible progress bar for its text label.
     * It removes itself from pendingTasks so the list holds only tasks that have not run yet.
     */
    inner class BatteryHideTask(private val bar: ProgressBar, private val tv: TextView) : Runnable {
        override fun run() {
            pendingTasks.remove(this)
            if (bar.visibility == View.VISIBLE) {
                bar.visibility = View.GONE
                tv.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handler() binds to the Looper of the thread that creates the fragment; every delayed battery
     * task runs there.
     */
    private val handler = Handler()

    // 用于跟踪所有未执行的延时任务
    private val pendingTasks = ArrayList<Runnable>()

    /**
     * Cancels every delayed read and hide task still queued, so none of them run after the
     * fragment is gone.
     */
    override fun onDestroy() {
        // 清除所有未执行的延时任务
        for (task in pendingTasks) {
            handler.removeCallbacks(task)
        }
        super.onDestroy()
    }

    /**
     * Code 1 or 5 shows the right battery bar. Only code 1 marks the link as up and polls the
     * earbuds. updateBatteryUi posts code 5 when both sides are connected, which arrives back
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun connectDevice(event: ConnectEvent) {
        if (event.connectSuccess == 1 || event.connectSuccess == 5) {
            requireView().findViewById<LinearLayout>(R.id.ll_right_bar).visibility = View.VISIBLE
        }
        if (event.connectSuccess == 1) {
            connected = true

            readEarStatus()
            if (firstConnect) {
                observeStatus()
                // A second read and subscription three seconds after the first connect. It is
                // tracked in pendingTasks so onDestroy can cancel it.
                handler.postDelayed(Runnable {
                    readEarStatus()
                    observeStatus()
                }.also { pendingTasks.add(it) }, 3000)
                firstConnect = false
            }


        }

    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    /**
     * When the fragment becomes visible again over a live link, it resets the side filter and
     * polls fresh status. Any exception from this refresh is swallowed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        try {
            if (this.isVisible) {
                if (connected) {
                    selectedSide = 0
                    readEarStatus()
                }
            }

        } catch (e: Exception) {

        }
    }

    /**
     * Tapping a left view sets 1 and a right view sets 2, and any other view sets 0. A fresh read
     * then redraws only the chosen side's bar; for example, after a left tap the right bar and its
     * hide timer are left alone.
     */
    override fun onClick(v: View) {
        selectedSide = when (v.id) {
            R.id.iv_content_left, R.id.ll_left -> {
                1
            }
            R.id.iv_content_right, R.id.ll_right -> {
                2
            }
            else -> {
                0
            }
        }
        readEarStatus()
    }

    /**
     * Prefetches upgrade info when the view is created. A failure is ignored here, and the
     * toolbar's info button retries the fetch.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        getVersionInfo(logTag, object : HttpCallBack<BaseInfo<UpgradeInfo>>() {
            override fun onSuccess(result: BaseInfo<UpgradeInfo>) {
                upgradeInfo = result.data
            }

            override fun onFailure(flag: Int, e: String) {

            }
        })
    }

    /**
     * Toolbar setup needs the view, which exists by now. Registering here means connect events can
     * arrive only while this view exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()
        EventBus.getDefault().register(this)
    }

    /**
     * Tells the BLE service whether both ears are linked, then redraws each side. The early return
     * covers a missing view or layout, such as a BLE callback arriving after onDestroyView.
     */
    private fun updateBatteryUi(
        left: Boolean,
        right: Boolean,
        leftValue: Int,
        rightValue: Int
    ) {
        bluetoothService.setDouble(left && right)
        if (view?.findViewById<TextView>(R.id.tv_disconnect) == null) {
            return
        }

        // The disconnect notice is shown by default and hidden only in the branch where both sides
        // are connected.
        requireView().findViewById<TextView>(R.id.tv_disconnect).visibility = View.VISIBLE

        if (left) {
            requireView().findViewById<RelativeLayout>(R.id.ll_left).background =
                resources.getDrawable(R.drawable.ic_battery_bg, null)
            if (selectedSide != 2) {
                requireView().findViewById<ProgressBar>(R.id.progress_left).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_left_ic).visibility = View.GONE
                setBattery(
                    leftValue,
                    requireView().findViewById(R.id.progress_left),
                    requireView().findViewById(R.id.tv_l)
                )
            }

            requireView().findViewById<ImageView>(R.id.iv_content_left)
                .setImageResource(R.drawable.ic_battery_left_on)

            // With both sides connected, code 5 is posted; if either side is missing, code 4 is
            // posted.
            if (right) {
                EventBus.getDefault().post(ConnectEvent(5))
                requireView().findViewById<TextView>(R.id.tv_disconnect).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.ll_right).background =
                    resources.getDrawable(R.drawable.ic_battery_bg, null)

                if (selectedSide != 1) {
                    requireView().findViewById<ProgressBar>(R.id.progress_right).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.GONE

                    setBattery(
                        rightValue,
                        requireView().findViewById(R.id.progress_right),
                        requireView().findViewById(R.id.tv_r)
                    )
                }
                requireView().findViewById<ImageView>(R.id.iv_content_right)
                    .setImageResource(R.drawable.ic_battery_right_on)
            } else {
                // The right side is drawn as disconnected: the bar and label are hidden, the
                // disconnect icon is shown, and the background is switched to the off shape.
                EventBus.getDefault().post(ConnectEvent(4))
                requireView().findViewById<ProgressBar>(R.id.progress_right).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_r).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.iv_right)
                    .setImageResource(R.drawable.icon_disconnect)
                requireView().findViewById<RelativeLayout>(R.id.ll_right).background =
                    resources.getDrawable(R.drawable.shape_battery_off, null)
                requireView().findViewById<ImageView>(R.id.iv_content_right)
                    .setImageResource(R.drawable.ic_battery_right_off)
            }
        } else {
            // The left side is not connected, so it is drawn as off and code 4 is posted before
            // the right side is handled on its own.
            requireView().findViewById<ImageView>(R.id.iv_content_left)
                .setImageResource(R.drawable.ic_battery_left_off)
            EventBus.getDefault().post(ConnectEvent(4))

            requireView().findViewById<ProgressBar>(R.id.progress_left).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_left_ic).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_l).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_left_ic)
                .setImageResource(R.drawable.icon_disconnect)
            requireView().findViewById<RelativeLayout>(R.id.ll_left).background =
                resources.getDrawable(R.drawable.shape_battery_off, null)

            if (right) {
                if (selectedSide != 1) {
                    requireView().findViewById<ProgressBar>(R.id.progress_right).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.GONE

                    setBattery(
                        rightValue,
                        requireView().findViewById(R.id.progress_right),
                        requireView().findViewById(R.id.tv_r)
                    )
                }
                requireView().findViewById<RelativeLayout>(R.id.ll_right).background =
                    resources.getDrawable(R.drawable.ic_battery_bg, null)
                requireView().findViewById<ImageView>(R.id.iv_content_right)
                    .setImageResource(R.drawable.ic_battery_right_on)
            } else {
                requireView().findViewById<ProgressBar>(R.id.progress_right).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_r).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.iv_right)
                    .setImageResource(R.drawable.icon_disconnect)
                requireView().findViewById<RelativeLayout>(R.id.ll_right).background =
                    resources.getDrawable(R.drawable.shape_battery_off, null)
                requireView().findViewById<ImageView>(R.id.iv_content_right)
                    .setImageResource(R.drawable.ic_battery_right_off)
            }
        }
    }

    /**
     * The threshold is inclusive: 25 gives a red bar and 26 a green one. The text label is hidden
     * now and shown again by BatteryHideTask after 3000 ms. Each call queues a new task, and
     * earlier tasks still run.
     */
    private fun setBattery(value: Int, bar: ProgressBar, tv: TextView) {
        bar.progress = value
        tv.visibility = View.GONE
        if (value <= 25) {
            bar.progressDrawable = resources.getDrawable(R.drawable.progress_battery_red, null)
        } else {
            bar.progressDrawable = resources.getDrawable(R.drawable.progress_battery_green, null)
        }
        val hideTask = BatteryHideTask(bar, tv)
        handler.postDelayed(hideTask, 3000)
        pendingTasks.add(hideTask)
    }

    override fun onDestroyView() {
        // Registered in onActivityCreated, which runs again for a recreated view, so it is
        // unregistered here to stop events reaching a page without its view.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}
