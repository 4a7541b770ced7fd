/*
 * Hosts the Force speaker screen with the same three-tab pager layout as the earphone screen
 * (home, equalizer, control). Here the fragments talk to the device through the BleController
 * singleton instead of a bound service. initPage builds the pager first and then subscribes to
 * Force notifications through ForceNotifyCallback, which forwards data to subscribers as
 * ForceEvent. Leaving the screen disconnects whichever device BleController reports as connected.
 */
package com.renletra.tronsmart.ui.activity.earphone

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.UUID_SERVICE_FORCE
import com.renletra.tronsmart.ble.UUID_SERVICE_NOTIFY
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.ui.fragment.earphone.spunky.HomeForceFragment
import com.renletra.tronsmart.ui.fragment.speaker.force.ControlForceFragment
import com.renletra.tronsmart.ui.fragment.speaker.force.EqualizerForceFragment
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_earphone.*

class SpeakerForceActivity : BaseActivity(R.layout.activity_earphone, statusBarColor = 0, swipeBackEnable = true) {

    // tabIcon[i] is read for tab i, so this list must stay in the same order and length as
    // fragments.
    private val tabIcon = arrayListOf(
        R.drawable.selector_tab_home,
        R.drawable.selector_tab_equalizer,
        R.drawable.selector_tab_controller
    )

    private val controlFragment = ControlForceFragment.newInstance()
    private val homeFragment = HomeForceFragment.create()
    private val equalizerFragment = EqualizerForceFragment.newInstance()
    // The index order is home, equalizer, then control.
    private val fragments = arrayListOf(homeFragment, equalizerFragment, controlFragment)

    val mPagerAdapter: EarphonePagerAdapter by lazy {
        EarphonePagerAdapter(supportFragmentManager, fragments)
    }

    // The pager makes its pages on its first layout; Force notifications are subscribed after it, so
    // HomeForceFragment is registered for the ready event.
    override fun initPage() {
        setupViewPager()
        // view_pager.post defers the subscription until the pager's queued work, including its
        // first layout, has run.
        view_pager.post { startForceNotify() }
    }

    fun setupViewPager() {
        view_pager.adapter = mPagerAdapter
        tab_layout.setupWithViewPager(view_pager, true)
        for (i in 0 until tab_layout.tabCount) {
            val tab: TabLayout.Tab? = tab_layout.getTabAt(i)
            if (tab != null) {
                val resId = tabIcon[i]
                tab.setCustomView(createTabView(resId))
            }
        }
        // A limit of 3 with three pages keeps every fragment alive across tab switches.
        view_pager.offscreenPageLimit = 3
        view_pager.currentItem = 0
        view_pager.addOnPageChangeListener(EmptyPageChangeListener())
    }

    fun startForceNotify() {
        // A new ForceNotifyCallback is created for each call, and it posts a ForceEvent for each
        // notification it receives.
        BleController.getInstance().notify(
            UUID_SERVICE_FORCE,
            UUID_SERVICE_NOTIFY,
            ForceNotifyCallback()
        )
    }

    fun createTabView(resId: Int): View {
        val tabView = layoutInflater.inflate(R.layout.item_earphone_tab, null)
        val ivContent: ImageView = tabView.findViewById(R.id.iv_content)
        ivContent.setImageResource(resId)
        return tabView
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a device that BleController reports as connected is disconnected, so a null
        // connectBle is skipped.
        val connectBle: BleDevice? = BleController.getInstance().connectBle
        if (connectBle != null) BleController.getInstance().disConnect(connectBle)
    }

    // The adapter returns the fragment instances it was given rather than making new ones.
    class EarphonePagerAdapter(fm: FragmentManager, private val fragments: List<BaseFragment>) : FragmentPagerAdapter(fm) {

        override fun getItem(i: Int): BaseFragment {
            return fragments[i]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }
}
