/*
 * Hosts the Air earphone screen: a three-page ViewPager with home, equalizer and settings
 * fragments behind a bottom tab bar, plus the stored connection record for this device.
 * updateDeviceRecord builds the pager first, then stamps or adds the "Air" entry in the JSON list
 * kept in shared preferences. ConnectEvent messages arrive through EventBus only between onResume
 * and onPause, and they can leave the screen, hide the tabs or show them. Page index 2 is treated
 * as the settings page, both for the status bar style and for back-press handling.
 */
package com.renletra.tronsmart.ui.activity.earphone

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.core.content.edit
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import androidx.fragment.app.FragmentPagerAdapter

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.StatusBarUtils
import com.renletra.tronsmart.utils.ToastUtils

import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.commons.BleDevices
import com.renletra.tronsmart.ui.activity.scan.air.ScanBleFailedAirActivity
import com.renletra.tronsmart.ui.fragment.earphone.air.EqualizerAirFragment
import com.renletra.tronsmart.ui.fragment.earphone.air.HomeAirFragment
import com.renletra.tronsmart.ui.fragment.earphone.air.SettingAirFragmentNew
import com.renletra.tronsmart.widget.viewpagercard.CardItem
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_earphone.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EarPhoneAirActivity : BaseActivity(R.layout.activity_earphone, statusBarAlpha = 0, translucentStatusBar = true) {

    // tab的图片
    private val tabIcons =
        arrayListOf(R.drawable.selector_tab_home, R.drawable.selector_tab_equalizer
            , R.drawable.selector_tab_controller)

    // bottom navigation对应的fragment
    private val settingFragment: SettingAirFragmentNew = SettingAirFragmentNew.create()
    private val homeFragment: HomeAirFragment = HomeAirFragment.newInstance()
    private val equalizerFragment: EqualizerAirFragment = EqualizerAirFragment.newInstance()

    /**
     * List order fixes the page positions: 0 is home, 1 is equalizer, 2 is settings, and tabIcons
     * must follow the same order.
     */
    private val fragments = arrayListOf<BaseFragment>(homeFragment, equalizerFragment, settingFragment)
    /**
     * Lazy, so supportFragmentManager is only read once setupViewPager runs on a live activity.
     */
    private val pagerAdapter by lazy { EarphonePagerAdapter(supportFragmentManager, fragments) }

    override fun updateDeviceRecord() {
        setupViewPager()
        // 更新连接记录
        val json = App.getContext().getSharedPreferences(
            "shared_ble_file",
            Context.MODE_PRIVATE
        ).getString("key_ble_device", null)
        // A missing or empty string skips Gson and yields null, so the list below starts empty.
        val bleDevices =
            if (json != null && json.isNotEmpty()) Gson().fromJson(
                json,
                BleDevices::class.java
            ) else null
        val devices = bleDevices ?: BleDevices(arrayListOf())
        for (device in devices.devices) {
            // Any name containing "Air" matches, so only the first such entry gets the new time.
            // The whole list is then written back, and the early return keeps a second "Air" entry
            // from being appended.
            if (device.name == "Air" || device.name.contains("Air")) {
                device.time = System.currentTimeMillis()
                App.getContext().getSharedPreferences(
                    "shared_ble_file",
                    Context.MODE_PRIVATE
                ).edit {
                    putString(
                        "key_ble_device",
                        Gson().toJson(devices)
                    )
                }
                return
            }
        }
        // Reached only when no entry matched, for example on the first connection, when the list
        // is empty.
        devices.devices.add(CardItem("Air", System.currentTimeMillis(), 4))
        // 更新连接记录
        App.getContext().getSharedPreferences(
            "shared_ble_file",
            Context.MODE_PRIVATE
        ).edit {
            putString(
                "key_ble_device",
                Gson().toJson(devices)
            )
        }
    }

    fun setupViewPager() {
        view_pager.adapter = pagerAdapter
        // 绑定ViewPager
        tab_layout.setupWithViewPager(view_pager, true)

        // setupWithViewPager creates one tab per adapter page, which is three here. tabIcons[i]
        // therefore needs at least as many entries as there are fragments.
        for (i in 0..(tab_layout.tabCount - 1)) tab_layout.getTabAt(i)?.customView = createTabView(tabIcons[i])

        // With three pages, a limit of 3 keeps every fragment alive once it has been created, so
        // switching tabs does not rebuild them.
        view_pager.offscreenPageLimit = 3
        view_pager.currentItem = 0

        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // The settings page gets a translucent status bar offset by its toolbar. Every
                // other page switches back to the default bar.
                if (position == 2) {
                    StatusBarUtils.setTranslucentWithOffsetView(this@EarPhoneAirActivity, 0, findViewById<View>(R.id.toolbar))
                } else {
                    StatusBarUtils.setDefaultStatusBar(this@EarPhoneAirActivity)
                }
            }
        })
    }

    /**
     * Hands out the prebuilt fragment instances by position rather than creating new ones.
     */
    class EarphonePagerAdapter(fm: FragmentManager, private val fragments: List<BaseFragment>) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): BaseFragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    // 2：连接断开；4：隐藏tab并回到首页；5：显示tab
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun connectDevice(event: ConnectEvent) {
        // Each value is checked separately. A 2 shows a toast, opens the scan-failed screen and
        // closes this activity.
        if (event.connectSuccess == 2) {
            ToastUtils.show(this, R.string.ble_disconnect)
            startActivity(Intent(this, ScanBleFailedAirActivity::class.java))
            finish()
        }

        // A 4 also jumps back to the home page, so the user is not left on a page with no tabs to
        // leave it.
        if (event.connectSuccess == 4) {
            tab_layout.visibility = View.GONE
            view_pager.currentItem = 0
        }

        if (event.connectSuccess == 5) {
            tab_layout.visibility = View.VISIBLE
        }
    }

    /**
     * 返回每个tab对应的样式视图
     */
    fun createTabView(resId: Int): View {
        val view = layoutInflater.inflate(R.layout.item_earphone_tab, null)
        val imageView = view.findViewById<ImageView>(R.id.iv_content)
        imageView.setImageResource(resId)
        return view
    }

    override fun onBackPressed() {
        // 设置页先交给fragment处理返回键
        if (view_pager.currentItem == 2) {
            // On the settings page, the fragment handles back first. The activity closes only if
            // handleBackPressed returns false.
            if (!settingFragment.handleBackPressed()) {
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
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here means ConnectEvent posts made while the screen is paused are not
        // delivered to this activity.
        EventBus.getDefault().unregister(this);
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this);
    }
}
