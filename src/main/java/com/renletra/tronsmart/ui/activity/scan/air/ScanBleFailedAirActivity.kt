/*
 * Tells the user the Air connection failed and points to a fix. If location services are off, the
 * button leads to location settings; otherwise it leads to Bluetooth settings. Each resume asks
 * GaiaBleController for the bonded device again. A ConnectEvent with value 1 triggers a battery
 * read, and an AirEvent carrying a STATUE battery command opens EarPhoneAirActivity. Scanning is
 * cancelled on pause and on destroy, and the EventBus registration made in initViews is released
 * in onDestroy.
 */
package com.renletra.tronsmart.ui.activity.scan.air

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.utils.LocationUtils
import com.renletra.tronsmart.widget.ToolbarHelper

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.AIR_GET_BATTERY_LEVEL
import com.renletra.tronsmart.ble.SEND_BATTERY_LEVEL
import com.renletra.tronsmart.ble.getBattery
import com.renletra.tronsmart.ble.commons.AirEvent
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.gaia.GaiaBleController
import com.renletra.tronsmart.ui.activity.earphone.EarPhoneAirActivity
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature

import kotlinx.android.synthetic.main.activity_scan_failed_ble.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 扫描设备失败
 */
class ScanBleFailedAirActivity : BaseActivity(R.layout.activity_scan_failed_ble, intArrayOf(R.id.btn_settings),false) {

  /**
   * Cached location state. It is read in initViews and again when request 1000 returns, and it
   * picks both the content text and the button action.
   */
  private var locationEnabled = false

  override fun initViews() {
    ToolbarHelper.setup(this,findViewById<ViewGroup>(R.id.toolbar),icon_back = R.drawable.icon_grid_white,
            icon_menu = null,tv_name_color = R.color.white,background_color = R.color.account_bg_color, onClickListener = View.OnClickListener {
      this.finish()
    })
    EventBus.getDefault().register(this)
    locationEnabled = LocationUtils.isLocationEnabled(this)
    intent.getBooleanExtra("Failed", false)
    updateContent()
  }

  /**
   * 读取电量
   */
  private fun readBattery() {
    // Both callbacks are empty. The screen moves on only when the AirEvent subscriber sees a
    // battery-level command.
    getBattery(
      onSuccess = {},
      onError = {})
  }

  private fun updateContent() {
    // With location off, the image is made visible and the button targets location settings. With
    // location on, the failure image shows and the button targets Bluetooth settings.
    if(!locationEnabled) {
      iv_content.visibility = View.VISIBLE
      tv_content.setText(R.string.turn_location)
      btn_settings.setText(R.string.location_settings)
    } else {
      iv_content.setImageResource(R.drawable.iccon_ble_failure)
      tv_content.setText(R.string.tip_settings)
      btn_settings.setText(R.string.settings)
    }
  }

  private fun refresh() {
    GaiaBleController.getInstance().getBondedDevice()
  }

  /**
   * 打开定位设置
   */
  private fun openLocationSettings() {
    // onActivityResult matches request code 1000 to re-read the location state on return.
    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),1000)
  }

  private fun openEarPhone(){
    startActivity(Intent(this@ScanBleFailedAirActivity, EarPhoneAirActivity::class.java))
    finish()
  }

  /**
   * 接收连接事件
   * @param event 连接事件
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun apolloData(event: ConnectEvent) {
    // Only value 1 is handled, so a failure value leaves the screen as it is.
    when(event.connectSuccess) {
      1 -> readBattery()
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun apolloData(event: AirEvent) {
    // Only STATUE feature events are acted on.
    when(event.feature) {
      QTILFeature.STATUE -> {
        when(event.commands) {
          // Either battery command counts as a live connection and leaves for the earphone screen.
          AIR_GET_BATTERY_LEVEL,SEND_BATTERY_LEVEL -> openEarPhone()
        }
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    when(requestCode) {
      1000 -> {
        // The result code is ignored; the location state is re-read directly, and the text and
        // button are updated to match.
        locationEnabled = LocationUtils.isLocationEnabled(this)
        updateContent()
      }
    }
  }

  override fun onClick(v: View) {
    super.onClick(v)
    when(v.id) {
      R.id.btn_settings -> {
        // Uses the same flag as updateContent, so the button does what its label says.
        if(locationEnabled) {
          startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        } else {
          openLocationSettings()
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
    // Scanning stops whenever the screen leaves the foreground; onResume starts the lookup again.
    BleController.getInstance().cancelScan()
  }

  override fun onResume() {
    super.onResume()
    // Runs on first display and again on each return, such as after changing settings.
    refresh()
    tv_title.setText(R.string.air_air)
  }
}
