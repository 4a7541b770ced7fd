/*
 * Shows the disabled-Bluetooth screen for the studio speaker and starts a new smart connection
 * attempt on every resume. initToolbar drops the current BLE connection and registers with
 * EventBus; onDestroy cancels scanning and unregisters. A ConnectEvent with code 1 starts the
 * battery read, and the battery StudioEvent opens the speaker screen. Code 2 reports the failure
 * with an OTARequest and moves to the failed screen.
 */
package com.renletra.tronsmart.ui.activity.scan.studio

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup

import com.renletra.common.base.activity.BaseActivity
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

/**
 * 描述：蓝牙未启用界面
 */
class ScanBleUnEnableStudioActivity : BaseActivity(R.layout.activity_scan_enable_ble, R.id.btn_settings) {


    override fun initToolbar() {
        val backListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                finish();
            }

        }
        val toolbar = findViewById<ViewGroup>(R.id.toolbar)
        ToolbarHelper.setupToolbar(this, toolbar, null, false, null, 15, R.color.account_bg_color, backListener, 0, R.drawable.icon_grid_white, null,
                null, R.color.white, 0, null, null)

        // The existing connection is dropped before registering, so the events that follow belong
        // to the new attempt.
        BleController.getInstance().disConnect(BleController.getInstance().connectBle)
        EventBus.getDefault().register(this)
    }

    /**
     * Opening the speaker screen waits for the speaker's battery answer (StudioEvent "02"). On failure
     * the screen stays as it is.
     */
    private fun loadBattery() {
        initStudio()
        getStudioDevice()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun studioData(event: StudioEvent) {
        // Other StudioEvent commands are ignored.
        if (event.command == STUDIO_NOTIFY_BATTERY) {
            openSpeakerScreen()
        }
    }

    private fun startSmartConnection() {
        BleSmartController.getInstance().connectSmart()
    }

    private fun openSpeakerScreen() {
        startActivity(Intent(this, SpeakerStudioActivity::class.java))
        finish();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ConnectEvent) {
        // Connect codes other than 1 and 2 are ignored, and the screen stays.
        when (event.connectSuccess) {
            1 -> {
                loadBattery()
            }
            2 -> {
                // The failure is passed to sendRequest before moving on, and finish() keeps back
                // from returning here.
                sendRequest(OTARequest("Tronsmart Studio", "连接失败", 0))
                val intent = Intent(this, ScanBleFailedStudioActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_settings -> {
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BleController.getInstance().cancelScan()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        // Nothing is cancelled on pause, so a connection attempt started on resume can still
        // deliver its events.
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
        // Each resume, including a return from Bluetooth settings, starts another connection
        // attempt.
        startSmartConnection();
    }
}
