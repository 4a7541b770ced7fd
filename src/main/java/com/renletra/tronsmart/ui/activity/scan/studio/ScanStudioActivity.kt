/*
 * Runs one attempt to reach a demo speaker over Bluetooth LE and sends the user to the next screen
 * based on the outcome. Setup starts the device layer, registers for EventBus, then connects if
 * Bluetooth is present and on. A ConnectEvent of 1 schedules a battery read after three seconds.
 * The battery reply opens the speaker screen, while a ConnectEvent of 2 opens the failure screen;
 * both paths post a report and finish first. The shared handler holds the pending read, so
 * onDestroy can cancel it.
 */
package com.renletra.tronsmart.ui.activity.scan.studio

import android.content.Intent
import android.os.Handler
import android.view.ViewGroup
import android.widget.TextView
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.STUDIO_NOTIFY_BATTERY
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.commons.StudioEvent
import com.renletra.tronsmart.ble.controller.BleSmartController
import com.renletra.tronsmart.ble.getStudioDevice
import com.renletra.tronsmart.ble.initStudio
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.ui.activity.earphone.SpeakerStudioActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScanStudioActivity : BaseActivity(R.layout.activity_scan_ble) {
    /**
     * Created while the activity is built on the main thread, so posted reads run on that thread's
     * looper.
     */
    private val handler = Handler()

    override fun initUi() {
        BleSmartController.getInstance().initBluDevice()
        ToolbarHelper.setToolbar(this, findViewById<ViewGroup>(R.id.toolbar), finish = {
            finish()
        }, iconBack = R.drawable.icon_grid_white, iconColor = R.color.white, bgColor = R.color.account_bg_color)

        //注册eventBus
        // Registered before connecting: a link that comes up at once posts ConnectEvent(1) before
        // this method returns. If connecting finishes the activity, onDestroy unregisters.
        EventBus.getDefault().register(this)

        connectIfBleReady()
    }

    fun connectIfBleReady() {
        // Without BLE support only a toast is shown. The activity stays open, no connection
        // starts, and no event is expected.
        if (!BleController.getInstance().isSupportBle()) {
            ToastUtils.showToast(this, R.string.supper)
        } else if (!BleController.getInstance().isBlueEnable()) {//系统蓝牙被关闭,打开蓝牙 提示页
            // Finishing after the start keeps Back from returning to this scan screen.
            startActivity(Intent(this, ScanBleUnEnableStudioActivity::class.java))
            finish()
        } else {//系统蓝牙被打开, 直接连接

            BleSmartController.getInstance().connectSmart()
        }
    }

    /**
     * The speaker's answer comes on its read loop as StudioEvent "02"; a lost link ends as ConnectEvent(2).
     */
    fun readBattery() {
        initStudio()
        getStudioDevice()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun studioData(event: StudioEvent) {
        // Other studio commands are ignored. Only the battery notify counts as proof that the
        // speaker answers.
        if (event.command == STUDIO_NOTIFY_BATTERY) {
            openSpeakerStudio()
        }
    }

    fun openSpeakerStudio() {
        // The success report carries 1 and a null message, while the failure path sends 0 with a
        // text.
        postRequest(OTARequest("Demo Speaker", null, 1))
        startActivity(Intent(this, SpeakerStudioActivity::class.java))
        finish()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ConnectEvent) {
        when (event.connectSuccess) {
            1 -> {
                // Waits 3000 ms after the link comes up before reading. Status values other than 1
                // and 2 do nothing.
                handler.postDelayed({
                    readBattery()
                }, 3000)
            }
            2 -> {
                postRequest(OTARequest("Demo Speaker", "连接失败", 0))
                startActivity(Intent(this, ScanBleFailedStudioActivity::class.java))
                finish()
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // A pending battery read does not run after the screen is gone.
        handler.removeCallbacksAndMessages(null)
        // The scan is cancelled only while Bluetooth is still on.
        if (BleController.getInstance().isBlueEnable()) {
            BleController.getInstance().cancelScan()
        }
        //解除注册
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // The title is set again on every resume, after the toolbar helper has run.
        findViewById<TextView>(R.id.tv_title).setText(R.string.tron_studio)
    }
}
