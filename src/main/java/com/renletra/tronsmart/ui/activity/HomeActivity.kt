/*
 * Runs the home screen: a card pager of five speaker models, a navigation drawer listing saved
 * speakers and help entries, and an app update check. Saved speakers are a Gson-serialised
 * BleDevices stored under "key_ble_device" in the "shared_ble_file" preferences, and each entry's
 * status (0, 1, 2, 4 or 5) picks one drawer row. Drawer close icons delete entries by status and
 * write the JSON back, then the rows are redrawn from storage. setupViews builds everything in
 * order: toolbar, permissions, cards, pager, drawer header, then the presenter. The presenter
 * reports through onAppInfoLoaded and onCheckFinished, and checkingUpdate tells a manual check
 * from the startup check.
 */
package com.renletra.tronsmart.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.contract.HomePresenter
import com.renletra.tronsmart.contract.HomeView
import com.renletra.tronsmart.contract.presenter.HomePresenterImpl
import com.renletra.tronsmart.permission.PermissionRequester
import com.renletra.tronsmart.utils.DeviceUtils
import com.renletra.tronsmart.utils.LocationUtils
import com.renletra.tronsmart.utils.PreferenceUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.widget.dialog.UpdateDialog
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.commons.BleDevices
import com.renletra.tronsmart.http.commons.entities.response.APPInfo
import com.renletra.tronsmart.ui.activity.help.AboutUsActivity
import com.renletra.tronsmart.ui.activity.help.CustomerActivity
import com.renletra.tronsmart.ui.activity.help.FaqDeviceActivity
import com.renletra.tronsmart.ui.activity.help.HelpActivity
import com.renletra.tronsmart.ui.activity.help.LanguageActivity
import com.renletra.tronsmart.ui.activity.help.NoDeviceActivity
import com.renletra.tronsmart.ui.activity.scan.air.ScanBleAirActivity
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleApolloActivity
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleApolloQ10Activity
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleSpunkyActivity
import com.renletra.tronsmart.ui.activity.scan.studio.ScanStudioActivity
import com.renletra.tronsmart.widget.viewpagercard.CardItem
import com.renletra.tronsmart.widget.viewpagercard.ShadowTransformer
import com.renletra.tronsmart.widget.viewpagercard.adapter.HomeCardAdapter
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.trello.rxlifecycle2.android.ActivityEvent

/**
 * The id array holds exactly the four views that the onClick override below handles.
 */
class HomeActivity : BaseActivity(
    R.layout.activity_home,
    intArrayOf(R.id.btn_connect, R.id.tv_no_device, R.id.ll_head, R.id.ll_speaker),
    requestCode = 0,
    isStartActivity = true
), HomeView {

    private val cardAdapter = HomeCardAdapter()
    private lateinit var transformer: ShadowTransformer
    /**
     * This is the pager index 0..4, not a device status: page 3 is the status-4 card and page 4 is
     * the status-5 card.
     */
    private var currentPage = 0
    private lateinit var spunkyLayout: View
    private lateinit var apolloLayout: View
    private lateinit var apolloQ10Layout: View
    private lateinit var apolloAirLayout: View
    private lateinit var studioLayout: View
    /**
     * This is true only after the drawer's check entry is tapped; a manual check shows the update
     * dialog even for an ignored version and shows a toast when already current.
     */
    private var checkingUpdate = false
    private lateinit var myDeviceIcon: ImageView
    /**
     * The only assignment is in setPresenter, so that must have run before any mPresenter.start()
     * call or the lateinit access throws.
     */
    private lateinit var mPresenter: HomePresenter


    /**
     * This starts expanded and is overwritten by updateDeviceListExpanded, which turns it false
     * whenever no saved device produced a visible row.
     */
    private var deviceListExpanded = true
    /**
     * A single listener serves every drawer header view, covering navigation, the update check,
     * collapsing the list and the per-device close icons.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.ll_my_device -> {
                    // Collapsing hides every row. Expanding re-reads storage and falls back to
                    // collapsed when nothing is saved.
                    deviceListExpanded = !deviceListExpanded
                    updateDeviceViews()
                }
                R.id.ll_about_us -> {
                    val intent = Intent(this@HomeActivity, AboutUsActivity::class.java)
                    startActivity(intent)
                }
                R.id.ll_spunky -> {
                    startActivity(Intent(this@HomeActivity, ScanBleSpunkyActivity::class.java))
                }
                R.id.ll_apollo -> {
                    startActivity(Intent(this@HomeActivity, ScanBleApolloActivity::class.java))
                }
                R.id.ll_apollo_q10 -> {
                    startActivity(Intent(this@HomeActivity, ScanBleApolloQ10Activity::class.java))
                }
                R.id.ll_apollo_air -> {
                    startActivity(Intent(this@HomeActivity, ScanBleAirActivity::class.java))
                }
                R.id.ll_studio -> {
                    startActivity(Intent(this@HomeActivity, ScanStudioActivity::class.java))
                }
                R.id.ll_customer -> {
                    startActivity(Intent(this@HomeActivity, CustomerActivity::class.java))
                }
                R.id.ll_language -> {
                    startActivity(Intent(this@HomeActivity, LanguageActivity::class.java))
                }
                R.id.ll_faq -> {
                    startActivity(Intent(this@HomeActivity, FaqDeviceActivity::class.java))
                }
                R.id.ll_check -> {
                    // The loading indicator is dismissed by onAppInfoLoaded or onCheckFinished.
                    showLoading()
                    mPresenter.start()
                    checkingUpdate = true
                }
                R.id.iv_spunky_close -> {
                    // The close icons pass statuses 0, 1, 2, 4 and 5, which match the values
                    // updateDeviceViews maps to the same rows. The row is hidden here because
                    // updateDeviceViews only ever makes rows visible. For example, if the only
                    // saved device has status 0, it is removed, the list becomes empty, and the
                    // drawer collapses with the right arrow.
                    removeDeviceByStatus(0)
                    spunkyLayout.visibility = View.GONE
                    updateDeviceViews()
                }
                R.id.iv_apollo_close -> {
                    removeDeviceByStatus(1)
                    apolloLayout.visibility = View.GONE
                    updateDeviceViews()
                }
                R.id.iv_apollo_q10_close -> {
                    removeDeviceByStatus(2)
                    apolloQ10Layout.visibility = View.GONE
                    updateDeviceViews()
                }
                R.id.iv_apollo_air_close -> {
                    removeDeviceByStatus(4)
                    apolloAirLayout.visibility = View.GONE
                    updateDeviceViews()
                }
                R.id.iv_studio_close -> {
                    removeDeviceByStatus(5)
                    studioLayout.visibility = View.GONE
                    updateDeviceViews()
                }
            }
        }
    }
    /**
     * This removes every stored entry whose status matches, not only the first. When the key is
     * missing or empty, nothing is read or written.
     */
    private fun removeDeviceByStatus(status: Int) {
        val sp = getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE)
        val devicesJson = sp.getString("key_ble_device", null)

        val devices: BleDevices? =
            if (devicesJson != null && devicesJson.isNotEmpty()) {
                Gson().fromJson(devicesJson, BleDevices::class.java)
            } else {
                null
            }

        if (devices != null) {
            // An explicit iterator lets entries be removed during the loop without a
            // ConcurrentModificationException.
            val it = devices.devices.iterator()
            while (it.hasNext()) {
                val item = it.next()
                if (item.status == status) {
                    it.remove()
                }
            }

            val editor = getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).edit()
            // Stored according to the value's type; any other object is saved as JSON
            val value: Any? = devices
            if (value == null) {
                editor.remove("key_ble_device")
            } else if (value is String) {
                editor.putString("key_ble_device", value)
            } else if (value is Int) {
                editor.putInt("key_ble_device", value)
            } else if (value is Boolean) {
                editor.putBoolean("key_ble_device", value)
            } else {
                editor.putString("key_ble_device", Gson().toJson(value))
            }
            // apply() writes asynchronously, but the in-memory preferences are updated at once, so
            // the immediate re-read in updateDeviceViews sees the removal.
            editor.apply()
        }
    }

    @SuppressLint("CheckResult")
    override fun setupViews() {
        ToolbarHelper.setupToolbar(
            this, findViewById<ViewGroup>(R.id.toolbar), null, false, null, 15, R.color.account_bg_color,
            View.OnClickListener {
                findViewById<DrawerLayout>(R.id.drawer).openDrawer(findViewById<NavigationView>(R.id.navigation))
            },
            0, R.drawable.icon_menu, null, null, R.color.white, 0, null, null
        )

        // The permission result is ignored. Binding to DESTROY ends the subscription with the
        // activity.
        PermissionRequester(this)
            .request(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe { }

        // The third argument follows the same 0, 1, 2, 4, 5 sequence as the saved-device status
        // codes, while the list position gives the pager index 0..4.
        cardAdapter.addItem(CardItem(getString(R.string.spunky_beat), 0, 0))
        cardAdapter.addItem(CardItem(getString(R.string.apollo_bold), 0, 1))
        cardAdapter.addItem(CardItem(getString(R.string.apollo_q10), 0, 2))
        cardAdapter.addItem(CardItem(getString(R.string.air_air), 0, 4))
        cardAdapter.addItem(CardItem(getString(R.string.tron_studio), 0, 5))

        initPager()
        setupNavigationHeader()

        // The presenter object is not kept here; mPresenter is set only through setPresenter,
        // which start() on the next line depends on.
        HomePresenterImpl(this)
        mPresenter.start()


        // Clearing the flag makes the startup check silent: no toast when up to date, and ignored
        // versions stay hidden.
        checkingUpdate = false
        updateTabColors()
        updateDeviceViews()
    }

    /**
     * This opens the scan screen for the card shown. currentPage is updated by onPageSelected, and
     * any index outside 0..4 does nothing.
     */
    private fun startScanActivity() {
        when (currentPage) {
            0 -> {
                startActivity(Intent(this@HomeActivity, ScanBleSpunkyActivity::class.java))
            }
            1 -> {
                startActivity(Intent(this@HomeActivity, ScanBleApolloActivity::class.java))
            }
            2 -> {
                startActivity(Intent(this@HomeActivity, ScanBleApolloQ10Activity::class.java))
            }
            3 -> {
                startActivity(Intent(this@HomeActivity, ScanBleAirActivity::class.java))
            }
            4 -> {
                startActivity(Intent(this@HomeActivity, ScanStudioActivity::class.java))
            }
        }
    }

    private fun setupNavigationHeader() {
        val nv = findViewById<NavigationView>(R.id.navigation)
        // All drawer rows, the version and the device id live in the first header view, not in the
        // menu.
        val headView = nv.getHeaderView(0)
        val version = headView.findViewById<TextView>(R.id.tv_version)
        val deviceId = headView.findViewById<TextView>(R.id.tv_device_id)

        headView.findViewById<View>(R.id.ll_my_device).setOnClickListener(clickListener)
        headView.findViewById<View>(R.id.ll_customer).setOnClickListener(clickListener)
        headView.findViewById<View>(R.id.ll_check).setOnClickListener(clickListener)
        headView.findViewById<View>(R.id.ll_about_us).setOnClickListener(clickListener)
        headView.findViewById<View>(R.id.ll_language).setOnClickListener(clickListener)
        headView.findViewById<View>(R.id.ll_faq).setOnClickListener(clickListener)

        headView.findViewById<View>(R.id.iv_apollo_close).setOnClickListener(clickListener)
        headView.findViewById<View>(R.id.iv_spunky_close).setOnClickListener(clickListener)
        headView.findViewById<View>(R.id.iv_apollo_q10_close).setOnClickListener(clickListener)
        headView.findViewById<View>(R.id.iv_apollo_air_close).setOnClickListener(clickListener)
        headView.findViewById<View>(R.id.iv_studio_close).setOnClickListener(clickListener)

        spunkyLayout = headView.findViewById(R.id.ll_spunky)
        apolloLayout = headView.findViewById(R.id.ll_apollo)
        apolloQ10Layout = headView.findViewById(R.id.ll_apollo_q10)
        apolloAirLayout = headView.findViewById(R.id.ll_apollo_air)
        studioLayout = headView.findViewById(R.id.ll_studio)

        spunkyLayout.setOnClickListener(clickListener)
        apolloLayout.setOnClickListener(clickListener)
        apolloQ10Layout.setOnClickListener(clickListener)
        apolloAirLayout.setOnClickListener(clickListener)
        studioLayout.setOnClickListener(clickListener)

        myDeviceIcon = headView.findViewById(R.id.iv_my_device)

        // The version text comes from the installed package info, not from the update check.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        version.text = getString(R.string.version, versionName)

        // The ID line is hidden when no device id is available.
        if (DeviceUtils.getDeviceId(this) != null) {
            deviceId.text = "ID:${DeviceUtils.getDeviceId(this)}"
        } else {
            deviceId.visibility = View.GONE
        }
    }

    private fun initPager() {
        setupViewPager()
    }

    private fun setupViewPager() {
        // The transformer and the adapter are created against the same pager and adapter so the
        // card shadows follow scrolling.
        transformer = ShadowTransformer(findViewById<ViewPager>(R.id.vp_content), cardAdapter)
        transformer.enableScaling(true)

        findViewById<ViewPager>(R.id.vp_content).setPageTransformer(true, transformer)
        findViewById<ViewPager>(R.id.vp_content).adapter = cardAdapter
        // Two pages are kept on each side of the current one, so the neighbouring cards stay built
        // for the transformer.
        findViewById<ViewPager>(R.id.vp_content).offscreenPageLimit = 2

        cardAdapter.setCallback(object : HomeCardAdapter.NotifyCallback{

            // A tap on any card starts the scan screen for currentPage, not necessarily for the
            // card tapped.
            override fun clickCallback() {
                startScanActivity()
            }

            override fun deleteCallback() {

            }
        })

        findViewById<ViewPager>(R.id.vp_content).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageSelected(position: Int) {
                // Besides the banner image, this index drives startScanActivity and
                // updateTabColors.
                currentPage = position
                when (currentPage) {
                    0 -> findViewById<ImageView>(R.id.iv_spunky).setImageResource(R.drawable.ic_spunky)
                    1 -> findViewById<ImageView>(R.id.iv_spunky).setImageResource(R.drawable.ic_apollo)
                    2 -> findViewById<ImageView>(R.id.iv_spunky).setImageResource(R.drawable.ic_q10_bg)
                    3 -> findViewById<ImageView>(R.id.iv_spunky).setImageResource(R.drawable.ic_air_banner)
                    4 -> findViewById<ImageView>(R.id.iv_spunky).setImageResource(R.drawable.ic_studio_banner)
                }
                updateTabColors()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
        })
    }

    /**
     * Rows are only switched to visible here, so a row for a deleted device must be hidden by the
     * caller. For example, with the list expanded and stored statuses [1, 4], the Apollo and Air
     * rows show, updated is true and the icon points down. With nothing stored, updated stays
     * false and the list collapses.
     */
    private fun updateDeviceViews() {
        if (deviceListExpanded) {
            var updated = false
            val preferences =
                getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE)
            val devicesJson = preferences.getString("key_ble_device", null)
            val devices: BleDevices? =
                if (devicesJson != null && devicesJson.isNotEmpty()) {
                    Gson().fromJson(devicesJson, BleDevices::class.java)
                } else {
                    null
                }
            if (devices != null) {
                for (device in devices.devices) {
                    if (device.status == 2) {
                        apolloQ10Layout.visibility = View.VISIBLE
                        updated = true
                    }
                    if (device.status == 1) {
                        apolloLayout.visibility = View.VISIBLE
                        updated = true
                    }

                    if (device.status == 0) {
                        spunkyLayout.visibility = View.VISIBLE
                        updated = true
                    }
                    if (device.status == 4) {
                        apolloAirLayout.visibility = View.VISIBLE
                        updated = true
                    }
                    if (device.status == 5) {
                        studioLayout.visibility = View.VISIBLE
                        updated = true
                    }
                }
            }
            updateDeviceListExpanded(updated)
        } else {
            updateDeviceListExpanded(false)
        }
    }

    /**
     * Page 4, the studio card, counts as the speaker tab. Every other page highlights the head tab
     * and its underline.
     */
    private fun updateTabColors() {
        if (currentPage == 4) {
            findViewById<TextView>(R.id.tv_head).setTextColor(resources.getColor(R.color.text_content_color))
            findViewById<TextView>(R.id.tv_speaker).setTextColor(resources.getColor(R.color.text_update))
            findViewById<View>(R.id.view_speaker).visibility = View.VISIBLE
            findViewById<View>(R.id.view_head).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.tv_speaker).setTextColor(resources.getColor(R.color.text_content_color))
            findViewById<TextView>(R.id.tv_head).setTextColor(resources.getColor(R.color.text_update))
            findViewById<View>(R.id.view_head).visibility = View.VISIBLE
            findViewById<View>(R.id.view_speaker).visibility = View.INVISIBLE
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(findViewById<NavigationView>(R.id.navigation))) {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(findViewById<NavigationView>(R.id.navigation))
        } else {
            super.onBackPressed()
        }
    }

    override fun title() = defaultTitle()

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_connect -> startScanActivity()
            R.id.tv_no_device -> startActivity(Intent(this@HomeActivity, NoDeviceActivity::class.java))
            R.id.ll_head -> {
                scrollToPage(0)
                updateTabColors()
            }
            R.id.ll_speaker -> {
                // There are only five cards, and ViewPager clamps an index past the end to the
                // last card, so this lands on page 4. updateTabColors runs straight away, before
                // any page-change callback.
                scrollToPage(5)
                updateTabColors()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning to the home screen drops any Bluetooth connection left by a scan or device
        // screen, but only while Bluetooth is enabled.
        if (BleController.getInstance().isBlueEnable()) {
            BleController.getInstance().disconnect()
        }
    }

    override fun onCheckFinished() {
        // The help screen with the error extra opens only for a manual check; the loading
        // indicator is dismissed either way.
        if (checkingUpdate) {
            val intent = Intent(this@HomeActivity, HelpActivity::class.java)
            intent.putExtra("error", true)
            startActivity(intent)
        }
        dismissLoading()
    }

    private fun scrollToPage(page: Int) {
        findViewById<ViewPager>(R.id.vp_content).setCurrentItem(page)
    }

    /**
     * Collapsing hides all five rows. Expanding only changes the arrow, since the visible rows
     * were already set by updateDeviceViews.
     */
    private fun updateDeviceListExpanded(expanded: Boolean) {
        if (expanded) {
            myDeviceIcon.setImageResource(R.drawable.icon_down)
        } else {
            myDeviceIcon.setImageResource(R.drawable.icon_right)
            apolloLayout.visibility = View.GONE
            spunkyLayout.visibility = View.GONE
            apolloAirLayout.visibility = View.GONE
            apolloQ10Layout.visibility = View.GONE
            studioLayout.visibility = View.GONE
        }
        deviceListExpanded = expanded
    }

    override fun setPresenter(presenter: HomePresenter) {
        this.mPresenter = presenter
    }

    /**
     * A null result only dismisses loading. For example, with latest 12, installed 10 and ignored
     * 12, the startup check shows nothing because 12 is not newer than 12, while a manual check
     * shows the dialog. The ignored value defaults to 0, so when nothing has been ignored any
     * newer version shows the dialog.
     */
    override fun onAppInfoLoaded(latest: APPInfo?) {
        latest?.let {
            val current = LocationUtils.getVersionCode(this)
            if (isNewerVersion(it.number, current)) {
                val ignore = PreferenceUtils.getInt(this, "shared_ble_file", "ignore_updates_", 0)
                if (isNewerVersion(it.number, ignore) || checkingUpdate) {
                    UpdateDialog(this@HomeActivity, it, checkingUpdate).show()
                }
            } else if (checkingUpdate) {
                ToastUtils.show(this@HomeActivity, R.string.last_version)
            }
        }
        dismissLoading()
    }

    /**
     * The comparison is strict, so equal numbers do not count as newer.
     */
    private fun isNewerVersion(newVersion: Int, oldVersion: Int) = newVersion > oldVersion
}
