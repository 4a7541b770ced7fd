/*
 * Gives every screen one lifecycle path. onCreate applies the constructor settings, runs the init
 * hooks in a fixed order, registers for Bluetooth adapter changes and, when the screen asks and
 * Bluetooth is on, binds the Bluetooth service. Messages from the bound service go through a
 * main-thread handler into overridable hooks, and boundService holds the service until the
 * connection is released. A BehaviorSubject records each lifecycle event so that Rx streams can be
 * ended at a chosen one. onDestroy undoes the receiver, the binding and the loading dialog that
 * onCreate and showLoading set up.
 */
package com.renletra.common.base.activity

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.bleservice.GAIAGATTBLEService
import com.renletra.tronsmart.ble.upgrade.service.BluetoothService
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.mode.uploadConnectInfo
import com.renletra.tronsmart.http.proxy.HttpCallBack
import com.renletra.tronsmart.utils.Flex
import com.renletra.tronsmart.utils.StatusBarUtils
import com.renletra.tronsmart.view.dialog.ProgressDialog
import com.renletra.tronsmart.widget.swipebacklayout.SwipeBackActivityHelper
import com.trello.rxlifecycle2.LifecycleTransformer
import com.trello.rxlifecycle2.RxLifecycle
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.subjects.BehaviorSubject

/**
 * Base of every screen. The constructor says what the screen needs and onCreate does it: the layout,
 * the status bar, click wiring of the given ids to onClick, then the screen's init hook.
 *
 * Screens pass the same settings under several names: clickIds/optimizeImageView (views whose taps go
 * to onClick), isCanBack/swipeBackEnable (swipe from the left edge closes the screen),
 * statusBarColor/themeColor/statusBarAlpha (status bar colour; 0 = transparent),
 * lightStatusBar/isLightStatusBar (dark status bar icons), immersive/translucentStatusBar (content drawn
 * under the status bar), bindService/bindUpgradeService (bind the Bluetooth service).
 */
abstract class BaseActivity(
    @LayoutRes private val layoutRes: Int = 0,
    private val clickIds: IntArray = IntArray(0),
    private val isCanBack: Boolean = false,
    private val statusBarColor: Int? = null,
    private val lightStatusBar: Boolean = false,
    private val immersive: Boolean = false,
    private val requestCode: Int = 0,
    private val isStartActivity: Boolean = false,
    private val swipeBackEnable: Boolean = false,
    private val bindService: Boolean = false,
    private val bindUpgradeService: Boolean = false,
    private val themeColor: Int? = null,
    private val statusBarAlpha: Int? = null,
    private val translucentStatusBar: Boolean = false,
    private val isLightStatusBar: Boolean = false,
    private val optimizeImageView: IntArray = IntArray(0)
) : AppCompatActivity(), View.OnClickListener {

    /** One click id given as a plain Int. */
    constructor(@LayoutRes layoutRes: Int, clickId: Int) : this(layoutRes, intArrayOf(clickId))

    /**
     * Holds the latest lifecycle event. A stream made with bindUntilEvent completes when this
     * subject emits the chosen event.
     */
    private val lifecycleSubject = BehaviorSubject.create<ActivityEvent>()
    /**
     * Created by the first showLoading and reused after that. It stays null if no spinner was ever
     * shown.
     */
    private var loadingDialog: ProgressDialog? = null
    /**
     * Set only when isSwipeBackEnabled was true in onCreate. onPostCreate skips it when it is
     * null.
     */
    private var swipeBackHelper: SwipeBackActivityHelper? = null

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onBleStateChanged()
            // EXTRA_STATE falls back to ERROR when it is missing, so only an explicit STATE_ON
            // reaches onBluetoothEnabled. onBleStateChanged runs for every transition, including
            // turning off.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                onBluetoothEnabled()
            }
        }
    }

    /**
     * Passes every message of the bound Bluetooth service to the screen: handleMessage and
     * handleServiceMessage get each one; 4 (device ready) also means onDataReady/onBleReady, and 6 with
     * arg1 11 and state 0 (disconnected) means onBleLost.
     */
    private val serviceMessageHandler = Handler(Looper.getMainLooper()) { msg ->
        handleMessage(msg)
        // Both generic hooks get every message before the typed hooks below run.
        handleServiceMessage(msg)
        if (msg.what == GAIAGATTBLEService.GAIA_READY) {
            onDataReady()
            onBleReady()
        } else if (msg.what == GAIAGATTBLEService.GATT_MESSAGE && msg.arg1 == GAIAGATTBLEService.GATT_STATE &&
            msg.obj == GAIAGATTBLEService.STATE_DISCONNECTED) {
            onBleLost()
        }
        // Returning true marks the message as consumed by this callback.
        true
    }

    /**
     * boundService is non-null only between a connect and its release. serviceBound tracks the
     * bindService call itself, and it stays true after a service crash, so no second binding is
     * made.
     */
    private var boundService: BluetoothService? = null
    private var serviceBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type leaves the screen unconnected, and no hooks run.
            val connected = (binder as? GAIAGATTBLEService.LocalBinder)?.service ?: return
            // Stored before the hooks run, so they can already reach the service through mService.
            // The handler added next is removed again in releaseService.
            boundService = connected
            connected.addHandler(serviceMessageHandler)
            // The connect hooks run in this order: bindGaiaService, onServiceConnected,
            // onUpgradeServiceConnected.
            bindGaiaService()
            onServiceConnected()
            onUpgradeServiceConnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The platform calls this when the service's process goes away, not on unbind. The
            // binding stays in place, so onServiceConnected can come again once the service
            // restarts.
            releaseService()
        }
    }

    /** The bound Bluetooth service, null until bound (a platform type: screens call it with and without ?.). */
    val mService get() = Flex.of<BluetoothService>(boundService)

    @get:JvmName("serviceFlex")
    val service get() = Flex.of<BluetoothService>(boundService)

    val bluetoothService get() = Flex.of<BluetoothService>(boundService)

    /** Binds the Bluetooth service, which connects to the address saved in GaiaControlPreferences. */
    fun bindBluetoothService() {
        // When bindService fails it returns false, serviceBound stays false, and a later call
        // tries again.
        if (serviceBound) return
        serviceBound = bindService(Intent(this, GAIAGATTBLEService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun startBluetoothService() = bindBluetoothService()

    fun connectService() = bindBluetoothService()

    /** Binds the Bluetooth service if Bluetooth is on. */
    fun checkBluetoothState() {
        // With Bluetooth off nothing happens here. The state receiver can bind later, when the
        // adapter reports STATE_ON.
        if (isBluetoothOn()) bindBluetoothService()
    }

    /**
     * Returns false when there is no Bluetooth manager or no adapter.
     */
    private fun isBluetoothOn(): Boolean =
        (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled == true

    private fun releaseService() {
        // Returns at once when nothing is connected. This way the disconnect hooks run once per
        // connection, even if both the system callback and unbindBluetoothService reach this
        // method.
        val released = boundService ?: return
        released.removeHandler(serviceMessageHandler)
        onServiceDisconnected()
        onUpgradeServiceDisconnected()
        // Cleared last, so the disconnect hooks can still reach the service.
        boundService = null
    }

    private fun unbindBluetoothService() {
        if (!serviceBound) return
        // unbindService does not call onServiceDisconnected, so the release and its hooks run here
        // first.
        releaseService()
        unbindService(serviceConnection)
        serviceBound = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(ActivityEvent.CREATE)
        if (isSwipeBackEnabled()) {
            swipeBackHelper = SwipeBackActivityHelper(this).apply { onActivityCreate() }
        }
        // With layoutRes 0 no content is set here, so the click wiring and the tv_title lookup
        // below find no views.
        if (layoutRes != 0) setContentView(layoutRes)
        // Runs after setContentView because the style looks up R.id.toolbar in the layout.
        applyStatusBarStyle()
        // The two arrays are joined. An id that is not in the layout is skipped, and the same id
        // listed twice just sets the same listener twice.
        for (id in clickIds + optimizeImageView) {
            findViewById<View>(id)?.setOnClickListener(this)
        }
        initToolbar()
        initView()
        initViews()
        setupViews()
        initUi()
        initPage()
        initData()
        updateDeviceRecord()
        // A null from title() leaves tv_title as the layout or an init hook left it.
        title()?.let { findViewById<TextView>(R.id.tv_title)?.text = it }
        // The network is checked only once, here; later changes are not watched.
        if (!isNetworkAvailable()) showNetError()
        // Registered on every create, which matches the unconditional unregisterReceiver in
        // onDestroy.
        registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        if (needBindService() && isBluetoothOn()) bindBluetoothService()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        swipeBackHelper?.onPostCreate()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(ActivityEvent.START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleSubject.onNext(ActivityEvent.RESUME)
    }

    override fun onPause() {
        // PAUSE, STOP and DESTROY are emitted before the super call, so streams bound to them end
        // before the platform callback runs.
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY)
        dismissLoading()
        unregisterReceiver(bluetoothStateReceiver)
        unbindBluetoothService()
        super.onDestroy()
    }

    /** Status bar colour, icon shade and drawing under the bar, as the constructor asked. */
    internal fun applyStatusBarStyle() {
        // Precedence is statusBarColor, then themeColor, then statusBarAlpha. For example,
        // statusBarAlpha 128 alone gives Color.argb(128, 0, 0, 0), a half-opaque black.
        val color = statusBarColor ?: themeColor ?: statusBarAlpha?.let { Color.argb(it, 0, 0, 0) }
        if (color != null) StatusBarUtils.paint(this, color)
        val decor = window.decorView
        // When neither light flag is set, the light-icon flag is cleared explicitly, so it does
        // not stay on from an earlier style.
        decor.systemUiVisibility = if (lightStatusBar || isLightStatusBar) {
            decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        // statusBarAlpha 0 gives argb(0, 0, 0, 0), whose alpha is 0, so the content is laid out
        // under the bar. A colour of alpha 128 is not transparent.
        val transparent = color != null && Color.alpha(color) == 0
        if (immersive || translucentStatusBar || transparent) {
            StatusBarUtils.layOutUnderBar(this)
            // the toolbar keeps clear of the bar unless the screen is meant to be full bleed
            if (!immersive) StatusBarUtils.addOffset(findViewById(R.id.toolbar))
        }
    }

    private fun isNetworkAvailable(): Boolean {
        // When there is no active network, activeNetworkInfo is null and the result is false.
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    // ---- hooks: each screen overrides the one it uses; onCreate calls them in this order ----

    open fun initToolbar() {}

    open fun initView() {}

    open fun initViews() {}

    open fun setupViews() {}

    open fun initUi() {}

    open fun initPage() {}

    open fun initData() {}

    open fun updateDeviceRecord() {}

    /** Not called by the base; a screen calls it itself. */
    open fun setupListeners() {}

    /** Called when there is no network at start. */
    open fun showNetError() {}

    /**
     * Taps on the wired ids land here and do nothing unless a screen overrides this method.
     */
    override fun onClick(v: View) {}

    /** Text for tv_title; null leaves the layout's own. */
    open fun title(): CharSequence? = null

    /** The screen's label from the manifest. */
    fun defaultTitle(): CharSequence? = getTitle()

    open fun isSwipeBackEnabled(): Boolean = isCanBack || swipeBackEnable

    // ---- helpers ----

    /**
     * The screens assign looked-up views to non-null types (val v: TextView = findViewById(id)); this
     * returns the view with the caller's type, as older SDKs did.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View?> findViewById(id: Int): T = super.findViewById<View>(id) as T

    fun getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

    /**
     * For example, bindUntilEvent(DESTROY) ends the stream in onDestroy, before super.onDestroy
     * runs.
     */
    fun <T> bindUntilEvent(event: ActivityEvent): LifecycleTransformer<T> =
        RxLifecycle.bindUntilEvent(lifecycleSubject, event)

    fun <T> bindUntil(event: ActivityEvent): LifecycleTransformer<T> = bindUntilEvent(event)

    /** Shows the one loading spinner of this screen, if not already showing. */
    fun showLoading() {
        // Nothing is shown once the screen is finishing.
        if (isFinishing) return
        val dialog = loadingDialog ?: ProgressDialog(this).also { loadingDialog = it }
        // Calling again while the dialog is showing does nothing, so spinners never stack.
        if (!dialog.isShowing) dialog.show()
    }

    fun showDownloading() = showLoading()

    fun dismissLoading() {
        loadingDialog?.let { if (it.isShowing) it.dismiss() }
    }

    fun hideLoading() = dismissLoading()

    fun hideProgress() = dismissLoading()

    /** The tag this screen's HTTP requests are filed under. */
    val requestTag: String
        get() = javaClass.simpleName

    fun requestOwner(): String = requestTag

    /** Uploads a connection log (state 1 connected, 0 failed); its answer is not needed. */
    fun sendRequest(request: OTARequest) {
        // Both callbacks are empty, so success and failure alike are ignored.
        uploadConnectInfo(requestTag, request, object : HttpCallBack<BaseInfo<String>>() {
            override fun onSuccess(result: BaseInfo<String>) {}

            override fun onFailure(code: Int, msg: String?) {}
        })
    }

    fun postRequest(request: OTARequest) = sendRequest(request)

    fun reportRequest(request: OTARequest) = sendRequest(request)

    fun sendOtaRequest(request: OTARequest) = sendRequest(request)

    // ---- log tags: every name gives the class name ----

    fun logTag(): String = javaClass.simpleName

    /**
     * These names are open separately, so overriding one changes only that name; the others still
     * give the class name.
     */
    open fun getTag(): String = logTag()

    open fun getLogTag(): String = logTag()

    open fun tag(): String = logTag()

    /**
     * The JVM getter is renamed because its default name, getTag, would clash with the getTag()
     * function above.
     */
    @get:JvmName("tagValue")
    val tag: String
        get() = logTag()

    /**
     * Renamed for the same reason: the default getter name would clash with getLogTag().
     */
    @get:JvmName("logTagValue")
    val logTag: String
        get() = logTag()

    fun serviceLogTag(): String = logTag()

    fun getMYTAG(): String = logTag()

    /**
     * Computed once, at construction. javaClass is the runtime class, so a subclass gets its own
     * name even though the field is set here in the base.
     */
    protected val TAG: String = javaClass.simpleName

    // ---- Bluetooth: hooks the screens override ----

    /** Whether the screen binds the Bluetooth service at start and once Bluetooth is switched on. */
    open fun needBindService(): Boolean = bindService || bindUpgradeService

    /**
     * Returning true lets onBluetoothEnabled bind the service even when needBindService is false.
     */
    open fun isAutoConnectEnabled(): Boolean = false

    /** Bluetooth was switched on. */
    open fun onBluetoothEnabled() {
        // Called by the state receiver on STATE_ON. A repeat call while bound does nothing,
        // because bindBluetoothService checks serviceBound.
        if (needBindService() || isAutoConnectEnabled()) bindBluetoothService()
    }

    /** The Bluetooth adapter changed state. */
    open fun onBleStateChanged() {}

    open fun onServiceConnected() {}

    open fun onServiceDisconnected() {}

    open fun onUpgradeServiceConnected() {}

    open fun onUpgradeServiceDisconnected() {}

    open fun bindGaiaService() {}

    open fun onDataReady() {}

    open fun onBleReady() {}

    open fun onBleLost() {}

    open fun handleMessage(msg: Message) {}

    open fun handleServiceMessage(msg: Message) {}

    /**
     * Nothing in this class calls onConnected or onDeviceConnected.
     */
    open fun onConnected() {}

    open fun onDeviceConnected() {}
}

/**
 * Both aliases name the same class, so a screen declared with either one gets every setting and
 * hook above.
 */
typealias BaseActivity2 = BaseActivity

typealias BaseBleActivity = BaseActivity
