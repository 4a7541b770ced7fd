/*
 * Hosts the Studio device's three pages (home, equalizer and controller) in a tabbed pager and
 * makes sure a "Studio" card is in the device list kept in shared preferences. initData binds the
 * pager and tabs, calls initStudio, then reads the saved list as JSON, appends the card only if
 * none is named "Studio", and writes the list back. releaseStudio in onDestroy is the counterpart
 * of initStudio. The fragments are built once with the activity, and the pager adapter serves
 * those same instances.
 */
package com.renletra.tronsmart.ui.activity.earphone

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import androidx.fragment.app.FragmentPagerAdapter
import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.initStudio
import com.renletra.tronsmart.ble.releaseStudio
import com.renletra.tronsmart.commons.BleDevices
import com.renletra.tronsmart.ui.fragment.earphone.studio.EqualizerStudioFragment
import com.renletra.tronsmart.ui.fragment.earphone.studio.HomeStudioFragment
import com.renletra.tronsmart.widget.NoScrollViewPager
import com.renletra.tronsmart.widget.viewpagercard.CardItem
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.ui.fragment.earphone.studio.ControllerStudioFragment
import com.renletra.tronsmart.utils.UserManager

class SpeakerStudioActivity : BaseActivity(R.layout.activity_earphone, isCanBack = true) {
    /**
     * Icons are matched to tabs by index, so this order must follow the order of fragments: home,
     * equalizer, controller.
     */
    private val tabIcon = arrayListOf(R.drawable.selector_tab_home, R.drawable.selector_tab_equalizer, R.drawable.selector_tab_controller)
    private val controllerFragment = ControllerStudioFragment.newInstance()
    private val homeFragment = HomeStudioFragment.newInstance()
    private val equalizerFragment = EqualizerStudioFragment.newInstance()
    private val fragments = arrayListOf(homeFragment, equalizerFragment, controllerFragment)
    /**
     * Built on first access in bindViews; it wraps the fixed fragments list, so page positions 0
     * to 2 map to home, equalizer and controller.
     */
    private val mPagerAdapter: EarphonePagerAdapter by lazy {
        EarphonePagerAdapter(
            supportFragmentManager,
            fragments
        )
    }

    override fun initData() {
        bindViews()
        initListeners()
        // Paired with releaseStudio in onDestroy.
        initStudio()

        val data = readBleDevices()
        // With nothing stored yet, an empty list is used, so the first run saves a list holding
        // only the Studio card.
        val list = data ?: BleDevices(arrayListOf())
        // The Studio entry is added to the saved devices only once
        if (list.devices.any { it.name == "Studio" }) return
        list.devices.add(CardItem("Studio", System.currentTimeMillis(), 5))
        // A BleDevices object takes the else branch of saveBleDevices and is written as JSON under
        // key_ble_device, replacing the previous value.
        saveBleDevices(list)
    }

    private fun bindViews() {
        val viewPager: NoScrollViewPager = findViewById(R.id.view_pager)
        val tabLayout: TabLayout = findViewById(R.id.tab_layout)
        viewPager.adapter = mPagerAdapter
        // setupWithViewPager builds one tab per adapter page, so the custom icon views must be set
        // after this call or they would be lost.
        tabLayout.setupWithViewPager(viewPager, true)

        (0..(tabLayout.tabCount - 1)).forEach {
            // The tab index also indexes tabIcon, so more pages than icons would throw
            // IndexOutOfBoundsException.
            tabLayout.getTabAt(it)?.customView = createTabView(tabIcon[it])
        }
        // With three pages, a limit of 3 keeps all of them attached, so switching tabs does not
        // recreate them.
        viewPager.offscreenPageLimit = 3
        viewPager.currentItem = 0
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }
        })
    }

    private fun createTabView(resId: Int): View {
        // Inflated with no parent; TabLayout attaches the view when it is set as the custom view.
        val view = layoutInflater.inflate(R.layout.item_earphone_tab, null)
        view.findViewById<ImageView>(R.id.iv_content).setImageResource(resId)
        return view
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseStudio()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the screen closes whenever no user is held by UserManager.
        if (UserManager.getUser() == null) finish()
    }

    private fun initListeners() {

    }

    private fun readBleDevices(): BleDevices? {
        val json = App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE)
            .getString("key_ble_device", null)
        // Both a missing value and an empty string give null, which initData treats as having no
        // saved devices.
        return if (json != null && json.isNotEmpty()) Gson().fromJson(json, BleDevices::class.java) else null
    }

    // Stores the value by its type; other objects are saved as JSON
    private fun saveBleDevices(value: Any?) {
        val editor = App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).edit()
        when (value) {
            // Null removes the key rather than storing an empty value.
            null -> editor.remove("key_ble_device")
            is String -> editor.putString("key_ble_device", value)
            is Int -> editor.putInt("key_ble_device", value)
            is Boolean -> editor.putBoolean("key_ble_device", value)
            else -> editor.putString("key_ble_device", Gson().toJson(value))
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later readBleDevices sees the new list.
        editor.apply()
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment is attached yet for that position;
     * it always returns one of the given instances.
     */
    class EarphonePagerAdapter(fm: FragmentManager, private val fragments: List<BaseFragment>) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): BaseFragment = fragments[position]

        override fun getCount(): Int = fragments.size
    }
}
