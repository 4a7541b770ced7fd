/*
 * Hosts the settings screen for a connected earphone: a swipeable pager of three fragments (home,
 * equalizer, controller) with icon tabs. When the bound service connects, the activity gives the
 * service and one shared ApolloGaiaManager to every fragment, then records the device in a JSON
 * list kept in shared preferences. Service messages arrive through handleMessage. Byte-array
 * packets go to the GAIA manager, and connection-state changes become ConnectEvent posts on
 * EventBus. connectDevice is registered only between onResume and onPause, and it reacts to codes
 * 2 and 3 by disconnecting and opening the scan-failed screen.
 */
package com.renletra.tronsmart.ui.activity.earphone

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import androidx.fragment.app.FragmentPagerAdapter

import com.renletra.common.base.activity.BaseActivity2
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.ui.fragment.earphone.apollo.ControllerFragment
import com.renletra.tronsmart.ui.fragment.earphone.apollo.EqualizerFragment
import com.renletra.tronsmart.utils.StatusBarUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper
import com.google.gson.Gson

import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.upgrade.ApolloGaiaManager
import com.renletra.tronsmart.commons.BleDevices
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleFailedApolloActivity
import com.renletra.tronsmart.ui.fragment.earphone.apollo.HomeApolloFragment
import com.renletra.tronsmart.widget.NoScrollViewPager
import com.renletra.tronsmart.widget.viewpagercard.CardItem

import kotlinx.android.synthetic.main.activity_earphone.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 3020AA 系列的耳机设置主页
 */
class EarphoneApolloActivity : BaseActivity2(R.layout.activity_earphone, statusBarColor = 0, bindService = true) {

    /**
     * One manager instance is shared by all three fragments. It gets the service in
     * onServiceConnected and is fed incoming packets in handleMessage.
     */
    private val gaiaManager: ApolloGaiaManager = ApolloGaiaManager()
    private val controllerFragment = ControllerFragment.newInstance()
    private val homeFragment = HomeApolloFragment.newInstance()
    private val equalizerFragment = EqualizerFragment.newInstance()
    /**
     * The order fixes the page indices: 0 is home, 1 is equalizer and 2 is controller. tabIcons,
     * onPageSelected and onBackPressed all assume this order, so change them together.
     */
    private val fragments = arrayListOf<BaseFragment>(
            homeFragment,
            equalizerFragment,
            controllerFragment
    )
    private val tabIcons = arrayListOf(R.drawable.selector_tab_home, R.drawable.selector_tab_equalizer, R.drawable.selector_tab_controller)
    /**
     * Lazy, so the adapter is built on first use in setupViewPager. It serves these same
     * instances, which are the ones given the service and the manager.
     */
    private val pagerAdapter by lazy { EarphonePagerAdapter(supportFragmentManager, fragments) }

    /**
     * Fragments get the service before the GAIA manager. ConnectEvent(1) is posted after that, and
     * connectDevice in this class takes no action for code 1.
     */
    override fun onServiceConnected() {
        homeFragment.setService(mService)
        equalizerFragment.setService(mService)
        controllerFragment.setService(mService)

        gaiaManager.setMService(mService)

        homeFragment.setGaiaManager(gaiaManager)
        equalizerFragment.setGaiaManager(gaiaManager)
        controllerFragment.setGaiaManager(gaiaManager)

        EventBus.getDefault().post(ConnectEvent(1))

        // 连接成功之后，把当前设备写入到设备列表中
        var device = mService?.device
        if (device != null) {
            // 读取设备列表
            val shared: SharedPreferences = App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE)
            val jsonInfo: String? = shared.getString("key_ble_device", null)
            // A missing or empty stored string gives null, and that null is replaced below by an
            // empty list. On a first connection the list therefore ends up with exactly one new
            // entry.
            var devices: BleDevices? = if (jsonInfo != null && jsonInfo.isNotEmpty()) {
                Gson().fromJson(jsonInfo, BleDevices::class.java)
            } else {
                null
            }

            var isAddNewItem = true
            if (devices == null) {
                devices = BleDevices(ArrayList<CardItem>())
            }
            for (item in devices.devices) {
                // Any stored entry whose name contains "Tronsmart Apollo Bold" counts as this
                // device, so the series keeps one entry. Only the first match gets the new time,
                // and its stored name is kept.
                if (item.name == device.name || item.name.contains("Tronsmart Apollo Bold")) {
                    item.time = System.currentTimeMillis()
                    isAddNewItem = false
                    // Both branches rewrite the whole list under the same key, and apply() writes
                    // it asynchronously.
                    shared.edit().putString("key_ble_device", Gson().toJson(devices)).apply()
                    break
                }
            }
            if (isAddNewItem) {
                // New entries are appended. For example, an empty list becomes one item holding
                // this device's name and the current time in milliseconds.
                devices.devices.add(CardItem(device.name, System.currentTimeMillis(), 1))
                shared.edit().putString("key_ble_device", Gson().toJson(devices)).apply()
            }
        }

    }

    override fun initToolbar() {
        val toolbar = findViewById<ViewGroup>(R.id.toolbar)
        ToolbarHelper.setupToolbar(this, toolbar, null, false, null, 15, R.color.account_bg_color, View.OnClickListener {
        }, 0, R.drawable.icon_menu, null, null, R.color.white, 0, null, null)
        // The pager is built as part of toolbar setup.
        setupViewPager()
    }

    private fun setupViewPager() {
        val viewPager = findViewById<NoScrollViewPager>(R.id.view_pager)
        viewPager.adapter = pagerAdapter
        tab_layout.setupWithViewPager(view_pager, true)
        tab_layout.apply {
            // After setupWithViewPager, tabCount equals the adapter's page count (3). Each index
            // needs an entry in tabIcons, or the lookup throws.
            val tabLastIndex = tabCount - 1
            (0..tabLastIndex).forEach {
                tab_layout.getTabAt(it)?.customView = createTabView(tabIcons[it])
            }
        }

        // With three pages, a limit of 3 keeps every page alive, so switching tabs does not
        // recreate fragment views.
        viewPager.offscreenPageLimit = 3
        viewPager.currentItem = 0

        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Only the controller page (index 2) passes 0 and the toolbar view to
                // StatusBarUtils. Every other page uses the default call.
                when (position) {
                    2 -> {
                        StatusBarUtils.applyStatusBar(this@EarphoneApolloActivity, 0, findViewById<View>(R.id.toolbar))
                    }
                    else -> {
                        StatusBarUtils.applyStatusBar(this@EarphoneApolloActivity)

                    }
                }
            }
        })
    }

    /**
     * 用于处理耳机的连接和断开的状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun connectDevice(event: ConnectEvent) {
        // Codes 2 and 3 get identical handling. Code 3 is what onBleStateChanged posts when the
        // state value is 0.
        if (event.connectSuccess == 2) {
            ToastUtils.show(this, R.string.ble_disconnect)
            mService.disconnectDevice()
            startActivity(Intent(this, ScanBleFailedApolloActivity::class.java));
            finish()
        }
        if (event.connectSuccess == 3) {
            ToastUtils.show(this, R.string.ble_disconnect)
            mService.disconnectDevice()
            startActivity(Intent(this, ScanBleFailedApolloActivity::class.java));
            finish()
        }
    }


    private fun createTabView(resId: Int): View {
        val tab = layoutInflater.inflate(R.layout.item_earphone_tab, null)
        val imageView = tab.findViewById<ImageView>(R.id.iv_content)
        imageView.setImageResource(resId)
        return tab
    }

    override fun onBackPressed() {
        // On the controller page the fragment is asked first. When canGoBack() returns true, the
        // press is consumed and the activity stays open.
        if (view_pager.currentItem == 2) {
            if (!controllerFragment.canGoBack())
                super.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun isSwipeBackEnabled(): Boolean = true

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
        }
    }

    override fun onDestroy() {
        // Leaving this screen drops the device connection before the base class tears down.
        mService?.disconnectDevice()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume. A ConnectEvent posted while the activity is paused is not
        // delivered here.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }


    override fun onDataReady() {
    }

    override fun handleMessage(msg: Message) {
        // Each branch casts obj: to Int for what 1, and to ByteArray for what 3. A mismatched type
        // throws ClassCastException. For what 6, obj is cast to Int only when arg1 is 11.
        when (msg.what) {
            6 -> {
                onBleStateChanged(msg.arg1, msg.obj)
            }
            1 -> {
                val type = msg.obj as Int
                when (type) {
                    12 -> {

                    }
                }
            }
            3 -> {
                val data = msg.obj as ByteArray
                // Each raw packet goes straight to the manager instance that the fragments also
                // hold.
                gaiaManager.onReceiveGAIAPacket(data)
                Logger.debug("qdd", "GAIA_PACKET = $data")
            }
        }
    }

    private fun onBleStateChanged(newState: Int, obj: Any?) {
        when (newState) {
            11 -> {
                val state = obj as Int
                when (state) {
                    9 -> {
                        // 蓝牙耳机成功
                        Logger.debug(logTag(), "蓝牙耳机已经连接")
                        // ConnectEvent(1) is posted only after onConnected returns.
                        onConnected()
                        EventBus.getDefault().post(ConnectEvent(1))
                    }
                    0 -> {
                        // 蓝牙耳机断开链接
                        EventBus.getDefault().post(ConnectEvent(3))
                    }
                }
            }
        }
    }

    /**
     * 页面适配器
     */
    class EarphonePagerAdapter(fm: FragmentManager, private val fragments: List<BaseFragment>) : FragmentPagerAdapter(fm) {

        /**
         * The count follows the list, so tabs and pages stay in step with the fragments.
         */
        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * Returns the prebuilt instance at that index instead of creating a new fragment.
         */
        override fun getItem(position: Int): BaseFragment {
            return fragments[position]
        }
    }
}
