/*
 * Home page for the studio device. It shows a battery bar, reads the firmware version from the
 * device, and offers a toolbar dialog for firmware update, going home or opening the user manual.
 * Device replies arrive as StudioEvent and connection changes as ConnectEvent through EventBus,
 * which is registered in onActivityCreated and unregistered in onDestroyView. onViewCreated starts
 * an HTTP request for upgrade information and, 1.5 s later, a device-info read whose
 * STUDIO_GET_DEVICE reply sets firmwareVersion. Battery reads go out 500 ms after the page becomes
 * visible or any click, and each STUDIO_NOTIFY_BATTERY reply redraws the bar.
 */
package com.renletra.tronsmart.ui.fragment.earphone.studio

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.widget.dialog.DeviceInfoDialog
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.google.gson.Gson
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.STUDIO_GET_DEVICE
import com.renletra.tronsmart.ble.STUDIO_NOTIFY_BATTERY
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.commons.StudioEvent
import com.renletra.tronsmart.ble.getStudioDevice
import com.renletra.tronsmart.ble.getStudioDeviceInfo
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo
import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.getStudioUserManual
import com.renletra.tronsmart.http.mode.getStudioVersionInfo
import com.renletra.tronsmart.http.proxy.HttpCallBack
import com.renletra.tronsmart.ui.activity.HomeActivity
import com.renletra.tronsmart.ui.activity.help.HelpActivity
import com.renletra.tronsmart.ui.activity.scan.studio.ScanBleFailedStudioActivity
import com.renletra.tronsmart.ui.activity.update.UpdateOTASmartActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeStudioFragment : BaseFragment(R.layout.fragment_home_studio, R.id.ll_right, R.id.iv_content_right) {

    /**
     * Upgrade data from the server. It stays null until a request succeeds, and while it is null
     * the dialog's update choice does nothing.
     */
    private var upgradeInfo: UpgradeInfo? = null

    /**
     * Built on the first call to showUpdateDialog and reused after that.
     */
    private var updateDialog: DeviceInfoDialog? = null

    /**
     * the page resumed
     */
    private var resumed = false

    /**
     * Empty until the device-info reply arrives. showUpdateDialog writes "1.0.0" into it if it is
     * still empty at that point.
     */
    private var firmwareVersion = ""

    private val tag = "HomeStudioFragment"

    private fun showDisconnectError() {
        // Shown only between onResume and onPause. Confirming opens the scan-failure screen and
        // finishes this activity.
        if (resumed) {
            DialogUtils.build(
                    requireActivity(),
                    message = requireActivity().getString(R.string.ble_disconnect_failure),
                    onConfirm = { _ ->
                        startActivity(Intent(requireActivity(), ScanBleFailedStudioActivity::class.java))
                        requireActivity().finish()
                    },
                    cancelable = true,
                    confirmText = requireActivity().getString(R.string.ok)
            ).show()
        }
    }

    private fun showUpdateDialog() {
        if (firmwareVersion.isEmpty()) {
            firmwareVersion = "1.0.0"
        }
        // The dialog is built once, so it keeps the firmwareVersion value from this first call;
        // later calls only show it again. Choice 1 opens the OTA screen with upgradeInfo as JSON
        // plus the version, but only when upgradeInfo is set. Choice 2 opens HomeActivity and
        // finishes this activity. Choice 3 opens the help screen with the user manual address.
        if (updateDialog == null) {
            updateDialog = DeviceInfoDialog(requireActivity(),firmwareVersion, object : DeviceInfoDialog.UpdateDialogListener {
                override fun onSelect(which: Int) {
                    when (which) {
                        1 -> {
                            upgradeInfo?.run {
                                val intent = Intent(requireActivity(), UpdateOTASmartActivity::class.java);
                                intent.putExtra("info", Gson().toJson(this));
                                intent.putExtra("version", firmwareVersion);
                                startActivity(intent)
                            }
                        }
                        2 -> {
                            startActivity(Intent(requireActivity(), HomeActivity::class.java))
                            requireActivity().finish()
                        }
                        3 -> {
                            val intent = Intent(requireActivity(), HelpActivity::class.java)
                            intent.putExtra("url", getStudioUserManual())
                            startActivity(intent)
                        }
                    }
                }
            }, null, R.drawable.ic_home_studio, R.string.tron_studio)
        }
        updateDialog?.show()
    }

    private fun refreshBattery() {
        scheduleBatteryRead()
    }

    private fun initToolbar() {
        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.tron_studio)

        val clickLeft = View.OnClickListener {
            requireActivity().finish();
        }
        // The dialog is shown at once. If no upgrade info is held yet, it is fetched and the
        // dialog is shown again on success or failure; after a success, the update choice works on
        // its next tap.
        val rightOnClickListener = View.OnClickListener {
            showUpdateDialog()
            if (upgradeInfo == null) {
                getStudioVersionInfo(tag, object : HttpCallBack<BaseInfo<UpgradeInfo>>() {
                    public override fun onSuccess(result: BaseInfo<UpgradeInfo>) {
                        upgradeInfo = result.data
                        showUpdateDialog()
                    }

                    public override fun onFailure(code: Int, msg: String) {
                        Logger.log(fragmentTag, msg)
                        showUpdateDialog()
                    }
                })
            } else {
                showUpdateDialog()
            }
        }
        ToolbarHelper.setup(supportActionBar = null,
                toolbar = requireView().findViewById<ViewGroup>(R.id.toolbar),
                viewThemeBgColor = null,
                withNavigationIcon = false,
                titleText = null,
                titleSize = 15,
                titleColor = R.color.account_bg_color,
                navigationOnClickListener = clickLeft,
                navigationIcon = R.drawable.ic_more,
                actionIcon = R.drawable.icon_grid,
                actionOnClickListener = rightOnClickListener,
                titleRes = null,
                viewThemeRes =  R.color.white,
                actionTextColor = 0,
                actionText = null,
                menuListener = null)
    }

    /**
     * The device read is sent 500 ms later on the looper of the calling thread. The function
     * returns the Handler's boolean result.
     */
    private fun scheduleBatteryRead()=Handler().postDelayed({ getStudioDevice() }, 500)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun connectDevice(connectEvent: ConnectEvent) {
        // Only code 2 is handled here; every other connection result is ignored.
        if (connectEvent.connectSuccess == 2) {
            showDisconnectError()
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
     * Shows the right-hand battery area, sets the progress and hides tv_r. Values under 25 get the
     * red drawable. For example, level 0 maps to 11 and turns red, while level 1 maps to 25 and
     * stays green.
     */
    private fun updateBatteryBar(data:Int){
        requireView().findViewById<RelativeLayout>(R.id.ll_right).visibility=View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progress_right).apply {
            progress = data
        }
        requireView().findViewById<TextView>(R.id.tv_r).apply {
            visibility = View.GONE
        }
        if (data < 25) {
            requireView().findViewById<ProgressBar>(R.id.progress_right).apply {
                progressDrawable = this@HomeStudioFragment.resources.getDrawable(R.drawable.progress_battery_red, null)
            }
        } else {
            requireView().findViewById<ProgressBar>(R.id.progress_right).apply {
                progressDrawable = this@HomeStudioFragment.resources.getDrawable(R.drawable.progress_battery_green, null)
            }
        }
    }

    /**
     * The battery is re-read every time the page becomes visible, the first time too: the pager
     * shows the first page before the fragment is added.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            refreshBattery()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_content_right -> {
            }
            else -> {
            }
        }
        // Every click on a view routed to this handler triggers a battery re-read, whatever its
        // id.
        refreshBattery()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Fetching here lets the update choice work before the toolbar button is ever tapped. A
        // failure is ignored and leaves upgradeInfo null.
        getStudioVersionInfo(tag, object : HttpCallBack<BaseInfo<UpgradeInfo>>() {
            public override fun onSuccess(result: BaseInfo<UpgradeInfo>) {
                upgradeInfo = result.data
            }

            public override fun onFailure(code: Int, msg: String) {}
        })
        // The device-info read is delayed 1.5 s after view creation. Its reply is handled in
        // studioData under STUDIO_GET_DEVICE.
        Handler().postDelayed({ getStudioDeviceInfo() }, 1500)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun studioData(studioEvent: StudioEvent) {
        Logger.log(tag, "command " + studioEvent.command + " + data = "+studioEvent.data)
        when (studioEvent.command) {
            // device info: firmware version as three two-digit parts
            STUDIO_GET_DEVICE -> {
                val version = StringBuilder()
                // Characters 32 to 37 hold three two-digit decimal parts, and toInt drops leading
                // zeros, so "010203" gives "1.2.3". The data must be at least 38 characters long,
                // or substring throws.
                version.append(studioEvent.data.substring(32, 34).toInt())
                version.append('.')
                version.append(studioEvent.data.substring(34, 36).toInt())
                version.append('.')
                version.append(studioEvent.data.substring(36, 38).toInt())
                firmwareVersion = version.toString()
                Logger.log(tag, "version = $firmwareVersion")
            }
            // battery level 0..4
            STUDIO_NOTIFY_BATTERY -> {
                // The first two characters are parsed as decimal, so only "00" to "04" match the
                // literals 0 to 4. Any other level leaves the bar unchanged, and non-digit text
                // makes toInt throw.
                when (studioEvent.data.substring(0, 2).toInt()) {
                    0x00 -> {
                        updateBatteryBar(11)
                    }
                    0x01 -> {
                        updateBatteryBar(25)
                    }
                    0x02 -> {
                        updateBatteryBar(50)
                    }
                    0x03 -> {
                        updateBatteryBar(70)
                    }
                    0x04 -> {
                        updateBatteryBar(100)
                    }
                }
            }
        }
    }

    /**
     * The toolbar needs the created view. Registration here is paired with the unregister in
     * onDestroyView, as this runs again for a recreated view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initToolbar()
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this@HomeStudioFragment)
        super.onDestroyView()
    }

    companion object {

        fun newInstance(): HomeStudioFragment {
            return HomeStudioFragment()
        }
    }
}
