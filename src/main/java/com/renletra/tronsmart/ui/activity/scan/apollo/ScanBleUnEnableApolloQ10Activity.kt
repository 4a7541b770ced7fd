/*
 * The retry loop is a self-posting Runnable: onResume runs it at once, each run posts the next,
 * and onPause, onDestroy or the connected state removes it. The listener registered in initToolbar
 * is the only way this screen learns of a connection.
 */
package com.renletra.tronsmart.ui.activity.scan.apollo

import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.widget.ToolbarHelper

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.APOLLO_Q10_CONNECTED
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.callback.ConnectionListener
import com.renletra.tronsmart.ble.devicemanager.Q10Manager
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.ui.activity.earphone.EarphoneApolloQ10Activity

/**
 * 描述：蓝牙未启用界面 (Apollo Q10). The button opens the Bluetooth settings; while the screen is in
 * front it asks Q10Manager to connect every 15 s and opens the earphone screen on state 202.
 */
class ScanBleUnEnableApolloQ10Activity : BaseActivity(R.layout.activity_scan_enable_ble, R.id.btn_settings), ConnectionListener {

    private val handler = Handler()
    /**
     * One Runnable instance, so removeCallbacks in onPause, onDestroy and the connected branch can
     * cancel it.
     */
    private val reconnectRunnable = Runnable { retryConnection() }

    override fun initToolbar() {
        val toolbar = findViewById<ViewGroup>(R.id.toolbar)
        ToolbarHelper.setupToolbar(this, toolbar, null, false, null, 15, R.color.account_bg_color,
                View.OnClickListener { finish() }, 0, R.drawable.icon_grid_white, null,
                null, R.color.white, 0, null, null)
        // Paired with unRegisterConnectionListener in onDestroy.
        Q10Manager.instance.registerConnectionListener(this)
    }

    private fun retryConnection() {
        // Bluetooth may still be off when coming back from the settings.
        if (BleController.instance.isBlueEnable) {
            Q10Manager.instance.startConnecting()
        }
        // Posted again whether Bluetooth is on or not, so polling goes on until onPause or a
        // connection stops it.
        handler.postDelayed(reconnectRunnable, 15000)
    }

    override fun onConnectionStateChanged(type: Int, state: Int) {
        // type is not checked, and every other state is ignored.
        if (state == APOLLO_Q10_CONNECTED) {
            // The timer is cancelled before the OTA request for "ApolloQ10A" and the switch to the
            // earphone screen, so no attempt follows.
            handler.removeCallbacks(reconnectRunnable)
            sendOtaRequest(OTARequest("ApolloQ10A", null, 1))
            startActivity(Intent(this, EarphoneApolloQ10Activity::class.java))
            finish()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.btn_settings) {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(reconnectRunnable)
    }

    override fun onResume() {
        super.onResume()
        // Calls retryConnection directly, so the first attempt comes at once rather than 15 s
        // after resuming.
        retryConnection()
    }

    override fun onDestroy() {
        super.onDestroy()
        Q10Manager.instance.unRegisterConnectionListener(this)
        handler.removeCallbacks(reconnectRunnable)
    }
}
