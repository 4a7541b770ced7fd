/*
 * Shows the connection, battery and noise-control state of a pair of earbuds and lets the user
 * change the mode. Device replies arrive as AirEvent messages on the main thread through EventBus
 * and are decoded in apolloData. apolloData stores what it reads in fields such as leftConnected,
 * rightConnected, ancMode and selectedSide, then redraws through updateBatteryState and
 * updateModeIcons. A connection reply always leads to a battery query, so the battery view is
 * drawn from the latest connection flags. Taps in onClick and the toolbar call request helpers
 * such as getConnectStatus and setAncControl. The fragment registers with EventBus in onCreate and
 * unregisters in onDestroy, where it also cancels the delayed battery-label tasks.
 */
package com.renletra.tronsmart.ui.fragment.earphone.air

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.*
import com.renletra.tronsmart.ble.commons.AirEvent
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.gaia.GaiaBleController
import com.renletra.tronsmart.ble.getAmbientControl
import com.renletra.tronsmart.ble.getAncControl
import com.renletra.tronsmart.ble.getBatteryAir
import com.renletra.tronsmart.ble.getConnectStatus
import com.renletra.tronsmart.ble.getVersion
import com.renletra.tronsmart.ble.setAmbientControl
import com.renletra.tronsmart.ble.setAncControl
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo
import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.getApolloAirUserManual
import com.renletra.tronsmart.http.mode.getAirVersionInfo
import com.renletra.tronsmart.http.proxy.HttpCallBack
import com.renletra.tronsmart.ui.activity.HomeActivity
import com.renletra.tronsmart.ui.activity.help.HelpActivity
import com.renletra.tronsmart.ui.activity.update.UpdateOTAApolloAirActivity
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.widget.dialog.DeviceInfoDialog
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_home_air.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Besides the layout, the base class receives the ids of the two battery pads, the two earbud
 * images and the three mode rows, and onClick below handles exactly these seven ids.
 */
class HomeAirFragment : BaseFragment(R.layout.fragment_home_air, R.id.ll_left, R.id.ll_right
    , R.id.iv_content_left, R.id.iv_content_right, R.id.ll_ambient, R.id.ll_anc_off, R.id.ll_anc_on) {
    /**
     * Mode the fragment believes is active: -1 until a reply or tap sets it, then 0, 1 or 2,
     * matching the mode argument of updateModeIcons (ambient, ANC off, ANC on rows).
     */
    private var ancMode: Int = -1
    /**
     * Server upgrade data, fetched in onViewCreated and again from the toolbar while still null;
     * the dialog's update action does nothing while it is null.
     */
    private var upgradeInfo: UpgradeInfo? = null
    /**
     * Which pad the user tapped: 0 none, 1 left, 2 right. While it is 1 the right progress bar is
     * not redrawn, and while it is 2 the left is not, so only the tapped side replays its battery
     * bar. Unsolicited updates and re-showing the fragment reset it to 0.
     */
    private var selectedSide = 0
    private val logTag: String = "HomeFragment"
    /**
     * Last percentages from voltageToPercent, passed to updateBatteryState.
     */
    private var leftBattery: Int = 0
    private var rightBattery: Int = 0

    /**
     * Backgrounds used for each pad while that side is connected; a good connection reply paints
     * the side named by its first byte red and the other plain.
     */
    private var leftBackground = R.drawable.ic_battery_bg
    private var rightBackground = R.drawable.ic_battery_bg

    /**
     * Built without a Looper argument, so it posts to the thread that constructs the fragment;
     * setBattery uses it for its 3-second delays.
     */
    private val handler = Handler()
    /**
     * Every runnable posted by setBattery is kept here until it runs, so onDestroy can cancel
     * it.
     */
    private val pendingRunnables = ArrayList<Runnable>()

    /**
     * Set in onViewCreated; onHiddenChanged resets selectedSide only once this is true.
     */
    private var initialized: Boolean = false

    companion object {
        fun newInstance(): HomeAirFragment {
            return HomeAirFragment()
        }
    }

    /**
     * In the right toolbar action, getVersion is called on both success and failure, so the
     * version dialog still appears without server data; upgradeInfo is fetched first only when
     * missing. Within this class, showUpdateDialog is reached only from the AIR_GET_API_VERSION
     * reply.
     */
    private fun initToolbar() {
        ToolbarHelper.setup(null, findView(R.id.toolbar) as ViewGroup?, null, false, null, 15, R.color.account_bg_color,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The left toolbar button finishes the whole host activity, not just this
                    // fragment.
                    requireActivity().finish()
                }
            }, R.drawable.ic_more, R.drawable.icon_grid, object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (upgradeInfo == null) {
                        getAirVersionInfo(logTag, object : HttpCallBack<BaseInfo<UpgradeInfo>>() {
                            override fun onSuccess(result: BaseInfo<UpgradeInfo>) {
                                upgradeInfo = result.data
                                getVersion()
                            }

                            override fun onFailure(code: Int, msg: String) {
                                Logger.d(tag, msg)
                                getVersion()
                            }
                        })
                    } else {
                        getVersion()
                    }
                }
            }, null, R.color.white, 0, null, null
        )
    }

    /**
     * Cancels every battery-label task still queued before stopping event delivery; tasks that
     * already ran have removed themselves from the list.
     */
    override fun onDestroy() {
        for (runnable in pendingRunnables) {
            handler.removeCallbacks(runnable)
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Payload bytes are turned into a hex string and fields are read by character offsets, two
     * characters per byte. airData.state gates decoding, and airData.notify marks unsolicited
     * updates, which reset selectedSide.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(airData: AirEvent) {
        when (airData.feature) {
            QTILFeature.STATUE -> {
                when (airData.commands) {
                    // firmware version
                    AIR_GET_API_VERSION -> {
                        // Hex characters 2-5 and 8-11 are read as decimal digits. For hex text
                        // 000123000123 both give 123. The smaller value is used unless one of them
                        // is 0, so 0 and 125 give 125.
                        val originStr = ByteUtils.bytes2HexString(airData.data)
                        val majorVersionStr = originStr.substring(2, 6)
                        val majorVersionInt = Integer.parseInt(majorVersionStr)
                        val minorVersionStr = originStr.substring(8, 12)
                        val minorVersionInt = Integer.parseInt(minorVersionStr)

                        var currentVersion = Math.min(majorVersionInt, minorVersionInt)

                        if (majorVersionInt == 0 || minorVersionInt == 0) {
                            currentVersion = Math.max(majorVersionInt, minorVersionInt)
                        }

                        // Splits into hundreds, tens and ones digits, so 123 becomes 1.2.3; only
                        // the last three digits survive, and 1234 gives 2.3.4.
                        val version =
                            (currentVersion / 100 % 10).toString() + "." + (currentVersion / 10 % 10).toString() + "." + (currentVersion % 10).toString()
                        Logger.d("qdd", "当前版本$version")
                        showUpdateDialog(version)
                    }
                    // connection state
                    AIR_GET_CONNECT, SEND_CONNECTION_STATUS -> {
                        if (airData.state) {
                            val value = ByteUtils.bytes2HexString(airData.data)
                            Logger.d(logTag, "airData: GET_CONNECT $value")
                            // The second byte is the link status, and only the value 2 counts as
                            // both earbuds linked. It sets the double flag on the controller and
                            // the connected flag of the side not named by the first byte.
                            val connectedStatus: Int = Integer.parseInt(value.substring(2, 4))

                            GaiaBleController.getInstance().setDouble(connectedStatus == 2)

                            val leftOrRight = value.substring(0, 2)
                            // A first byte of "02" highlights the right pad, forces rightConnected
                            // to true, and lets leftConnected follow the status. Any other first
                            // byte mirrors this for the other side.
                            if (leftOrRight == "02") {
                                rightBackground = R.drawable.ic_battery_red_bg
                                tv_r.setTextColor(resources.getColor(R.color.white))
                                tv_l.setTextColor(resources.getColor(R.color.text_content_color))
                                leftBackground = R.drawable.ic_battery_bg

                                rightConnected = true
                                leftConnected = connectedStatus == 2
                            } else {
                                leftBackground = R.drawable.ic_battery_red_bg
                                rightBackground = R.drawable.ic_battery_bg

                                tv_l.setTextColor(resources.getColor(R.color.white))
                                tv_r.setTextColor(resources.getColor(R.color.text_content_color))

                                leftConnected = true
                                rightConnected = connectedStatus == 2
                            }
                        }
                        // An unsolicited connection update clears the tapped side, so both
                        // progress bars replay on the next draw.
                        if (airData.notify) {
                            selectedSide = 0
                        }
                        // Sent even when state is false. In that case the battery reply is drawn
                        // with the connection flags kept from the last good reply.
                        getBatteryAir()

                    }
                    // battery voltages
                    AIR_GET_BATTERY_LEVEL, SEND_BATTERY_LEVEL -> {
                        if (airData.notify) {
                            selectedSide = 0
                        }
                        if (airData.state) {
                            // Four bytes give eight hex characters: the first four hold the left
                            // reading and the next four the right. Each is converted by
                            // ByteUtils.hexString2Int and mapped through voltageToPercent, so a
                            // reading of 3900 becomes 70. Shorter payloads are ignored and leave
                            // the display as it was.
                            if (airData.data.size >= 4) {
                                val value = ByteUtils.bytes2HexString(airData.data)
                                val leftValue = value.substring(0, 4)
                                leftBattery = voltageToPercent(ByteUtils.hexString2Int(leftValue))
                                val rightValue = value.substring(4, 8)

                                rightBattery = voltageToPercent(ByteUtils.hexString2Int(rightValue))

                                Logger.d(
                                    "qdd",
                                    "当前电量L = $leftBattery R = $rightBattery"
                                )
                                updateBatteryState(
                                    leftConnected,
                                    rightConnected,
                                    leftBattery,
                                    rightBattery
                                )
                            }
                        }
                    }
                }
            }
            QTILFeature.ANC_CONTROL -> {
                when (airData.commands) {
                    // A successful set confirms the mode chosen in onClick, so icons change only
                    // after the device accepts it. A failed set leaves ancMode at the tapped value
                    // but the icons unchanged.
                    AIR_SET_ANC_CONTROL,
                    AIR_SET_AMBIENT_CONTROL -> {
                        if (airData.state) {
                            updateModeIcons(ancMode)
                        }
                    }
                    AIR_GET_AMBIENT_CONTROL -> {
                        if (airData.state) {
                            val value = ByteUtils.bytes2HexString(airData.data)
                            // Status 1 means ambient is on. Status 0 lights ANC off without
                            // changing ancMode, and only while no mode is known, as for command
                            // 2, so it does not overwrite an ANC-on reply.
                            val status = Integer.parseInt(value)
                            if (status == 1) {
                                updateModeIcons(0)
                                ancMode = 0
                            } else if (status == 0 && ancMode == -1) {
                                updateModeIcons(1)
                            }
                        }
                    }
                    AIR_GET_ANC_CONTROL -> {
                        if (airData.state) {
                            val value = ByteUtils.bytes2HexString(airData.data)
                            // As with the ambient reply, the whole hex payload is parsed as one
                            // number, so a one-byte 01 gives 1. Any value other than 1 lights ANC
                            // off only while the mode is unknown, so it cannot undo an ambient
                            // reply that arrived first.
                            val status = Integer.parseInt(value)
                            if (status == 1) {
                                updateModeIcons(2)
                                ancMode = 2
                            } else if (ancMode == -1) {
                                updateModeIcons(1)
                            }
                        }
                    }
                    // mode change notification
                    AIR_NOTIFY_AMBIENT_CONTROL -> {
                        if (airData.state) {
                            val value = ByteUtils.bytes2HexString(airData.data)
                            // Unlike the queries, a notification always sets ancMode: status 1
                            // gives ambient, 0 gives ANC on and any other value ANC off.
                            val status = Integer.parseInt(value)
                            Logger.d(logTag, " notify status = $status")
                            if (status == 1) {
                                updateModeIcons(0)
                                ancMode = 0
                            } else if (status == 0) {
                                updateModeIcons(2)
                                ancMode = 2
                            } else {
                                ancMode = 1
                                updateModeIcons(1)
                            }
                        }

                    }
                }
            }

        }
    }

    /**
     * This also receives the fragment's own posts from updateBatteryState. Value 4 hides the right
     * bar, 1 or 5 shows it, and any other value leaves it as is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun connectDevice(connectEvent: ConnectEvent) {
        if (connectEvent.connectSuccess == 4) {
            ll_right_bar.visibility = View.GONE
        }
        if (connectEvent.connectSuccess == 1 || connectEvent.connectSuccess == 5) {
            ll_right_bar.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Resets all three rows to the inactive look first, so exactly one row is highlighted for 0, 1
     * or 2 and none for any other value such as -1.
     */
    private fun updateModeIcons(mode: Int) {
        iv_ambient.setImageResource(R.drawable.ic_ambient_off)
        iv_anc_off.setImageResource(R.drawable.ic_anc_off_disable)
        iv_anc_on.setImageResource(R.drawable.ic_anc_on_disable)

        tv_ambient.setTextColor(requireActivity().resources.getColor(R.color.text_apollo_color))
        tv_anc_off.setTextColor(requireActivity().resources.getColor(R.color.text_apollo_color))
        tv_anc_on.setTextColor(requireActivity().resources.getColor(R.color.text_apollo_color))

        when (mode) {
            0 -> {
                iv_ambient.setImageResource(R.drawable.ic_ambient)
                tv_ambient.setTextColor(requireActivity().resources.getColor(R.color.text_update))
            }
            1 -> {
                iv_anc_off.setImageResource(R.drawable.ic_anc_off)
                tv_anc_off.setTextColor(requireActivity().resources.getColor(R.color.text_update))
            }
            2 -> {
                iv_anc_on.setImageResource(R.drawable.ic_anc_on)
                tv_anc_on.setTextColor(requireActivity().resources.getColor(R.color.text_update))
            }
        }
    }

    /**
     * selectedSide is reset only when the fragment is resumed and its view has been set up; any
     * exception thrown here is swallowed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        try {
            if (isResumed) {
                if (initialized)
                    selectedSide = 0
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Tapping a pad records the side and requests a fresh connection status, which chains to a
     * battery read that replays only that side's bar. Mode taps set ancMode before sending, so the
     * set reply in apolloData knows which row to light.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_content_left, R.id.ll_left -> {
                selectedSide = 1
                getConnectStatus()
            }
            R.id.iv_content_right, R.id.ll_right -> {
                selectedSide = 2
                getConnectStatus()
            }
            R.id.ll_ambient -> {
                ancMode = 0
                setAmbientControl(AIR_DATA_ON)
            }
            R.id.ll_anc_off -> {
                ancMode = 1
                setAncControl(AIR_DATA_OFF)
            }
            R.id.ll_anc_on -> {
                ancMode = 2
                setAncControl(AIR_DATA_ON)
            }
        }

    }

    /**
     * Runs the toolbar setup, marks the fragment initialized, then queries connection (which leads
     * to battery), ANC and ambient state. Both mode replies may arrive and are reconciled through
     * ancMode. Upgrade info is fetched quietly, ignoring failures, for later use by the toolbar
     * and dialog.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initToolbar()
        initialized = true
        getConnectStatus()
        getAncControl()
        getAmbientControl()
        getAirVersionInfo(logTag, object : HttpCallBack<BaseInfo<UpgradeInfo>>() {
            override fun onSuccess(result: BaseInfo<UpgradeInfo>) {
                upgradeInfo = result.data
            }

            override fun onFailure(code: Int, msg: String) {
            }
        })
    }

    /**
     * Both start as true until a connection reply with state set overwrites them.
     */
    private var rightConnected = true
    private var leftConnected = true
    /**
     * A connected side gets its stored background and, unless the other side was tapped, a
     * progress bar through setBattery. A disconnected side shows the disconnect icon and the off
     * shape. Only the case where both sides are connected shows ll_anc, hides tv_only and posts
     * ConnectEvent(5); every other case hides ll_anc and posts ConnectEvent(4).
     */
    private fun updateBatteryState(left: Boolean, right: Boolean, leftBat: Int, rightBat: Int) {

        if (left) {
            ll_left.background = resources.getDrawable(leftBackground, null)
            if (selectedSide != 2) {
                progress_left.visibility = View.VISIBLE
                iv_left_ic.visibility = View.GONE
                setBattery(
                    leftBat,
                    progress_left,
                    tv_l
                )
            }
            iv_content_left.setImageResource(R.drawable.ic_air_l_on)
            if (right) {
                tv_only.visibility = View.GONE
                EventBus.getDefault().post(ConnectEvent(5))
                ll_right.background =
                    resources.getDrawable(rightBackground, null)
                ll_anc.visibility = View.VISIBLE
                if (selectedSide != 1) {
                    progress_right.visibility = View.VISIBLE
                    iv_right.visibility = View.GONE
                    setBattery(
                        rightBat,
                        progress_right,
                        tv_r
                    )
                }
                iv_content_right.setImageResource(R.drawable.ic_air_r_on)
            } else {
                tv_only.visibility = View.VISIBLE
                EventBus.getDefault().post(ConnectEvent(4))
                progress_right.visibility = View.GONE
                iv_right.visibility = View.VISIBLE
                tv_r.visibility = View.GONE
                iv_right.setImageResource(R.drawable.icon_disconnect)
                ll_right.background = resources.getDrawable(
                    R.drawable.shape_battery_off,
                    null
                )
                iv_content_right.setImageResource(R.drawable.ic_air_r_off)
                ll_anc.visibility = View.GONE
            }
        } else {
            ll_anc.visibility = View.GONE
            iv_content_left.setImageResource(R.drawable.ic_air_l_off)
            tv_only.visibility = View.VISIBLE
            EventBus.getDefault().post(ConnectEvent(4))
            progress_left.visibility = View.GONE
            iv_left_ic.visibility = View.VISIBLE
            tv_l.visibility = View.GONE
            iv_left_ic.setImageResource(R.drawable.icon_disconnect)
            ll_left.background = resources.getDrawable(
                R.drawable.shape_battery_off,
                null
            )

            if (right) {
                if (selectedSide != 1) {
                    progress_right.visibility = View.VISIBLE
                    iv_right.visibility = View.GONE
                    setBattery(
                        rightBat,
                        progress_right,
                        tv_r
                    )
                }
                ll_right.background =
                    resources.getDrawable(rightBackground, null)
                iv_content_right.setImageResource(R.drawable.ic_air_r_on)
            } else {
                progress_right.visibility = View.GONE
                iv_right.visibility = View.VISIBLE
                tv_r.visibility = View.GONE
                iv_right.setImageResource(R.drawable.icon_disconnect)
                ll_right.background = resources.getDrawable(
                    R.drawable.shape_battery_off,
                    null
                )
                iv_content_right.setImageResource(R.drawable.ic_air_r_off)
            }
        }

    }

    /**
     * Registration happens before onViewCreated sends its first queries and is undone in
     * onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    /**
     * runOnUiThread runs the block at once when already on the main thread. Action 1 opens the
     * update screen with upgradeInfo as JSON and the shown version, only when upgradeInfo is set.
     * Action 2 starts HomeActivity and finishes this one. Action 3 opens help with the user-manual
     * URL.
     */
    private fun showUpdateDialog(vsName: String) {
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                DeviceInfoDialog(requireActivity(), vsName,
                    object : DeviceInfoDialog.UpdateDialogListener {
                        override fun onAction(what: Int) {
                            when (what) {
                                1 -> {
                                    if (upgradeInfo != null) {

                                        val intent =
                                            Intent(
                                                requireActivity(),
                                                UpdateOTAApolloAirActivity::class.java
                                            )

                                        if (upgradeInfo != null)
                                            intent.putExtra(
                                                "info",
                                                Gson().toJson(upgradeInfo)
                                            )

                                        intent.putExtra("version", vsName)

                                        startActivity(intent)
                                    }
                                }
                                2 -> {
                                    startActivity(
                                        Intent(
                                            requireActivity(),
                                            HomeActivity::class.java
                                        )
                                    )
                                    requireActivity().finish()
                                }
                                3 -> {
                                    val intent =
                                        Intent(requireActivity(), HelpActivity::class.java)
                                    intent.putExtra("url", getApolloAirUserManual())
                                    startActivity(intent)
                                }
                            }
                        }

                    }, upgradeInfo, R.drawable.ic_air_, R.string.air_air).show()
            }
        })
    }

    /**
     * Shows the value as a bar, red at 25 or below and green above, and hides the text label. Each
     * call queues its own task, so calls made within 3 s each fire, and a task swaps bar for label
     * only if the bar is still visible then.
     */
    private fun setBattery(value: Int, progressBar: ProgressBar, textView: TextView) {
        progressBar.progress = value
        textView.visibility = View.GONE
        if (value <= 25) {
            progressBar.progressDrawable =
                resources.getDrawable(R.drawable.progress_battery_red, null)
        } else {
            progressBar.progressDrawable =
                resources.getDrawable(R.drawable.progress_battery_green, null)
        }
        // after 3 s switch from the progress bar to the text label
        var task = object : Runnable {
            override fun run() {
                // Removing itself keeps the list to tasks that have not yet run, which onDestroy
                // cancels.
                pendingRunnables.remove(this)
                if (progressBar.visibility == View.VISIBLE) {
                    progressBar.visibility = View.GONE
                    textView.visibility = View.VISIBLE
                }
            }
        }
        handler.postDelayed(task, 3000)
        pendingRunnables.add(task)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 根据电池电压计算出电池电量
     */
    private fun voltageToPercent(voltage: Int): Int {
        var level = 100
        if (voltage < 3200)
            level = 1
        else if (voltage >= 4080)
            level = 100
        else if (voltage >= 3970)
            level = 90
        else if (voltage >= 3908)
            level = 80
        else if (voltage >= 3842)
            level = 70
        else if (voltage >= 3800)
            level = 60
        else if (voltage >= 3760)
            level = 50
        else if (voltage >= 3730)
            level = 40
        else if (voltage >= 3690)
            level = 30
        else if (voltage >= 3600)
            level = 20
        else if (voltage >= 3200)
            level = 10
        else if (voltage < 3200)
            level = 0
        return level
    }

}
