/*
 * Waits for Bluetooth to be switched on and then connects the Air. It drops the current
 * BleController link, registers for ConnectEvent, and reruns the bonded lookup on every resume, so
 * coming back from system settings retries. Value 1 reads the battery and opens
 * EarPhoneAirActivity only if the read succeeds. Value 2 reports an OTARequest with status 0 and
 * opens ScanBleFailedAirActivity.
 */
package com.renletra.tronsmart.ui.activity.scan.air

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.widget.ToolbarHelper

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.getBattery
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.gaia.GaiaBleController
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.ui.activity.earphone.EarPhoneAirActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shown when Bluetooth is off. Its button opens system Bluetooth settings; on each resume the screen
 * looks up the bonded Air as the scan screen does, then waits for the ConnectEvent to move on.
 */
class ScanBleUnEnableAirActivity : BaseActivity(R.layout.activity_scan_enable_ble, intArrayOf(R.id.btn_settings),false) {

  override fun initViews() {
    ToolbarHelper.setup(this,findViewById<ViewGroup>(R.id.toolbar),icon_back = R.drawable.icon_grid_white,
            icon_menu = null,tv_name_color = R.color.white,background_color = R.color.account_bg_color, onClickListener = View.OnClickListener {
      this.finish()
    })
    // Disconnects whatever connectBle holds before waiting for a new connection.
    BleController.getInstance().disConnect(BleController.getInstance().connectBle)
    EventBus.getDefault().register(this)
  }

  private fun readBattery() {
    // A failed read does nothing; the screen stays until another ConnectEvent or resume.
    getBattery(onSuccess = {
      openEarPhone()
    }, onError = {

    })
  }

  private fun openEarPhone() {
    startActivity(Intent(this@ScanBleUnEnableAirActivity, EarPhoneAirActivity::class.java))
    finish()
  }

  /**
   * 接收连接事件
   * @param event
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun apolloData(event: ConnectEvent) {
          // Only values 1 and 2 are handled; any other value is ignored.
          when(event.connectSuccess) {
            1 -> readBattery()
            2 -> {
              sendRequest(OTARequest("Apollo Air", "\u8fde\u63a5\u5931\u8d25", 0))
              startActivity(Intent(this@ScanBleUnEnableAirActivity, ScanBleFailedAirActivity::class.java))
              finish()
            }
          }
  }

  private fun refresh() {
    GaiaBleController.getInstance().getBondedDevice()
  }

  override fun onClick(v: View) {
    super.onClick(v)
    when(v.id) {
      R.id.btn_settings -> {
        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Unlike the failure screen, this one stops scanning only on destroy, since onPause adds
    // nothing.
    BleController.getInstance().cancelScan()
    EventBus.getDefault().unregister(this)
  }

  override fun onPause() {
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    // Runs on first display and again on each return, such as from Bluetooth settings.
    refresh()
  }
}
