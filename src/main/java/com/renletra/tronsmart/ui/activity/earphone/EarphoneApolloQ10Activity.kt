/*
 * Hosts a three-page earphone screen (home, equalizer, settings) in a tab-driven view pager and
 * ties the screen's lifetime to the Q10Manager connection. initView registers this activity as a
 * connection listener, sets up the toolbar and pager, and then records the device in a
 * Gson-encoded list kept in shared preferences. tabIcon and fragments are index-aligned, so tab i
 * gets icon i, and page 2 is the settings page, which drives both status bar styling and back
 * handling. onDestroy unregisters and stops the connection, and any disconnect callback whose new
 * state is not APOLLO_Q10_CONNECTED shows a toast and finishes.
 */
package com.renletra.tronsmart.ui.activity.earphone

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.core.content.edit
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import androidx.fragment.app.FragmentPagerAdapter
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.ui.fragment.earphone.apollo_q10.EqualizerFragment2
import com.renletra.tronsmart.utils.StatusBarUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.widget.ToolbarHelper
import com.google.gson.Gson
import com.renletra.tronsmart.ble.callback.ConnectionListener
import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.APOLLO_Q10_CONNECTED
import com.renletra.tronsmart.ble.devicemanager.Q10Manager
import com.renletra.tronsmart.commons.BleDevices
import com.renletra.tronsmart.ui.fragment.earphone.apollo_q10.HomeApolloQ10Fragment
import com.renletra.tronsmart.ui.fragment.earphone.spunky.SettingApolloQ10Fragment
import com.renletra.tronsmart.widget.NoScrollViewPager
import com.renletra.tronsmart.widget.viewpagercard.CardItem
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_earphone.*

class EarphoneApolloQ10Activity  : BaseActivity(R.layout.activity_earphone, themeColor = 0, swipeBackEnable = true), ConnectionListener {

    // Filled in init in the same order as fragments, and setupViewPager indexes it by tab
    // position, so both lists must keep the same length and order.
    val tabIcon: ArrayList<Int> = ArrayList()

    private val settingFragment: SettingApolloQ10Fragment = SettingApolloQ10Fragment.factory.newInstance()
    private val homeFragment = HomeApolloQ10Fragment.create()
    private val equalizerFragment = EqualizerFragment2.newInstance()

    // The order fixes page positions as 0 home, 1 equalizer and 2 settings, and onPageSelected and
    // onBackPressed hard-code position 2 as the settings page.
    private val fragments = arrayListOf<BaseFragment>().apply {
        add(homeFragment)
        add(equalizerFragment)
        add(settingFragment)
    }

    init {
        tabIcon.add(R.drawable.selector_tab_home)
        tabIcon.add(R.drawable.selector_tab_equalizer)
        tabIcon.add(R.drawable.selector_tab_controller)
    }

    // Lazy, so supportFragmentManager is read only when setupViewPager first assigns the adapter,
    // not while the activity is being constructed.
    private val mPagerAdapter: EarphonePagerAdapter by lazy {
        EarphonePagerAdapter(
            supportFragmentManager,
            fragments
        )
    }

    class EarphonePagerAdapter(fm: FragmentManager, val fragments: List<BaseFragment>) :
        FragmentPagerAdapter(fm) {

        override fun getItem(i: Int) = fragments[i]

        override fun getCount() = fragments.size

    }

    // Passed to the toolbar as its navigation click handler; its onClick is empty, so the menu
    // icon has no action here.
    object NavigationClickListener : View.OnClickListener {
        override fun onClick(view: View) {
        }
    }


    override fun initView() {
        // Registered before anything else in setup; onDestroy removes this registration.
        Q10Manager.getInstance().registerConnectionListener(this)

        ToolbarHelper.setupToolbar(
            this,
            toolbar,
            null,
            false,
            null,
            15,
            R.color.account_bg_color,
            NavigationClickListener,
            0,
            R.drawable.icon_menu,
            null,
            null,
            R.color.white,
            0,
            null,
            null
        )

        setupViewPager()

        saveApolloDevice()

    }

    private fun setupViewPager() {
        view_pager.adapter = mPagerAdapter
        tab_layout.setupWithViewPager(view_pager, true)
        // Runs after setupWithViewPager has created one tab per page; tabIcon[i] would throw if
        // there were more tabs than icons.
        for (i in 0..tab_layout.tabCount-1) {
            tab_layout.getTabAt(i)?.setCustomView(createTabView(tabIcon[i]))
        }
        // With a limit of 3 and three pages, every fragment stays alive once created instead of
        // being rebuilt after it is swiped away.
        view_pager.offscreenPageLimit = 3
        view_pager.currentItem = 0
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // The settings page gets a translucent status bar behind the toolbar, and every
                // other page restores the default bar.
                if (position == 2) {
                    StatusBarUtils.setTranslucentForView(this@EarphoneApolloQ10Activity, 0, toolbar)
                } else {
                    StatusBarUtils.setDefaultStatusBar(this@EarphoneApolloQ10Activity)
                }
            }

        })
    }

    // Null or empty JSON under "key_ble_device" starts an empty list. If an entry's name contains
    // "Tronsmart Apollo Q10", its time is set to now, the whole list is rewritten, and the method
    // returns. Otherwise a new CardItem is appended with the current time and 2, then saved. For
    // example, [A, Apollo Q10] only gets the second entry's timestamp refreshed, with no duplicate
    // added.
    private fun saveApolloDevice() {
        val json = App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE)
            .getString("key_ble_device", null)
        var bleDevices: BleDevices? = null
        if (null != json && json.isNotEmpty()) {
            bleDevices = Gson().fromJson(json, BleDevices::class.java)
        }

        if (bleDevices == null) {
            bleDevices = BleDevices(ArrayList())
        }
        // Because of the return, only the first matching entry is updated.
        for (index in 0 until bleDevices.devices.size) {
            val cardItem = bleDevices.devices[index]
            if (cardItem.name == "Tronsmart Apollo Q10" || cardItem.name.contains("Tronsmart Apollo Q10")) {
                cardItem.time = System.currentTimeMillis()
                App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).edit {
                    putString("key_ble_device", Gson().toJson(bleDevices))
                }
                return
            }
        }
        val cardItem = CardItem("Tronsmart Apollo Q10", System.currentTimeMillis(), 2)
        bleDevices.devices.add(cardItem)
        App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).edit {
            putString("key_ble_device", Gson().toJson(bleDevices))
        }
    }

    private fun createTabView(resId: Int): View {
        // Inflated with a null parent, so the root's layout attributes in the XML are not applied.
        val view: View = layoutInflater.inflate(R.layout.item_earphone_tab, null)
        val icon = view.findViewById<ImageView>(R.id.iv_content)
        icon.setImageResource(resId)
        return view
    }

    override fun onBackPressed() {
        // On the settings page, back first asks settingFragment to hide its panel, and the
        // activity only goes back when hideSelectPanel returns false.
        if (view_pager.currentItem == 2) {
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
        // The listener is removed before the connection is stopped, and then the base class
        // finishes teardown.
        Q10Manager.getInstance().unRegisterConnectionListener(this)
        Q10Manager.getInstance().stopConnection()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDataReceived(commend: String, data: String) {

    }

    override fun onDisconnected(status: Int, newState: Int) {
        // Once finish() has run, isFinishing is true, so later disconnect callbacks do not repeat
        // the toast or finish. The toast is posted through runOnUiThread, while finish() is called
        // on the callback's own thread.
        if (newState != APOLLO_Q10_CONNECTED) {
            if (!isFinishing) {
                runOnUiThread {
                    ToastUtils.show(this, R.string.ble_disconnect)
                }
                finish()
            }
        }
    }
}
