/*
 * Shows the Bluetooth devices stored as JSON under key_ble_device as swipeable cards. The list is
 * parsed into BleDevices and loaded into a DeviceCardAdapter shown in a ViewPager with a
 * ShadowTransformer. The selected page is kept in currentPosition. Both a card tap and the connect
 * button use it to open the scan screen that matches the card's status. An empty list shows a
 * toast, and a message posted to WeakHandler closes the screen one second later. When Bluetooth is
 * supported but switched off, the enable screen is opened on top.
 */
package com.renletra.tronsmart.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.widget.ToolbarHelper
import com.google.gson.Gson
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.commons.BleDevices
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleApolloQ10Activity
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleForceActivity
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleUnEnableForceActivity
import com.renletra.tronsmart.widget.viewpagercard.ShadowTransformer
import com.renletra.tronsmart.widget.viewpagercard.adapter.DeviceCardAdapter
import kotlinx.android.synthetic.main.activity_my_devices.*
import java.lang.ref.WeakReference

class MyDevicesActivity : BaseActivity {

    /**
     * btn_connect is the id passed for click handling, and onClick handles it.
     */
    constructor() : super(R.layout.activity_my_devices,intArrayOf(R.id.btn_connect))

    private lateinit var transformer: ShadowTransformer
    /**
     * Starts at 0 to match the pager's first page, and is changed only by onPageSelected.
     */
    private var currentPosition = 0


    override fun initView(){
        ToolbarHelper.setup(
            this,
            findViewById<ViewGroup>(R.id.toolbar),
            backIcon = R.drawable.icon_whit_back,
            backCallback = View.OnClickListener { finish() },
            titleColor = R.color.white,
            titleBackground = R.color.account_bg_color
        )
        // A missing or empty string gives null devices. Gson is called only when there is text to
        // parse.
        val json = getSharedPreferences("shared_ble_file",Context.MODE_PRIVATE).getString("key_ble_device",null)
        val devices = if (json == null || json.isEmpty()){
            null
        }else{
            Gson().fromJson(json,BleDevices::class.java)
        }

        adapter.addDelete = true
        // Stored devices are added in their saved order, so page index matches list index.
        devices?.run {
            devices.devices.forEach { adapter.addItem(it) }
        }

        // The transformer is given both the pager and the adapter, and the pager uses it for every
        // page drawn.
        transformer = ShadowTransformer(vp_content,adapter)
        transformer.enableScaling(true)
        vp_content.setPageTransformer(true,transformer)
        vp_content.adapter = adapter
        // Keeps two pages on each side of the current one alive.
        vp_content.offscreenPageLimit = 2

        // With no devices, a toast is shown and a message sent after 1000 ms makes WeakHandler
        // finish the activity.
        if (devices == null || devices.devices.size == 0){
            ToastUtils.show(this@MyDevicesActivity, R.string.no_connect)
            handler.sendMessageDelayed(Message.obtain(),1000)
        }

        // Hides or shows the connect button from the adapter count now that the items are loaded.
        updateEmptyState()

        vp_content.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                currentPosition = position
            }
        })

        // A card tap takes the same path as the connect button. A delete rechecks the count, so
        // removing the last card hides the button and closes the screen.
        adapter.mCallback = object : DeviceCardAdapter.NotifyCallback{
            override fun clickCallback() {
                openSelectedCard()
            }

            override fun deleteCallback() {
                updateEmptyState()
            }

        }


        // Both conditions must hold. Without BLE support, no enable screen is launched.
        if (BleController.instance.isSupportBle() &&!BleController.instance.isBlueEnable()){
            startActivity(Intent(this, ScanBleUnEnableForceActivity::class.java))
        }

    }

    /**
     * Status 1 opens the scan screen and 2 the Apollo Q10 scan screen. Any other status, or no item
     * at the position, does nothing.
     */
    private fun openSelectedCard(){
        adapter.getItem(currentPosition)?.run {
            if (status == 1){
                startActivity(Intent(this@MyDevicesActivity, ScanBleForceActivity::class.java))
            }else if (status == 2){
                startActivity(Intent(this@MyDevicesActivity, ScanBleApolloQ10Activity::class.java))
            }
        }
    }

    private fun updateEmptyState(){
        // Zero cards hides the button and schedules the same one-second close as an empty start.
        if (adapter.count == 0){
            btn_connect.visibility = View.GONE
            ToastUtils.show(this@MyDevicesActivity, R.string.no_connect)
            handler.sendMessageDelayed(Message.obtain(),1000)
        }else{
            btn_connect.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when(v.id){
            R.id.btn_connect -> {
               openSelectedCard()
            }
        }
    }

    /**
     * One adapter instance is shared by the pager, the transformer, the callbacks and the empty
     * check.
     */
    private val adapter: DeviceCardAdapter = DeviceCardAdapter()

    /**
     * A Handler created with no looper argument uses the looper of the thread that builds the
     * activity.
     */
    private var handler: Handler = WeakHandler(this)

    companion object {
        /** Closes the activity it refers to when a message arrives. */
        class WeakHandler(activity: MyDevicesActivity): Handler() {
            /**
             * A weak reference lets a finished activity be collected even while a delayed message
             * is still queued. If it is gone, the message is ignored.
             */
            var activityRef = WeakReference(activity)

            /**
             * Every message finishes the activity. The message content is not checked.
             */
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val activity = activityRef.get()
                activity?.run {
                    activity.finish()
                }
            }
        }
    }
}
