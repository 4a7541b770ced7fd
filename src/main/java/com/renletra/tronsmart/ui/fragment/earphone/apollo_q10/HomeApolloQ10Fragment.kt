/*
 * Shows the home screen for the Q10 earphones: ANC mode, battery level and a firmware upgrade
 * entry. When its view is created it registers for device callbacks and sends staggered requests
 * through Q10Manager. Answers arrive asynchronously in onDataReceived, keyed by string, which
 * redraws the ANC icons and battery bar and stores the firmware version. Tapping an ANC row only
 * records the choice and sends it; the icons change once the device reports a result of 0. Delayed
 * requests go through mainHandler and are kept in pendingCallbacks so onDestroy can cancel them.
 */
package com.renletra.tronsmart.ui.fragment.earphone.apollo_q10

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.widget.dialog.UpgradeDialog
import com.renletra.tronsmart.ble.callback.ConnectionListener
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.devicemanager.Q10Manager
import com.renletra.tronsmart.http.apolloQ10UserManual
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo
import com.renletra.tronsmart.ui.activity.help.HelpActivity
import org.greenrobot.eventbus.EventBus

/**
 * onClick below handles the three ANC row ids passed to the base class here.
 */
class HomeApolloQ10Fragment : BaseFragment(
    R.layout.fragment_home_apollo_q10,
    R.id.ll_left,
    R.id.iv_content_right,
    R.id.ll_ambient,
    R.id.ll_anc_off,
    R.id.ll_anc_on
), ConnectionListener {

    /**
     * Read by onHiddenChanged: when true and the fragment is visible again, the device requests
     * are sent once more.
     */
    var bleInitPending: Boolean = false
    /**
     * Set by a toolbar tap that arrives before the version is known, and cleared on the next
     * build-info answer, so that answer opens the dialog exactly once.
     */
    private var upgradePending: Boolean = false
    /**
     * Mode codes as used by onClick and updateAncModeView: 0 ANC on, 1 ambient, 2 ANC off.
     */
    var ancMode: Int = 0
    private val tag = "HomeApolloQ10Fragment"
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment,
     * so posted requests run on that thread.
     */
    private val mainHandler = Handler()
    /**
     * Entries stay in the list after they run. Removing an already-run task in onDestroy has no
     * effect.
     */
    private val pendingCallbacks = ArrayList<Runnable>()
    /**
     * Empty until a KEY_DEVICE_BUILD_INFO answer arrives. While empty, the toolbar tap has to ask
     * the device first.
     */
    private var deviceVersion: String = ""

    private fun refreshBleData() {
        initBleData()
    }

    private fun initBleData() {
        // The three requests go out at 0, 1000 and 2000 ms; their answers come back through
        // onDataReceived. The delayed ones are kept so onDestroy can cancel them.
        Q10Manager.getInstance().requestAncMode()
        mainHandler.postDelayed(Runnable {
            Q10Manager.getInstance().requestDeviceCurrentBattery()
        }.also { pendingCallbacks.add(it) }, 1000)
        mainHandler.postDelayed(Runnable {
            Q10Manager.getInstance().requestDeviceInfo()
        }.also { pendingCallbacks.add(it) }, 2000)
    }

    private fun initToolbar() {
        val onLeft = View.OnClickListener { requireActivity().finish() }
        val onRight = View.OnClickListener {
            // Without a known firmware version, ask the device first and show the dialog once it answers
            if (TextUtils.isEmpty(deviceVersion)) {
                upgradePending = true
                Q10Manager.getInstance().requestDeviceInfo()
            } else {
                showUpgrade(deviceVersion)
            }
        }
        ToolbarHelper.setup(
            null,
            findView(R.id.toolbar) as ViewGroup?,
            null,
            false,
            null,
            15,
            R.color.account_bg_color,
            onLeft,
            R.drawable.ic_more,
            R.drawable.icon_grid,
            onRight,
            null,
            R.color.white,
            0,
            null,
            null
        )
    }

    companion object {
        fun create(): HomeApolloQ10Fragment {
            return HomeApolloQ10Fragment()
        }
    }

    override fun onDestroyView() {
        // Unregistering stops device callbacks from reaching this fragment once its view is gone,
        // where requireView would fail; onViewCreated registers it again for a recreated view.
        Q10Manager.getInstance().unRegisterConnectionListener(this)
        super.onDestroyView()
    }

    private var upgradeInfo: UpgradeInfo? = null

    override fun onConnectionStateChanged(state: Int, error: Int) {
    }

    override fun onDestroy() {
        // Cancels delayed requests that have not fired yet, so none is sent after the fragment is
        // destroyed.
        for (task in pendingCallbacks) {
            mainHandler.removeCallbacks(task)
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * The selected option gets its active icon and blue text, and the other two are dimmed. Codes
     * outside 0–2 leave every view as it was.
     */
    private fun updateAncModeView(ancModeParam: Int) {
        when (ancModeParam) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.iv_anc_on).setImageResource(R.drawable.ic_anc_on)
                requireView().findViewById<ImageView>(R.id.iv_anc_off).setImageResource(R.drawable.ic_anc_off_disable)
                requireView().findViewById<ImageView>(R.id.iv_ambient).setImageResource(R.drawable.ic_ambient_off)
                requireView().findViewById<TextView>(R.id.tv_anc_on).setTextColor(resources.getColor(R.color.blue_341f87))
                requireView().findViewById<TextView>(R.id.tv_anc_off).setTextColor(resources.getColor(R.color.text_apollo_color))
                requireView().findViewById<TextView>(R.id.tv_ambient).setTextColor(resources.getColor(R.color.text_apollo_color))
            }
            1 -> {
                requireView().findViewById<ImageView>(R.id.iv_anc_on).setImageResource(R.drawable.ic_anc_on_disable)
                requireView().findViewById<ImageView>(R.id.iv_anc_off).setImageResource(R.drawable.ic_anc_off_disable)
                requireView().findViewById<ImageView>(R.id.iv_ambient).setImageResource(R.drawable.ic_ambient)
                requireView().findViewById<TextView>(R.id.tv_anc_on).setTextColor(resources.getColor(R.color.text_apollo_color))
                requireView().findViewById<TextView>(R.id.tv_anc_off).setTextColor(resources.getColor(R.color.text_apollo_color))
                requireView().findViewById<TextView>(R.id.tv_ambient).setTextColor(resources.getColor(R.color.blue_341f87))
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.iv_anc_on).setImageResource(R.drawable.ic_anc_on_disable)
                requireView().findViewById<ImageView>(R.id.iv_anc_off).setImageResource(R.drawable.ic_anc_off)
                requireView().findViewById<ImageView>(R.id.iv_ambient).setImageResource(R.drawable.ic_ambient_off)
                requireView().findViewById<TextView>(R.id.tv_anc_on).setTextColor(resources.getColor(R.color.text_apollo_color))
                requireView().findViewById<TextView>(R.id.tv_anc_off).setTextColor(resources.getColor(R.color.blue_341f87))
                requireView().findViewById<TextView>(R.id.tv_ambient).setTextColor(resources.getColor(R.color.text_apollo_color))
            }
            else -> {
            }
        }
    }

    /**
     * isVisible is true only when the fragment is added, not hidden and attached. Any exception
     * from resending the requests is swallowed.
     */
    override fun onHiddenChanged(hidden: Boolean) {

        super.onHiddenChanged(hidden)
        try {
            if (isVisible && bleInitPending) {
                initBleData()
            }
        } catch (ignore: java.lang.Exception) {

        }
    }

    /**
     * The icons are not updated here. The stored ancMode is applied only when
     * KEY_RESULT_SET_ANC_MODE comes back with 0.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.ll_anc_on -> {
                ancMode = 0
                Q10Manager.getInstance().setAncMode(0)
            }
            R.id.ll_ambient -> {
                ancMode = 1
                Q10Manager.getInstance().setAncMode(1)
            }
            R.id.ll_anc_off -> {
                ancMode = 2
                Q10Manager.getInstance().setAncMode(2)
            }
        }
    }

    /**
     * Requests go out twice: ANC mode at 0 and 2000 ms, battery at 1000 and 3000 ms, device info
     * at 2000 and 4000 ms.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initToolbar()
        Q10Manager.getInstance().registerConnectionListener(this)
        refreshBleData()
        mainHandler.postDelayed(Runnable { refreshBleData() }.also { pendingCallbacks.add(it) }, 2000)
    }

    /**
     * A level of 25 or below switches the bar to red. For example, a raw reading of 1 gives 20
     * (red), and a raw reading of 2 gives 30 (green).
     */
    private fun updateBatteryBar(battery: Int, batteryBar: ProgressBar) {
        batteryBar.progress = battery

        if (battery <= 25) {
            batteryBar.progressDrawable = resources.getDrawable(R.drawable.progress_battery_red, null)
        } else {
            batteryBar.progressDrawable = resources.getDrawable(R.drawable.progress_battery_green, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDataReceived(key: String?, value: String?) {

        // A null or empty key is ignored, so each branch below can assume a real key.
        if (TextUtils.isEmpty(key)) return
        when (key) {
            "KEY_DEVICE_TYPE" -> {

            }
            "KEY_DEVICE_MAC" -> {

            }
            "KEY_DEVICE_BATTERY" -> {
                // The catch covers a null or non-numeric value and a missing view from
                // requireView.
                try {
                    Logger.log(tag, "Q10当前电量 = $value")
                    // The device reports the battery level in steps of ten percent
                    val realBattery = (value!!.toInt() + 1) * 10
                    val batteryBar = requireView().findViewById<ProgressBar>(R.id.progress_battery)
                    updateBatteryBar(realBattery, batteryBar)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            "KEY_DEVICE_BRAND_NAME" -> {

            }
            "KEY_DEVICE_NAME" -> {

            }

            "KEY_DEVICE_BUILD_INFO" -> {
                // A null version returns without touching deviceVersion or upgradePending, so a
                // pending dialog still waits for the next answer.
                if (value == null) return
                deviceVersion = value
                if (upgradePending) {
                    upgradePending = false
                    showUpgrade(value)
                }
            }
            "KEY_DEVICE_BUILD_TIME" -> {

            }
            "KEY_DEVICE_HW_VERSION" -> {

            }
            "KEY_DEVICE_BT_NAME" -> {

            }
            "KEY_DEVICE_AUTO_POWER_TIME" -> {

            }
            "KEY_DEVICE_RSSI" -> {

            }
            "KEY_DEVICE_ANC_MODE" -> {
                // A null or non-numeric value throws here, because this branch has no try/catch.
                updateAncModeView(value!!.toInt())
            }
            "KEY_RESULT_SET_ANC_MODE" -> {
                // Any nonzero result leaves the icons showing the previous mode, even though
                // ancMode already holds the new choice.
                if (value!!.toInt() == 0) {
                    updateAncModeView(ancMode)
                }
            }
        }
    }

    /**
     * Called from the toolbar tap or from onDataReceived. The dialog is posted to the UI thread
     * because the data callback may run on another thread.
     */
    private fun showUpgrade(version: String) {
        // Only the version is filled in before the object is handed to the dialog.
        upgradeInfo = UpgradeInfo()
        upgradeInfo!!.version = version

        requireActivity().runOnUiThread {
            UpgradeDialog(requireActivity(), version, object : UpgradeDialog.ActionListener {
                override fun onAction(action: Int) {
                    // Action 2 stops the device connection. Action 3 opens HelpActivity with the
                    // apolloQ10UserManual address under the "url" extra. Other actions do nothing.
                    if (action == 2) {
                        Q10Manager.getInstance().stopConnection()

                    } else if (action == 3) {
                        val intent = Intent(requireActivity(), HelpActivity::class.java)
                        intent.putExtra("url", apolloQ10UserManual)
                        startActivity(intent)
                    }
                }
            }, upgradeInfo).show()
        }
    }
}
