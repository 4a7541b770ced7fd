/*
 * Shows the studio speaker's Bluetooth failure screen, or a prompt to turn on location when
 * location is off. Each resume checks BLE support and state. With Bluetooth off it moves to the
 * disabled-Bluetooth screen; otherwise it asks BleSmartController to connect. A ConnectEvent with
 * code 1 starts the studio battery read, and the battery StudioEvent opens the speaker screen. The
 * button opens location settings until location is on, and returning from that screen refreshes
 * the views.
 */
package com.renletra.tronsmart.ui.activity.scan.studio

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.utils.LocationUtils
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
import com.renletra.tronsmart.ui.activity.earphone.SpeakerStudioActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScanBleFailedStudioActivity : BaseActivity(R.layout.activity_scan_failed_ble, R.id.btn_settings) {

    /**
     * Read in initToolbar and again on return from location settings. It sets both the screen
     * texts and what the button opens.
     */
    private var locationEnabled = false

    override fun initToolbar() {
        val backListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                finish();
            }

        }
        val toolbar = findViewById<ViewGroup>(R.id.toolbar)
        ToolbarHelper.setupToolbar(this, toolbar, null, false, null, 15, R.color.account_bg_color, backListener, 0, R.drawable.icon_grid_white, null,
                null, R.color.white, 0, null, null)
        // Registered here and unregistered in onDestroy. Without it, neither subscriber below
        // receives events.
        EventBus.getDefault().register(this)

        locationEnabled = LocationUtils.isLocationEnabled(this)
        updateLocationViews()
    }

    /**
     * initStudio runs before getStudioDevice, the same order as the other studio screen uses.
     */
    private fun loadBattery() {
        initStudio()
        getStudioDevice()
    }

    private fun checkBleState() {
        // Without BLE support, a toast is shown and the screen stays, with no connection attempt.
        if (!BleController.getInstance().isSupportBle()) {
            ToastUtils.show(this, R.string.supper)
            return
        }

        if (!BleController.getInstance().isBlueEnable()) {
            val intent = Intent(this, ScanBleUnEnableStudioActivity::class.java)
            startActivity(intent)
            // finish() removes this screen, so back does not return to it.
            finish()
        } else {
            BleSmartController.getInstance().connectSmart()
        }

    }


    private fun updateLocationViews() {
        // With location off, the same views are reused for the location prompt, and the button
        // text matches what onClick opens.
        if (!locationEnabled) {
            findViewById<ImageView>(R.id.iv_content).visibility = View.VISIBLE;
            val errorTextView = findViewById<TextView>(R.id.tv_content);
            errorTextView.setText(R.string.turn_location);
            findViewById<TextView>(R.id.btn_settings).setText(R.string.location_settings);
        } else {
            findViewById<ImageView>(R.id.iv_content).setImageResource(R.drawable.iccon_ble_failure);
            val errorTextView = findViewById<TextView>(R.id.tv_content);
            errorTextView.setText(R.string.tip_settings);
            findViewById<TextView>(R.id.btn_settings).setText(R.string.settings);
        }
    }

    private fun openLocationSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 1000 is the one onActivityResult checks.
        startActivityForResult(intent, 1000)
    }

    private fun openSpeakerScreen() {
        startActivity(Intent(this, SpeakerStudioActivity::class.java))
        finish();
    }

    /**
     * A successful connect triggers a battery read. Leaving this screen depends on the StudioEvent
     * handler below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ConnectEvent) {
        if (event.connectSuccess == 1) {
            loadBattery()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the location settings result is handled. The flag is read again because the user
        // may have changed the setting there.
        if (requestCode == 1000) {
            locationEnabled = LocationUtils.isLocationEnabled(this);
            updateLocationViews();
        }

    }


    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_settings -> {
                // The button sends the user to Bluetooth settings only once location is on;
                // otherwise it opens location settings first.
                if (locationEnabled) {
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                } else {
                    openLocationSettings();
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BleController.getInstance().cancelScan()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()
        // Any scan stops while the screen is paused, and onResume begins a new connection attempt.
        BleController.getInstance().cancelScan();
    }


    override fun onResume() {
        super.onResume()
        checkBleState();
        // The title is set again on every resume, after checkBleState may already have left the
        // screen.
        findViewById<TextView>(R.id.tv_title).setText(R.string.tron_studio)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: StudioEvent) {
        // Only the speaker's battery answer opens the speaker screen. Every other command is ignored.
        if (event.command == STUDIO_NOTIFY_BATTERY) {
            openSpeakerScreen()
        }
    }


}
