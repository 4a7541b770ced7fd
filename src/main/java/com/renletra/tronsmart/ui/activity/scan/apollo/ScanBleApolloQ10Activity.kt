/*
 * Connects to an Apollo Q10 earphone through Q10Manager and opens EarphoneApolloQ10Activity once
 * connected. If Q10Manager already reports a connection, startScan goes straight on. Otherwise it
 * registers this activity as a ConnectionListener, starts connecting and arms a timeout that
 * restarts the attempt. onConnectionStateChanged ends the wait when APOLLO_Q10_CONNECTED arrives,
 * and onDestroy unregisters the listener and clears the timeout.
 */
package com.renletra.tronsmart.ui.activity.scan.apollo

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.TextView

import com.renletra.common.base.activity.BaseActivity

import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.widget.ToolbarHelper

import com.renletra.tronsmart.ble.callback.ConnectionListener

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.APOLLO_Q10_CONNECTED
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.devicemanager.Q10Manager
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.ui.activity.earphone.EarphoneApolloQ10Activity

class ScanBleApolloQ10Activity : BaseActivity(R.layout.activity_scan_ble), ConnectionListener {

    /**
     * Delay in milliseconds before the first attempt times out, and again before each retry times
     * out.
     */
    val timeoutMs: Long = 12000
    private val handler = Handler()
    private val timeoutRunnable = Runnable { retryConnect() }
    /**
     * Counts retries after the first attempt; retryConnect gives up once this exceeds 3.
     */
    private var retryCount = 0
    override fun initViews() {
        ToolbarHelper.setupToolbar(
            this@ScanBleApolloQ10Activity, findViewById(R.id.toolbar),
            null, false, null, 15, R.color.account_bg_color,
            View.OnClickListener { finish() }, 0, R.drawable.icon_grid_white,
            null, null, R.color.white, 0, null, null
        )
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.apollo_q10)
        startScan()
    }

    fun startScan() {
        if (!BleController.instance.isSupportBle) {
            ToastUtils.showToast(this@ScanBleApolloQ10Activity, R.string.supper)
            return
        }
        if (!BleController.instance.isBlueEnable) {
            startActivity(
                Intent(
                    this@ScanBleApolloQ10Activity,
                    ScanBleUnEnableApolloQ10Activity::class.java
                )
            )
            finish()
        } else if (Q10Manager.instance.connectionState) {
            openEarphone()
        } else {
            Q10Manager.instance.registerConnectionListener(this)
            Q10Manager.instance.startConnecting()
            handler.postDelayed(timeoutRunnable, timeoutMs)
        }
    }

    private fun retryConnect() {
        // Counting from 0, four timeouts each retry and the fifth, about 60 s after startScan,
        // sends an OTARequest with status 0 and opens the failed screen.
        if (retryCount > 3) {
            sendOtaRequest(OTARequest("ApolloQ10A", "搜索蓝牙失败", 0))
            startActivity(
                Intent(
                    this@ScanBleApolloQ10Activity,
                    ScanBleFailedApolloQ10Activity::class.java
                )
            )
            finish()
            return
        }
        ++retryCount
        Q10Manager.instance.startConnecting()
        handler.postDelayed(timeoutRunnable, timeoutMs)
    }

    /**
     * The pending timeout is not removed here; onDestroy clears it once finish destroys the
     * activity.
     */
    fun openEarphone() {
        sendOtaRequest(OTARequest("ApolloQ10A", null, 1))
        startActivity(
            Intent(
                this@ScanBleApolloQ10Activity,
                EarphoneApolloQ10Activity::class.java
            )
        )
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        Q10Manager.instance.unRegisterConnectionListener(this)
        handler.removeCallbacks(timeoutRunnable)
    }

    /**
     * Any code other than APOLLO_Q10_CONNECTED is ignored, and type is not used.
     */
    override fun onConnectionStateChanged(type: Int, code: Int) {
        if (code == APOLLO_Q10_CONNECTED) {
            openEarphone()
        }
    }

    /**
     * Status updates are not used on this screen.
     */
    override fun onStatusUpdate(status: String?, detail: String?) {}
}
