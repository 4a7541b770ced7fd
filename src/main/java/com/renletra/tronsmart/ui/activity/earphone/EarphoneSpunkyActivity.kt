/*
 * Hosts the earphone screen: a three-page tab pager (home, equalizer, settings) that is bound to a
 * connection service. When the service connects, the activity hands it to each fragment, announces
 * the connection with ConnectEvent(1) and records the device in shared preferences. Service
 * messages pass through handleMessage and handleBleMessage and are re-posted as ConnectEvent
 * codes. connectDevice then reacts to those codes by leaving for the scan-failed screen or by
 * hiding and showing the tab bar. The EventBus subscription lasts only from onResume to onPause,
 * so codes posted while the activity is paused are not seen here.
 */
package com.renletra.tronsmart.ui.activity.earphone

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.gson.Gson
import com.renletra.common.base.activity.BaseActivity2
import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.commons.BleDevices
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleFailedSpunkyActivity
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.ui.fragment.earphone.spunky.EqualizerSpunkyFragment
import com.renletra.tronsmart.ui.fragment.earphone.spunky.HomeSpunkyFragment
import com.renletra.tronsmart.ui.fragment.earphone.spunky.SettingSpunkyFragment
import com.renletra.tronsmart.utils.StatusBarUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.viewpagercard.CardItem
import com.google.android.material.tabs.TabLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotlinx.android.synthetic.main.activity_earphone.*
import org.greenrobot.eventbus.ThreadMode

/**
 * bindService = true makes the base class bind the connection service, and it calls
 * onServiceConnected once mService is available.
 */
class EarphoneSpunkyActivity : BaseActivity2(R.layout.activity_earphone, statusBarColor = 0, swipeBackEnable = true, bindService = true) {

    /**
     * The icon order must match the fragments list: tabIcon[i] is read for tab i, so both lists
     * must keep the same length (three here).
     */
    private val tabIcon = arrayListOf(
        R.drawable.selector_tab_home,
        R.drawable.selector_tab_equalizer,
        R.drawable.selector_tab_controller
    )

    private val settingFragment = SettingSpunkyFragment.create()
    private val homeFragment = HomeSpunkyFragment.newInstance()
    private val equalizerFragment = EqualizerSpunkyFragment.create()
    /**
     * The page order fixes the indexes used elsewhere: index 0 is home, 1 is the equalizer and 2
     * is settings, which onPageSelected and onBackPressed test for.
     */
    private val fragments = arrayListOf(homeFragment, equalizerFragment, settingFragment)

    val mPagerAdapter: EarphonePagerAdapter by lazy {
        EarphonePagerAdapter(supportFragmentManager, fragments)
    }

    override fun onServiceConnected() {
        if (mService == null) finish()
        homeFragment.setBaseController(mService)
        equalizerFragment.setBaseController(mService)
        settingFragment.setBaseController(mService)
        // Code 1 has no branch in connectDevice, so this event is only for other subscribers.
        EventBus.getDefault().post(ConnectEvent(1))

        saveConnectedDevice()

    }

    override fun initData() {
    }

    /**
     * 保存当前连接的蓝牙设备及连接时间
     */
    private fun saveConnectedDevice() {
        // If there is no connected device, nothing is recorded.
        val bleDevice = mService?.device ?: return
        val json: String? = App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).getString("key_ble_device", null)
        var blesObj: BleDevices? = null
        // A missing or empty stored value falls through to a new empty device list below.
        if (json != null && json.isNotEmpty()) {
            blesObj = Gson().fromJson(json, BleDevices::class.java)
        }
        if (blesObj == null) {
            val blesList = arrayListOf<CardItem>()
            blesObj = BleDevices(blesList)
        }
        for (device in blesObj.devices) {
            // Here the first matching entry only gets its time refreshed and is saved, so a device
            // is never listed twice. For example, with [A] stored, connecting A updates A's time,
            // while connecting B appends B with the current time and 0.
            if (device.name == bleDevice.name || device.name.contains("3020AA")) {
                device.time = System.currentTimeMillis()
                val editor = App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).edit()
                editor.putString("key_ble_device", Gson().toJson(blesObj))
                editor.apply()
                return
            }
        }
        // This runs only when no entry matched: the new device is appended and the whole list is
        // written back as JSON under the same key.
        blesObj.devices.add(CardItem(bleDevice.name, System.currentTimeMillis(), 0))
        val editor = App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).edit()
        editor.putString("key_ble_device", Gson().toJson(blesObj))
        editor.apply()
    }

    override fun initView() {
        ToolbarHelper.initToolbar(
            activity = this,
            parentView = findViewById(R.id.toolbar),
            onMenuItemClickListener = EmptyClickListener,
            menuIconResId = R.drawable.icon_menu,
            menuTintColor = R.color.white,
            bgResId = R.color.account_bg_color
        )
        // The pager and tabs are built here, before any page change or back press can read
        // view_pager.
        setupViewPager()
    }

    fun setupViewPager() {
        view_pager.adapter = mPagerAdapter
        // setupWithViewPager creates one tab per adapter page, so tabCount equals fragments.size
        // when the loop below runs.
        tab_layout.setupWithViewPager(view_pager, true)
        for (i in 0 until tab_layout.tabCount) {
            val tab: TabLayout.Tab? = tab_layout.getTabAt(i)
            if (tab != null) {
                val resId = tabIcon[i]
                tab.setCustomView(createTabView(resId))
            }
        }
        // With three pages, a limit of 3 keeps every fragment alive, so none is destroyed while
        // the user switches tabs.
        view_pager.offscreenPageLimit = 3
        view_pager.currentItem = 0
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(position: Int) {
            }

            override fun onPageScrolled(position: Int, offsetPercent: Float, offsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // The settings page (index 2) gets its own status bar setup using colour 0 and the
                // toolbar view, and every other page gets the default setup.
                if (position == 2) {
                    StatusBarUtils.setSystemStatus(this@EarphoneSpunkyActivity, 0, findViewById(R.id.toolbar))
                } else {
                    StatusBarUtils.setSystemStatus(this@EarphoneSpunkyActivity)
                }
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun connectDevice(event: ConnectEvent) {
        // Codes 2 and 3 are handled the same way: the user sees a disconnect toast, the service
        // drops the device, and this activity is replaced by the scan-failed screen.
        if (event.connectSuccess == 2) {
            ToastUtils.showToast(this@EarphoneSpunkyActivity, R.string.ble_disconnect)
            mService.disconnectDevice()
            startActivity(Intent(this@EarphoneSpunkyActivity, ScanBleFailedSpunkyActivity::class.java))
            finish()
        }
        if (event.connectSuccess == 3) {
            ToastUtils.showToast(this@EarphoneSpunkyActivity, R.string.ble_disconnect)
            mService.disconnectDevice()
            startActivity(Intent(this@EarphoneSpunkyActivity, ScanBleFailedSpunkyActivity::class.java))
            finish()
        }
        // Code 4 hides the tab bar and returns to the home page, so the user cannot switch tabs
        // until code 5 shows the bar again.
        if (event.connectSuccess == 4) {
            tab_layout.visibility = View.GONE
            view_pager.currentItem = 0
        }
        if (event.connectSuccess == 5) {
            tab_layout.visibility = View.VISIBLE
        }
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            1 -> {
                // For what == 1, obj must be an Int holding a BluetoothAdapter state, or the cast
                // throws.
                val state = msg.obj as Int
                if (state == BluetoothAdapter.STATE_ON) {
                }
            }
            6 -> {
                // For what == 6, arg1 selects the event type and obj carries its payload.
                handleBleMessage(msg.arg1, msg.obj)
            }
        }
    }

    fun handleBleMessage(type: Int, obj: Any?) {
        when (type) {
            // 类型 11 携带连接状态：9 已连接，0 已断开
            11 -> {
                // obj must be an Int here. State 9 runs the base class's onDeviceConnected and
                // then posts code 1, while state 0 posts code 3, which connectDevice turns into a
                // disconnect and a jump to the scan-failed screen.
                if (9 == obj as Int) {
                    Logger.log(getMYTAG(), "蓝牙耳机已经连接")
                    onDeviceConnected()
                    EventBus.getDefault().post(ConnectEvent(1))
                } else if (obj == 0) {
                    EventBus.getDefault().post(ConnectEvent(3))
                }
            }
        }
    }

    fun createTabView(resId: Int): View {
        val tabView = layoutInflater.inflate(R.layout.item_earphone_tab, null)
        val ivContent: ImageView = tabView.findViewById(R.id.iv_content)
        ivContent.setImageResource(resId)
        return tabView
    }

    override fun onBackPressed() {
        if (view_pager.currentItem == 2) {
            // hideSelectPanel returning true means the back press was used up by the settings
            // panel, so the activity stays open. Only a false result lets it fall through to the
            // normal back handling.
            if (!settingFragment.hideSelectPanel()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
        }
    }

    override fun onDestroy() {
        // The device is disconnected before the base class is torn down, so leaving this screen
        // always ends the connection.
        mService?.disconnectDevice()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    /**
     * The adapter returns the fragment instances that were passed to it rather than making new
     * ones, so the activity's references (used in onServiceConnected and onBackPressed) are the
     * ones on screen.
     */
    class EarphonePagerAdapter(fm: FragmentManager, private val fragments: List<BaseFragment>) : FragmentPagerAdapter(fm) {

        override fun getItem(i: Int): BaseFragment {
            return fragments[i]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }
}
