/*
 * Shown after an Apollo Q10 connection failure, this screen asks Q10Manager to connect again every
 * 15 s while it is in the foreground. It opens EarphoneApolloQ10Activity once the connection
 * listener reports the connected state. The listener is registered in initView and removed in
 * onDestroy; onResume starts the retry loop and onPause stops it. The same layout prompts for
 * location or Bluetooth settings depending on whether location is enabled.
 */
package com.renletra.tronsmart.ui.activity.scan.apollo

import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.utils.LocationUtils
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.ble.callback.ConnectionListener
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.APOLLO_Q10_CONNECTED
import com.renletra.tronsmart.ble.devicemanager.Q10Manager
import com.renletra.tronsmart.ble.upgrade.ApolloGaiaManager
import com.renletra.tronsmart.ui.activity.earphone.EarphoneApolloQ10Activity

class ScanBleFailedApolloQ10Activity : BaseActivity(
        R.layout.activity_scan_failed_ble,
        intArrayOf(R.id.btn_settings)
), ConnectionListener {


    private val gaiaManager = ApolloGaiaManager()
    private var isLocationEnabled = false


    private val handler = Handler()
    /**
     * One shared Runnable instance, so onPause and onDestroy can remove the pending attempt that
     * retryConnection scheduled.
     */
    private val reconnectRunnable = Runnable { retryConnection() }


    override fun initView() {
        // Paired with unRegisterConnectionListener in onDestroy, so onDisconnected is only called
        // on this activity between creation and destruction.
        Q10Manager.getInstance().registerConnectionListener(this)
        val backListener = View.OnClickListener {
            finish()
        }
        ToolbarHelper.setup(this, findViewById<ViewGroup>(R.id.toolbar),
                backListener = backListener,
                rightImgResId = R.drawable.icon_grid_white,
                titleTextColorResId = R.color.white,
                toolbarBgResId = R.color.account_bg_color)
        // Location state is read once here and refreshed only when returning from location
        // settings with request code 1000.
        isLocationEnabled = LocationUtils.isLocationEnabled(this)
        updateContent()
        (findCachedView(R.id.tv_title) as TextView).text = getString(R.string.apollo_q10)
    }


    /**
     * Each call starts one connection attempt and schedules the next one 15 s later. Attempts
     * repeat until onPause or onDestroy removes the callback.
     */
    private fun retryConnection() {
        startConnecting()
        handler.postDelayed(reconnectRunnable, 15000)
    }


    private fun startConnecting() {
        Q10Manager.getInstance().startConnecting()
    }

    /**
     * Location off shows the image with a prompt to turn location on and a location-settings
     * label; location on shows the failure icon and points to Bluetooth settings.
     */
    private fun updateContent() {
        if (!isLocationEnabled) {
            (findCachedView(R.id.iv_content) as ImageView).visibility = View.VISIBLE
            (findCachedView(R.id.tv_content) as TextView).setText(R.string.turn_location)
            (findCachedView(R.id.btn_settings) as TextView).setText(R.string.location_settings)
        } else {
            (findCachedView(R.id.iv_content) as ImageView).setImageResource(R.drawable.iccon_ble_failure)
            (findCachedView(R.id.tv_content) as TextView).setText(R.string.tip_settings)
            (findCachedView(R.id.btn_settings) as TextView).setText(R.string.settings)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the request code in openLocationSettings, so only that return re-reads location
        // state and redraws the prompt.
        if (requestCode == 1000) {
            isLocationEnabled = LocationUtils.isLocationEnabled(this)
            updateContent()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.btn_settings) {
            // Opens Bluetooth settings when location is on; otherwise it opens location settings
            // and expects a result.
            if (isLocationEnabled) {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                startActivity(intent)
            } else {
                openLocationSettings()
            }
        }
    }

    private fun openLocationSettings() {
        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1000)
    }

    private fun openEarphone() {

        // Finishing removes this screen from the back stack, so leaving the earphone screen does
        // not return here.
        val intent = Intent(this, EarphoneApolloQ10Activity::class.java)
        startActivity(intent)
        finish()
    }


    override fun onDestroy() {
        super.onDestroy()
        Q10Manager.getInstance().unRegisterConnectionListener(this)
        handler.removeCallbacks(reconnectRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Only the pending retry is removed; an attempt Q10Manager has already started is not
        // cancelled here.
        handler.removeCallbacks(reconnectRunnable)
    }

    override fun onResume() {
        super.onResume()
        // The first attempt runs at once instead of after 15 s; since onPause removed the
        // callback, resuming does not start a second loop alongside the first.
        retryConnection()
    }


    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Each id is looked up once and reused; a null result fails the null check, so a missing id is
     * looked up again on every call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onDisconnected(reason: Int, stateType: Int) {
        // Only a stateType equal to APOLLO_Q10_CONNECTED opens the earphone screen; reason and
        // every other state are ignored, and the retry loop keeps running.
        if (stateType == APOLLO_Q10_CONNECTED) {
            openEarphone()
        }
    }

    override fun onDataReceived(cmdType: String?, cmd: String?) {

    }


}
