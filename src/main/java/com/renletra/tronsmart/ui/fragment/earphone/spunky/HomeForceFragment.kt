/*
 * Drives a device home page made of a toolbar, a battery bar, and dialogs for a lost connection
 * and for device info. While its view exists, it listens on EventBus for connection events and
 * device-data events. Device replies arrive as strings in ForceEvent and are parsed according to
 * the command markers they contain. Parsing fills the battery bar, stores an equalizer value in
 * preferences and records the firmware version shown later in the info dialog. The battery level
 * is requested again on each later visit, on any click and whenever an empty event arrives.
 */
package com.renletra.tronsmart.ui.fragment.earphone.spunky

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.PreferenceUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.widget.dialog.DeviceInfoDialog
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.*
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.commons.ForceEvent
import com.renletra.tronsmart.ble.fastble.callback.BleWriteCallback
import com.renletra.tronsmart.ble.fastble.exception.BleException
import com.renletra.tronsmart.ble.force2GetVersion
import com.renletra.tronsmart.ble.force2ReadBattery
import com.renletra.tronsmart.http.force2UserManual
import com.renletra.tronsmart.ui.activity.HomeActivity
import com.renletra.tronsmart.ui.activity.help.HelpActivity
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleFailedForceActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A simple [Fragment] subclass.
 * Use the [HomeForceFragment.create] factory method to
 * create an instance of this fragment.
 */
class HomeForceFragment : BaseFragment(
    R.layout.fragment_home_force,
    R.id.ll_right, R.id.iv_content_right
) {

    /**
     * Set in onResume and cleared in onPause; showConnectError checks it so no dialog is built
     * while the page is in the background.
     */
    private var resumed = false
    /**
     * Lets setUserVisibleHint skip the battery request on the first visible call.
     */
    private var firstVisible = true
    /**
     * Pairs with the register call in onActivityCreated, which runs again for a recreated view, so
     * events stop once the fragment's view is destroyed.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    companion object {
        fun create() = HomeForceFragment()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()
        EventBus.getDefault().register(this)

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun connectDevice(event: ConnectEvent) {
        // Only state 2 shows the error; other values are ignored here.
        event.connectSuccess.also { state ->
            if (state == 2) {
                showConnectError()
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {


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
     * Confirming opens ScanBleFailedForceActivity and finishes the current activity; an error
     * arriving while not resumed is dropped, not queued.
     */
    private fun showConnectError() {
        if (resumed) {
            DialogUtils.build(
                activity, content = activity.getString(R.string.ble_disconnect_failure),
                onConfirm = {
                    startActivity(
                        Intent(
                            activity,
                            ScanBleFailedForceActivity::class.java
                        )
                    )
                    activity.finish()
                }, cancelable = true, confirmText = activity.getString(R.string.ok)
            ).show()
        }
    }

    private fun refreshBattery() {
        requestBattery()
    }

    /**
     * level is a percentage for the bar: 50 or below uses the red drawable and anything higher the
     * green one. The tv_r text is hidden once a level arrives.
     */
    private fun updateBatteryBar(level: Int) {
        requireView().findViewById<RelativeLayout>(R.id.ll_right).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progress_right).progress = level
        requireView().findViewById<TextView>(R.id.tv_r).visibility = View.GONE
        if (level <= 50) requireView().findViewById<ProgressBar>(R.id.progress_right).progressDrawable =
            resources.getDrawable(R.drawable.progress_battery_red, null)
        else requireView().findViewById<ProgressBar>(R.id.progress_right).progressDrawable =
            resources.getDrawable(R.drawable.progress_battery_green, null)
    }

    private fun setupToolbar() {
       ToolbarHelper.setup(
           null,
           findView(R.id.toolbar) as ViewGroup,
           null,
           false,
           null,
           15,
           R.color.account_bg_color,
           View.OnClickListener {
               activity.finish()
           },
           R.drawable.ic_more,
           R.drawable.icon_grid,
           View.OnClickListener { showUpdateDialog() },
           null,
           R.color.white,
           0,
           null,
           null
       )
    }


    /**
     * Requests the battery level on every visible call after the first; the first call only clears
     * firstVisible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        try {
            if (userVisibleHint) {
                if (!firstVisible) {
                    refreshBattery()
                }
                firstVisible = false
            }
        } catch (r: Exception) {

        }

    }

    /**
     * Every click, whichever view it came from, ends by requesting the battery level again.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_content_right -> {
            }
        }
        refreshBattery()
    }

    /**
     * Stays empty until a version reply splits into at least three parts; showUpdateDialog
     * substitutes 1.0.0 while it is empty.
     */
    private var firmwareVersion: String = ""
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun forceData(event: ForceEvent) {
        // An empty payload asks for the battery level at once and for the version 1000 ms later
        // through a Handler on the main thread; no other parsing happens for it.
        if (event.data.isNullOrEmpty()) {
            requestBattery()
            Handler().postDelayed({
                force2GetVersion()
            }, 1000)
            return
        }
        if (event.data.contains(FORCE2_GET_BATTERY_LEVEL)) {
            // The last character is read as a digit and mapped to (digit + 1) * 10, so 0 gives 10,
            // 4 gives 50 (red) and 9 gives 100. A last character that is not a digit makes toInt
            // throw.
            val power = event.data.substring(event.data.length - 1).toInt()
            updateBatteryBar((power + 1) * 10)
        }

        if (event.data.contains(FORCE2_READ_EQ)) {
            // Saves the last digit with a leading zero, so a trailing 3 is stored as 03.
            PreferenceUtils.put(
                App.getContext(),
                "shared_ble_file",
                "key_force2_eq",
                "0${event.data.substring(event.data.length - 1).toInt()}"
            )
        }
        if (event.data.contains(FORCE2_GET_VERSION) && event.data.length > 9) {
            // Splits the last nine characters on 2E3: for example, 12E342E35 yields 1, 4 and 5,
            // which gives 1.4.5. Fewer than three parts leave firmwareVersion unchanged.
            val version: List<String> =
                event.data.substring(event.data.length - 9).split("2E3")
            if (version.size > 2) {
                firmwareVersion = version[0] + "." + version[1] + "." + version[2]
            }
        }

        // Each marker check is independent, so a payload containing several markers runs every
        // matching branch.
        if (event.data.contains(FORCE2_DISCONNECT_BT)) {
            showConnectError()
        }

    }

    /**
     * 请求电量
     */
    private fun requestBattery() {
        force2ReadBattery(object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                Logger.d("qdd", "onWriteSuccess data = ${justWrite.toString()}")
            }

            override fun onWriteFailure(exception: BleException?) {
                Logger.d("qdd", "onWriteFailure ")
            }
        })
    }

    /**
     * Option 1 shows a toast, 2 opens HomeActivity and finishes this one, and 3 opens HelpActivity
     * with force2UserManual under the url extra.
     */
    private fun showUpdateDialog() {
        if (firmwareVersion.isEmpty()) {
            firmwareVersion = "1.0.0"
        }
        DeviceInfoDialog(activity,
            firmwareVersion, object : DeviceInfoDialog.UpdateDialogListener {
                override fun onOptionSelected(option: Int) {
                    when (option) {
                        1 -> {
                            ToastUtils.show(activity, R.string.last_version)
                        }
                        2 -> {
                            startActivity(Intent(activity, HomeActivity::class.java))
                            activity.finish()
                        }
                        3 -> {
                            val intent = Intent(activity, HelpActivity::class.java)
                            intent.putExtra("url", force2UserManual)
                            startActivity(intent)
                        }
                    }
                }
            }, null, R.drawable.ic_force2_logo, R.string.force
        ).show()

    }
}
