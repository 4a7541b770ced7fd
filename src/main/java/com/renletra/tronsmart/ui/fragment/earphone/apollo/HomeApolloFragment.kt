/*
 * Shows the live state of a pair of earbuds (which side is connected, battery level per side and
 * the noise-control mode) and reacts to replies that arrive as EventBus events. A ConnectEvent
 * with success code 1 sends queries for connection, ambient and ANC state through gaiaManager().
 * Each ApolloEvent reply updates shared fields such as leftIsConnected, leftBg, ancMode and the
 * battery values. Every GET_CONNECT reply requests GET_BATTERY_LEVEL, and that reply redraws both
 * earbud panels. Taps send commands whose replies return the same way, so pendingSide and ancMode
 * carry the user's choice from the send to the reply. The toolbar grid button ensures upgrade info
 * is loaded, then asks for the version, whose reply opens a dialog leading to the update, help or
 * home screens.
 */
package com.renletra.tronsmart.ui.fragment.earphone.apollo

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.*
import com.renletra.tronsmart.ble.commons.ApolloEvent
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.http.apolloUserManual
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo
import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.mode.getApolloVersionInfo
import com.renletra.tronsmart.http.proxy.HttpCallBack
import com.renletra.tronsmart.ui.activity.HomeActivity
import com.renletra.tronsmart.ui.activity.help.HelpActivity
import com.renletra.tronsmart.ui.activity.update.UpdateOTAApolloActivity
import com.google.gson.Gson
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.widget.dialog.DeviceInfoDialog
import kotlinx.android.synthetic.main.fragment_home_apollo.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.max
import kotlin.math.min

/**
 * The suppression covers updateConnection and highlightMode, whose parameters reuse the field
 * names leftIsConnected, rightIsConnected, left_battery, right_battery and ancMode. The view ids
 * passed to BaseFragment are the same ids onClick handles.
 */
@Suppress("NAME_SHADOWING")
class HomeApolloFragment :
    BaseFragment(R.layout.fragment_home_apollo, R.id.ll_left, R.id.ll_right, R.id.iv_content_left, R.id.iv_content_right, R.id.ll_ambient, R.id.ll_anc_off, R.id.ll_anc_on) {
    /**
     * 0 means no side was tapped, 1 the left and 2 the right; updateConnection skips the battery
     * bar of the side that was not tapped until a notify reply or becoming visible while connected
     * resets this to 0.
     */
    private var pendingSide = 0
    /**
     * Stays null until a server request succeeds; while null the dialog's update choice does
     * nothing.
     */
    private var upgradeInfo: UpgradeInfo? = null
    /**
     * Set only by a successful ConnectEvent and never cleared in this class.
     */
    private var connected = false
    private var left_battery = 0
    private var right_battery = 0
    /**
     * Sent to the update screen as the "battery" extra; when both sides are connected the right
     * value wins.
     */
    private var currentBattery = 0
    private val TAG = "HomeFragment"
    /**
     * Runs the delayed tasks from setBattery; delayedList keeps those still pending so onDestroy
     * can remove them.
     */
    private val handler = Handler()
    private var delayedList = ArrayList<Runnable>()

    /**
     * Makes the first GET_API_VERSION reply after creation be dropped instead of opening the
     * dialog.
     */
    private var ignoreFirstVersion = true

    companion object {
        fun newInstance() = HomeApolloFragment().apply {}
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        setupToolbar()
        // The subscriber methods touch synthetic views, so registration waits until the view
        // exists.
        EventBus.getDefault().register(this)
    }


    override fun onDestroy() {
        // Removes hide tasks still queued, so none of them runs on views of a destroyed fragment.
        delayedList.forEach {
            handler.removeCallbacks(it)
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        // Registered in onActivityCreated, which runs again for a recreated view.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        // Loads upgrade info early so the version dialog usually has it; a failure is ignored here
        // because the toolbar button retries while upgradeInfo is still null.
        getApolloVersionInfo(TAG, object : HttpCallBack<BaseInfo<UpgradeInfo>>() {
            override fun onSuccess(result: BaseInfo<UpgradeInfo>) {
                upgradeInfo = result.data

            }

            override fun onFailure(code: Int, e: String) {
            }

        })
    }

    override fun onClick(v: View) {
        // With no manager available the tap is ignored completely, and pendingSide and ancMode
        // keep their old values.
        val manager = gaiaManager() ?: return
        when (v.id) {
            R.id.ll_left, R.id.iv_content_left -> {
                // The GET_CONNECT reply leads to a battery refresh, and there updateConnection
                // redraws only this side's bar.
                pendingSide = 1
                manager.sendCommands(GET_CONNECT)
            }
            R.id.ll_right, R.id.iv_content_right -> {
                pendingSide = 2
                manager.sendCommands(GET_CONNECT)
            }
            R.id.ll_ambient -> {
                // Set before sending so the SET reply can highlight the chosen button: 0 is
                // ambient, 1 is ANC off, 2 is ANC on, the same codes highlightMode uses.
                ancMode = 0
                manager.sendCommands(SET_AMBIENT_CONTROL, ByteUtils.hexToByteArray("1"))
            }
            R.id.ll_anc_off -> {
                ancMode = 1
                manager.sendCommands(SET_ANC_CONTROL, ByteUtils.hexToByteArray("0"))
            }
            R.id.ll_anc_on -> {
                ancMode = 2
                manager.sendCommands(SET_ANC_CONTROL, ByteUtils.hexToByteArray("1"))
            }
        }
    }

    /**
     * -1 means no mode is known yet; GET_ANC_CONTROL checks it so that a reply other than 1 does
     * not overwrite a mode already chosen or reported.
     */
    private var ancMode = -1

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun connectDevice(event: ConnectEvent) {
        // Only code 1 starts the queries; the ConnectEvent(4) and ConnectEvent(5) this fragment
        // posts from updateConnection fall through here.
        if (event.connectSuccess == 1) {
            connected = true
            gaiaManager()?.sendCommands(GET_CONNECT)
            gaiaManager()?.registerGAIANotification()
            // Ambient is queried before ANC, so an ambient reply of 1 sets ancMode to 0 before the
            // ANC reply can highlight ANC off.
            gaiaManager()?.sendCommands(GET_AMBIENT_CONTROL)
            gaiaManager()?.sendCommands(GET_ANC_CONTROL)
        }
    }

    /**
     * Both start true, so a battery reply that arrives before any connection reply draws both
     * sides as connected.
     */
    private var leftIsConnected = true
    private var rightIsConnected = true
    /**
     * The red background marks the side named in the last GET_CONNECT reply; the other side gets
     * the plain one.
     */
    private var leftBg = R.drawable.ic_battery_bg
    private var rightBg = R.drawable.ic_battery_bg

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ApolloEvent) {
        when (event.commands) {
            GET_CONNECT -> {
                if (event.state) {
                    // Example trace: hex "010202" gives leftOrRight "02" and connectState 2, so
                    // the right panel is marked and left counts as connected; hex "010100" marks
                    // the left and treats the right as disconnected.
                    val value = ByteUtils.bytes2HexString(event.data)

                    Logger.log(TAG, "apolloData: GET_CONNECT $value")
                    // Characters 4 to 6 are read as a decimal number, so the reply needs at least
                    // three bytes or substring throws.
                    val connectState = value.substring(4, 6).toInt()
                    var leftOrRight = value.substring(2, 4)
                    // the second byte selects which earbud is highlighted
                    if (leftOrRight == "02") {
                        rightBg = R.drawable.ic_battery_red_bg
                        tv_r.setTextColor(resources.getColor(R.color.white))
                        tv_l.setTextColor(resources.getColor(R.color.text_content_color))
                        leftBg = R.drawable.ic_battery_bg
                        rightIsConnected = true
                        leftIsConnected = connectState == 0x02
                    } else {
                        leftBg = R.drawable.ic_battery_red_bg
                        rightBg = R.drawable.ic_battery_bg
                        tv_l.setTextColor(resources.getColor(R.color.white))
                        tv_r.setTextColor(resources.getColor(R.color.text_content_color))
                        leftIsConnected = true
                        rightIsConnected = connectState == 0x02
                    }
                }
                // A notify reply clears pendingSide, so the battery refresh it triggers redraws
                // both sides.
                if (event.notify) {
                    pendingSide = 0
                }
                // The battery request is sent even when the reply failed, so the panels are
                // redrawn from the last known connection flags.
                gaiaManager()?.sendCommands(GET_BATTERY_LEVEL)
            }
            GET_BATTERY_LEVEL -> {
                // Fewer than five bytes are ignored; characters 2 to 6 and 6 to 10 hold the left
                // and right raw values that voltageToPercent turns into percentages.
                if (event.state && event.data.size >= 5) {
                    val hex = ByteUtils.bytes2HexString(event.data)
                    val left = hex.substring(2, 6)
                    val leftVoltage = ByteUtils.hexToInt(left)
                    left_battery = voltageToPercent(leftVoltage)

                    val right = hex.substring(6, 10)
                    val rightVoltage = ByteUtils.hexToInt(right)

                    right_battery = voltageToPercent(rightVoltage)
                    Logger.log("qdd", "当前电量L = $left_battery R = $right_battery")
                    // If both flags are set, the right value overwrites the left; if neither is
                    // set, currentBattery keeps its previous value.
                    if (leftIsConnected) {
                        currentBattery = left_battery
                    }
                    if (rightIsConnected) {
                        currentBattery = right_battery
                    }
                    updateConnection(leftIsConnected, rightIsConnected, left_battery, right_battery)
                }
            }

            SET_ANC_CONTROL, SET_AMBIENT_CONTROL -> {
                if (event.state) {
                    // The reply carries no mode, so the value onClick stored is highlighted; if
                    // the command failed, the previous highlight stays.
                    highlightMode(ancMode)
                }
            }
            GET_ANC_CONTROL -> {
                if (event.state) {
                    val data = ByteUtils.bytes2HexString(event.data)
                    // A reply of 1 shows ANC on; any other value shows ANC off only when ancMode
                    // is still -1, which keeps an ambient state set earlier by
                    // GET_AMBIENT_CONTROL.
                    if (data.toInt() == 0x01) {
                        highlightMode(2)
                    } else if (ancMode == -1) {
                        highlightMode(1);
                    }
                }

            }
            GET_AMBIENT_CONTROL -> {
                if (event.state) {
                    val data = ByteUtils.bytes2HexString(event.data)
                    val status = data.toInt()
                    // Storing 0 here is what stops a later ANC reply other than 1 from replacing
                    // the ambient highlight; status 0 shows ANC off but leaves ancMode at -1.
                    if (status == 0x01) {
                        highlightMode(0);
                        ancMode = 0
                    } else if (status == 0x00) {
                        highlightMode(1);
                    }
                }

            }

            GET_API_VERSION -> {
                // The first version reply after creation is always dropped, even when userVisibleHint is
                // false, so only later replies open the dialog.
                if (!userVisibleHint || ignoreFirstVersion) {
                    ignoreFirstVersion = false
                    return
                }
                // A six-character reply is one version read as decimal digits, for example
                // "000123" gives 123 and "1.2.3" through the hundreds, tens and units steps.
                val versionCode = ByteUtils.bytes2HexString(event.data)
                if (versionCode.length == 6) {
                    val version =
                        "${versionCode.toInt() / 100 % 10}.${versionCode.toInt() / 10 % 10}.${versionCode.toInt() % 10}"
                    Logger.log("qdd", "当前版本" + version)
                    showUpdateDialog(version)
                } else {
                    // Otherwise characters 4 to 8 and 10 to 14 are two versions; for example, left
                    // 123 and right 120 give "1.2.0", and left 0 with right 120 also gives
                    // "1.2.0".
                    val left = versionCode.substring(4, 8).toInt()
                    val right = versionCode.substring(10, 14).toInt()
                    // use the lower of both earbud versions, or the non-zero one if one side reports 0
                    var currentVersion = min(left, right)
                    if (left == 0 || right == 0) {
                        currentVersion = max(left, right)
                    }
                    val version =
                        "${currentVersion / 100 % 10}.${currentVersion / 10 % 10}.${currentVersion % 10}"
                    Logger.log("qdd", "当前版本" + version)
                    showUpdateDialog(version)
                }
            }

        }
    }

    private fun showUpdateDialog(apolloProtocolVersion: String) {
        // The dialog is always built on the UI thread, whichever thread calls this.
        requireActivity().runOnUiThread {
            val dialog = DeviceInfoDialog(requireActivity(),
                apolloProtocolVersion,
                object : DeviceInfoDialog.UpdateDialogListener {
                    override fun onItemClick(from: Int) {
                        // Choice 2 reopens HomeActivity and finishes this one; 1 opens the OTA
                        // screen only when upgradeInfo exists and passes it as JSON along with
                        // battery and version; 3 opens help with the manual URL.
                        when (from) {
                            2 -> {
                                startActivity(Intent(requireActivity(), HomeActivity::class.java))
                                requireActivity().finish()
                            }
                            1 -> {
                                if (upgradeInfo != null) {
                                    val intent = Intent(requireActivity(), UpdateOTAApolloActivity::class.java)
                                    upgradeInfo?.let {
                                        intent.putExtra(
                                            "info",
                                            Gson().toJson(upgradeInfo)
                                        )
                                    }
                                    intent.putExtra("battery", currentBattery)
                                    intent.putExtra("version", apolloProtocolVersion)
                                    startActivity(intent)
                                }

                            }
                            3 -> {
                                val intent = Intent(requireActivity(), HelpActivity::class.java)
                                intent.putExtra("url", apolloUserManual)
                                startActivity(intent)
                            }
                        }
                    }
                },
                upgradeInfo,
                R.drawable.ic_apollo_,
                R.string.apollo_bold)
            dialog.show()
        }
    }

    private fun setupToolbar() {
        // The first listener finishes the hosting activity; the second, attached with the grid
        // icon, starts the version check.
        ToolbarHelper.setup(null,
            findView(R.id.toolbar) as ViewGroup?,
            null,
            false,
            null,
            15,
            R.color.account_bg_color,
            View.OnClickListener {
                requireActivity().finish()
            },
            R.drawable.ic_more,
            R.drawable.icon_grid,
            View.OnClickListener {
                // When upgradeInfo is missing it is fetched first, and the version query is sent
                // after success or failure, so the dialog can still open without update data.
                if (upgradeInfo == null) {
                    getApolloVersionInfo(TAG,
                        object : HttpCallBack<BaseInfo<UpgradeInfo>>() {
                            override fun onSuccess(result: BaseInfo<UpgradeInfo>) {
                                upgradeInfo = result.data
                                queryUpApolloVersionNumber()
                            }

                            override fun onFailure(code: Int, e: String) {
                                Logger.log(tag, e)
                                queryUpApolloVersionNumber()
                            }

                        })
                } else {
                    queryUpApolloVersionNumber()

                }
            },
            null,
            R.color.white,
            0,
            null,
            null
        )

    }

    private fun queryUpApolloVersionNumber() {
        // The reply returns through apolloData as GET_API_VERSION, where the visibility and
        // first-reply checks apply.
        gaiaManager()?.sendCommands(GET_API_VERSION)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        try {
            // Becoming visible while connected clears pendingSide, so the next battery refresh
            // redraws both sides.
            if (userVisibleHint) {
                if (connected) {
                    pendingSide = 0
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * All three buttons are dimmed first and then at most one is lit; -1 or any other value
     * outside 0 to 2 leaves them all dimmed.
     */
    private fun highlightMode(ancMode: Int) {
        iv_ambient.setImageResource(R.drawable.ic_ambient_off)
        iv_anc_off.setImageResource(R.drawable.ic_anc_off_disable)
        iv_anc_on.setImageResource(R.drawable.ic_anc_on_disable)

        tv_ambient.setTextColor(requireActivity().resources.getColor(R.color.text_apollo_color));
        tv_anc_off.setTextColor(requireActivity().resources.getColor(R.color.text_apollo_color));
        tv_anc_on.setTextColor(requireActivity().resources.getColor(R.color.text_apollo_color));

        when (ancMode) {
            0 -> {
                iv_ambient.setImageResource(R.drawable.ic_ambient);
                tv_ambient.setTextColor(requireActivity().resources.getColor(R.color.text_update));
            }
            1 -> {
                iv_anc_off.setImageResource(R.drawable.ic_anc_off);
                tv_anc_off.setTextColor(requireActivity().resources.getColor(R.color.text_update));
            }
            2 -> {
                iv_anc_on.setImageResource(R.drawable.ic_anc_on);
                tv_anc_on.setTextColor(requireActivity().resources.getColor(R.color.text_update));
            }
        }
    }

    private fun updateConnection(
        leftIsConnected: Boolean,
        rightIsConnected: Boolean,
        left_battery: Int,
        right_battery: Int,
    ) {
        // Called on every battery redraw, regardless of which sides are connected.
        deviceStatus().setDouble(true)
        if (leftIsConnected) {
            ll_left.background = resources.getDrawable(leftBg, null)
            // A pending right-side tap (2) leaves the left bar as it is; the image and background
            // are still updated.
            if (pendingSide != 2) {
                progress_left.visibility = View.VISIBLE
                iv_left_ic.visibility = View.GONE
                setBattery(left_battery, progress_left, tv_l)
            }
            iv_content_left.setImageResource(R.drawable.ic_apollo_l_on)
            if (rightIsConnected) {
                // 5 is posted when both sides are connected and 4 when either is not; neither is
                // 1, so connectDevice takes no action on them.
                EventBus.getDefault().post(ConnectEvent(5))
                ll_right.background = resources.getDrawable(rightBg, null)
                if (pendingSide != 1) {
                    progress_right.visibility = View.VISIBLE
                    iv_right.visibility = View.GONE

                    setBattery(right_battery, progress_right, tv_r)
                }
                iv_content_right.setImageResource(R.drawable.ic_apollo_r_on)
            } else {
                EventBus.getDefault().post(ConnectEvent(4))
                // A disconnected side hides its bar and text, shows the disconnect icon and takes
                // the off background instead of rightBg.
                progress_right.visibility = View.GONE
                iv_right.visibility = View.VISIBLE
                tv_r.visibility = View.GONE

                iv_right.setImageResource(R.drawable.icon_disconnect)
                ll_right.background =
                    resources.getDrawable(R.drawable.shape_battery_off, null)
                iv_content_right.setImageResource(R.drawable.ic_apollo_r_off)
            }
        } else {
            iv_content_left.setImageResource(R.drawable.ic_apollo_l_off)

            EventBus.getDefault().post(ConnectEvent(4))
            progress_left.visibility = View.GONE
            iv_left_ic.visibility = View.VISIBLE
            tv_l.visibility = View.GONE
            iv_left_ic.setImageResource(R.drawable.icon_disconnect)
            ll_left.background = resources.getDrawable(R.drawable.shape_battery_off, null)
            if (rightIsConnected) {
                if (pendingSide != 1) {
                    progress_right.visibility = View.VISIBLE
                    iv_right.visibility = View.GONE
                    setBattery(right_battery, progress_right, tv_r)
                }
                ll_right.background = resources.getDrawable(rightBg, null)
                iv_content_right.setImageResource(R.drawable.ic_apollo_r_on)
            } else {
                progress_right.visibility = View.GONE
                iv_right.visibility = View.VISIBLE
                tv_r.visibility = View.GONE

                iv_right.setImageResource(R.drawable.icon_disconnect)
                ll_right.background =
                    resources.getDrawable(R.drawable.shape_battery_off, null)
                iv_content_right.setImageResource(R.drawable.ic_apollo_r_off)
            }
        }
    }

    private fun setBattery(
        value: Int,
        bar: ProgressBar,
        tv: TextView,
    ) {
        // Values up to 25 get the red drawable and higher ones green, for example 20 is red and 30
        // is green.
        bar.setProgress(value);
        tv.visibility = View.GONE

        if (value <= 25) {
            bar.progressDrawable = resources.getDrawable(R.drawable.progress_battery_red,
                null)
        } else {
            bar.progressDrawable = resources.getDrawable(R.drawable.progress_battery_green,
                null)

        }
        // Each task removes itself from delayedList when it runs, so the list holds only tasks
        // still queued.
        val task = object : Runnable {
            override fun run() {
                delayedList.remove(this)
                // After 3000 ms the bar is swapped for the text label, but only if the bar is
                // still visible, so a side hidden meanwhile stays hidden.
                if (bar.visibility == View.VISIBLE) {
                    bar.visibility = View.GONE
                    tv.visibility = View.VISIBLE
                }
            }
        }
        handler.postDelayed(task, 3000)
        delayedList.add(task)
    }

    //耳机电量百分比实现
    private fun voltageToPercent(voltage: Int): Int {
        // The checks run top down and the first match wins, so each threshold covers up to the
        // next higher one: for example, 3850 fails 4080, 3970 and 3908, matches 3842 and gives 70,
        // while 3100 gives 1.
        return when {
            voltage < 3200 -> {
                1
            }
            voltage >= 4080 -> {
                100
            }
            voltage >= 3970 -> {//3970-4080
                90
            }
            voltage >= 3908 -> {//3908-3970
                80
            }
            voltage >= 3842 -> {//3842-3908
                70
            }
            voltage >= 3800 -> {//3800-3842
                60
            }
            voltage >= 3760 -> {//3760-3800
                50
            }
            voltage >= 3730 -> {//3730-3760
                40
            }
            voltage >= 3690 -> {//3690-3730
                30
            }
            voltage >= 3650 -> { //3650-3690
                20
            }
            voltage >= 3200 -> { //3200-3650
                10
            }
            else -> {
                0
            }
        }
    }
}
