package com.renletra.tronsmart.ui.activity.scan.studio

import android.content.Intent
import android.os.Handler
import android.view.ViewGroup
import android.widget.TextView
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.ViewIds
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.controller.BleSmartController
import com.renletra.tronsmart.ble.getBattery
import com.renletra.tronsmart.ble.gaia.GaiaBleController
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.ui.activity.earphone.SpeakerStudioActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScanStudioActivity : BaseActivity(R.layout.activity_scan_ble) {

    /**
     * Counts failed battery reads; nothing in this class resets it.
     */
    private var connectRetries = 0

    override fun initUi() {
        BleSmartController.getInstance().initBluDevice()
        ToolbarHelper.setToolbar(this, findViewById<ViewGroup>(R.id.toolbar), finish = {
            finish()
        }, iconBack = R.drawable.icon_grid_white, iconColor = R.color.white, bgColor = R.color.account_bg_color)

        // Runs before EventBus registration; if this finishes the activity, registration still
        // happens and onDestroy unregisters.
        connectIfBleReady()

        //注册eventBus
        EventBus.getDefault().register(this)
    }

    fun connectIfBleReady() {
        if (!BleController.getInstance().isSupportBle()) {
            ToastUtils.showToast(this, R.string.supper)
        } else if (!BleController.getInstance().isBlueEnable()) {//系统蓝牙被关闭,打开蓝牙 提示页
            // With Bluetooth off, the prompt screen takes over and this screen closes.
            startActivity(Intent(this, ScanBleUnEnableStudioActivity::class.java))
            finish()
        } else {//系统蓝牙被打开, 直接连接

            BleSmartController.getInstance().connectSmart()
        }
    }

    fun readBattery() {
        getBattery(
            onSuccess = {
                openSpeakerStudio()
            },
            onError = {
                connectRetries++
                // 多次读取失败后断开并重新连接
                if (connectRetries > 3) {
                    GaiaBleController.getInstance().disconnect()
                    Handler().postDelayed({
                        connectIfBleReady()
                    }, 3000)
                } else {
                    startActivity(Intent(this, ScanBleFailedStudioActivity::class.java))
                }
            })
    }

    fun openSpeakerStudio() {
        // Reports status 1 with no message before leaving; the failure path reports status 0.
        postRequest(OTARequest("Demo Speaker", null, 1))
        startActivity(Intent(this, SpeakerStudioActivity::class.java))
        finish()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ConnectEvent) {
        // Only 1 (connected) and 2 (connection failed) are handled; any other connectSuccess value
        // is ignored.
        when (event.connectSuccess) {
            1 -> {
                // The battery is read 3000 ms after the connected event, not at once; this Handler
                // posts to the main looper because the subscriber runs on MAIN.
                Handler().postDelayed({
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
        // The scan is cancelled only while Bluetooth is on.
        if (BleController.getInstance().isBlueEnable()) {
            BleController.getInstance().cancelScan()
        }
        //解除注册
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        findViewById<TextView>(ViewIds.tv_title).setText(R.string.tron_studio)
    }
}
