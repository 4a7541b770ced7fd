/*
 * Runs the first step of connecting an Air earphone. On start it checks Bluetooth support and
 * state, drops any existing BleController link, then asks GaiaBleController for the bonded device
 * and waits for a ConnectEvent on the main thread. A success waits 3 seconds, reads the battery,
 * reports an OTARequest and opens EarPhoneAirActivity. A failure reports and opens
 * ScanBleFailedAirActivity. One Handler carries every delayed step, and the EventBus registration
 * in initViews is paired with the unregister in onDestroy.
 */
package com.renletra.tronsmart.ui.activity.scan.air

import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.ViewGroup

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.widget.ToolbarHelper

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.getBattery
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.gaia.GaiaBleController
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.ui.activity.earphone.EarPhoneAirActivity

import kotlinx.android.synthetic.main.activity_scan_ble.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScanBleAirActivity: BaseActivity(R.layout.activity_scan_ble) {
  /**
   * Counts battery read errors while this screen lives; nothing resets it.
   */
  private var retryCount: Int = 0
  /**
   * Handler() binds to the main looper here, so delayed posts run on the UI thread and can all be
   * cancelled at once in onDestroy.
   */
  private val handler = Handler()

  override fun initViews() {
    ToolbarHelper.setup(this,findViewById<ViewGroup>(R.id.toolbar),icon_back = R.drawable.icon_grid_white,
            icon_menu = null,tv_name_color = R.color.white, background_color = R.color.account_bg_color, onClickListener = View.OnClickListener {
      this.finish()
    })
    checkBluetooth()
    // Clears any existing BleController link only when the adapter is on.
    if (BleController.getInstance().isBlueEnable) {
      BleController.getInstance().disconnect()
    }
    EventBus.getDefault().register(this)
  }

  /**
   * Has three outcomes. Without BLE support it shows a toast and stays. With Bluetooth off it
   * hands over to ScanBleUnEnableAirActivity and closes. Otherwise it starts the bonded device
   * lookup and the screen waits for a ConnectEvent.
   */
  private fun checkBluetooth() {
    if (!BleController.getInstance().isSupportBle) {
      ToastUtils.showToast(this, R.string.supper)
    } else if (!BleController.getInstance().isBlueEnable) {
      startActivity(Intent(this@ScanBleAirActivity, ScanBleUnEnableAirActivity::class.java))
      finish()
    } else {
      GaiaBleController.getInstance().getBondedDevice()
    }
  }

  private fun readBattery() {
    // On errors 1 to 3 it opens the failure screen and finishes. Only from the fourth error does
    // it disconnect Gaia and rerun checkBluetooth after 3000 ms.
    getBattery(onSuccess = {
      openEarPhone()
    },onError = {
      retryCount++
      if(retryCount > 3) {
        GaiaBleController.getInstance().disconnect()
        handler.postDelayed({
          checkBluetooth()
        },3000)
      } else {
        startActivity(Intent(this@ScanBleAirActivity,ScanBleFailedAirActivity::class.java))
        finish()
      }
    })
  }

  private fun openEarPhone() {
    // Reports status 1 with no message before leaving; the failure path in apolloData sends status
    // 0 with a message.
    sendRequest(OTARequest("Apollo Air",null,1))
    startActivity(Intent(this@ScanBleAirActivity, EarPhoneAirActivity::class.java))
    finish()
  }

  /**
   * 接收连接事件
   * @param event
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun apolloData(event: ConnectEvent) {
    // Only values 1 and 2 are handled; any other value is ignored. On success there is a 3000 ms
    // delay before the battery read.
    when(event.connectSuccess){
      1 -> {
        handler.postDelayed({
         readBattery()
        },3000)
      }
      2 -> {
        sendRequest(OTARequest("Apollo Air","\u8fde\u63a5\u5931\u8d25",0))
        startActivity(Intent(this@ScanBleAirActivity, ScanBleFailedAirActivity::class.java))
        finish()
      }

    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // A pending battery read or lookup does not run after the screen is gone.
    handler.removeCallbacksAndMessages(null)
    // Stops scanning only while the adapter is on.
    if (BleController.getInstance().isBlueEnable) {
      //停止扫描
      BleController.getInstance().cancelScan()
    }
    EventBus.getDefault().unregister(this)
  }

  override fun onResume() {
    super.onResume()
    tv_title.setText(R.string.air_air)
  }
}
