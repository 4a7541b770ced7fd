/*
 * Drives a firmware update of Apollo earphones from this screen. It shows the package described by
 * the "info" intent extra, downloads it through the presenter and, after a battery check, hands
 * the file to the bound Bluetooth service. The service reports back through handleMessage, which
 * splits upgrade messages (progress, confirmation requests, errors, finish) from GATT events (MTU,
 * RWCP, connection state). On a newly connected earbud, the transfer starts only after this chain:
 * MTU request, MTU 46 confirmed, RWCP enabled, then startUpgrade. Scans and timed reconnects on
 * the two Handlers find the next earbud, and every success or failure is uploaded as an OTA
 * report.
 */
package com.renletra.tronsmart.ui.activity.update

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.renletra.common.base.activity.BaseActivity2
import com.renletra.tronsmart.R
import com.renletra.tronsmart.contract.OtaPresenter
import com.renletra.tronsmart.contract.OtaView
import com.renletra.tronsmart.contract.presenter.UpgradePresenterImpl
import com.renletra.tronsmart.permission.PermissionRequester
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.StatusBarUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.view.dialog.ProgressDialog
import com.google.gson.Gson
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError

import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.GET_BATTERY_LEVEL
import com.renletra.tronsmart.ble.bleservice.GAIAGATTBLEService
import com.renletra.tronsmart.ble.commons.AirEvent
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.ble.upgrade.ApolloGaiaManager
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo
import com.renletra.tronsmart.http.download.DownloadUtil
import com.renletra.tronsmart.http.mode.uploadOtaInfo
import com.renletra.tronsmart.ui.activity.HomeActivity
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.trello.rxlifecycle2.android.ActivityEvent

import kotlinx.android.synthetic.main.activity_ota_apollo.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Screen implementing OtaView. The upgrade and download presenter talks to it through
 * setPresenter, the download callbacks and showNetError, while the Bluetooth service talks to it
 * through handleMessage.
 */
class UpdateOTAApolloActivity:BaseActivity2(R.layout.activity_ota_apollo, intArrayOf(R.id.cl_update),false,0,true, bindService = true),OtaView{



    /**
     * Set once a scan result matching the wanted name is being connected, so the same scan can't
     * start a second connection. onScanStarted clears it.
     */
    private var connecting = false
    /**
     * Name of the device connected when prepareUpgrade ran. Later events compare it with the
     * current device name to tell a different earbud from the one already upgraded.
     */
    private var deviceName:String = ""
    /**
     * Last name passed to scanForDevice. reconnect falls back to scanning for it once its attempts
     * run out.
     */
    private var targetDeviceName :String = ""
    private lateinit var presenter:OtaPresenter
    private lateinit var upgradeInfo: UpgradeInfo
    private var progressDialog:ProgressDialog? = null
    /**
     * Battery value from the intent. onClick passes it as both the left and the right level.
     */
    private var batteryLevel = 0
    private var upgradeStarted =false
    private var targetVersion = ""
    /**
     * Both Handlers are built with no Looper argument, so they post to the thread that constructs
     * the activity. onDestroy clears both of them.
     */
    private val workHandler = Handler()
    private val mainHandler = Handler()
    private var downloading = false
    private var scanRetryCount:Int = 0
    /**
     * Only 0 counts as the primary earphone in isPrimaryEarphone.
     */
    private var earphoneSide:Int = 1
    /**
     * Filled with the primary earbud's name when its upgrade finishes. While it is empty,
     * isSecondEarphoneChanged is false.
     */
    private var firstEarphoneName = ""
    private var reconnectCount = 0
    /**
     * True between an MTU 46 confirmation and the next RWCP result, which then resets it.
     */
    private var mtuReady = false
    /**
     * Set just after startUpgrade runs from a button or battery start. It lets a later RWCP result
     * on another device start the upgrade there too.
     */
    private var upgradeRequested = false

    init {
        // The instance is created during construction and not stored, so any effect comes from its
        // constructor alone.
        ApolloGaiaManager()
    }


    /**
     * The service becomes usable here, so upgrade mode is switched on and the MTU request starts
     * the MTU, RWCP and upgrade chain.
     */
    override fun onServiceConnected() {
        Log.e(logTag(),"onServiceConnected: 升级连接")
        bluetoothService.enableUpgrade(true)
        requestMtu()
    }
    override fun onServiceDisconnected() {
        bluetoothService.enableUpgrade(false)
    }
    @SuppressLint("CheckResult")
    override fun initView(){
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Leaving the screen through the toolbar aborts any transfer in progress before closing.
        val backClick = View.OnClickListener {
            bluetoothService.abortUpgrade()
            finish()
        }
        ToolbarHelper.setup(this, findViewById<ViewGroup>(R.id.toolbar), null, false, null, 15, R.color.account_bg_color, backClick, 0, R.drawable.ic_return, null, null, R.color.white, 0, null, null)
        // The instance isn't kept here. The presenter field is only assigned through setPresenter,
        // so download and release depend on that call-back having happened.
        UpgradePresenterImpl(this)
        val requester = PermissionRequester(this@UpdateOTAApolloActivity)
        // Only the result is logged; the download path in onClick asks for the same permissions
        // again and acts on the answer.
        requester.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe { granted ->
                    Logger.log(logTag(), "获取权限 $granted")
                }
        StatusBarUtils.setColor(StatusBarUtils.getColor())
        parseIntentInfo()
        setupListeners()
        iv_content.setImageResource(R.drawable.ic_apollo_)
        // Needed for apolloData to receive battery events. onDestroy unregisters it.
        EventBus.getDefault().register(this)
    }
    override fun showNetError(){
        ll_net_error.visibility = View.VISIBLE
    }

    fun showBatteryError(){
        DialogUtils.builder.create(this,null,getString(R.string.battery_error),{
            finish()
        },singleButton = true,positiveButtonText = getString(R.string.ok)).show()
    }

    fun isDownloaded():Boolean{
        return DownloadUtil.checkFile()
    }

      /**
       * Cancels the pending reconnect timer because the link is up. It re-runs the MTU chain only
       * when this is a different device from the one upgraded and either a second earbud was found
       * or this side isn't primary.
       */
      fun onBluetoothConnected(){
          mainHandler.removeCallbacks(reconnectRunnable)
          Logger.log(logTag(), "蓝牙耳机已经连接")
          if(deviceName != bluetoothService.device.name && (isSecondEarphoneChanged() || !isPrimaryEarphone())){
              Logger.log(logTag(),"第二只耳机连接初始化 第二只耳机的状态")
              requestMtu()
          }
    }

    fun showInitFailure(){
        DialogUtils.builder.create(this,null,getString(R.string.init_failure),{
            bluetoothService.abortUpgrade()
            bluetoothService.disconnectDevice()
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        },singleButton = true,positiveButtonText = getString(R.string.ok)).show()
    }



     /**
      * Without the extra, only the network error is shown and upgradeInfo stays uninitialised.
      */
     fun parseIntentInfo(){
        val strInfo = intent.getStringExtra("info")
        if(strInfo.isNullOrEmpty()){
            ll_net_error.visibility = View.VISIBLE
            cl_update.visibility = View.INVISIBLE
        }else{
            upgradeInfo = Gson().fromJson(strInfo, UpgradeInfo::class.java)
            // The download file name is set from the target version before isDownloaded checks for
            // the file.
            DownloadUtil.FILE_NAME = upgradeInfo.version
            if(isDownloaded()){
                btn_update.setText( R.string.installation)
            }else{
                btn_update.setText( R.string.download)
            }
            tv_msg.text = upgradeInfo.updateContent
            tv_version.text = getString(R.string.version_,upgradeInfo.version)
            tv_size.text =  getString(R.string.size_,upgradeInfo.packageSize)
            val version = intent.getStringExtra("version")
            batteryLevel = intent.getIntExtra("battery",0)
            // An equal installed version hides the update panel, since there is nothing to
            // install.
            if(version == upgradeInfo.version){
                cl_update.visibility = View.INVISIBLE
            }
            // This holds the installed version from the intent. The reports send it as the first
            // OTARequest field, next to the target version.
            targetVersion = version
        }
    }



    fun isPrimaryEarphone():Boolean{
        return earphoneSide == 0
    }
    /**
     * True only after the first earbud finished and the device now connected carries a different
     * name.
     */
    fun isSecondEarphoneChanged():Boolean{
        return firstEarphoneName.length > 0 && bluetoothService.device.name != firstEarphoneName
    }
    @SuppressLint("SetTextI18n")
    fun updateProgress(percent:Int){
        if(isPrimaryEarphone()){
            if(isSecondEarphoneChanged()){
                progress.progress = (percent/2) + 50
            }else{
                progress.progress = percent/2
            }
        }else{
            progress.progress = percent
        }
        btn_update.text = progress.progress.toString() + "%"
    }


    fun startUpgradeFlow(){
        startUpgrade()
        upgradeRequested = true
    }

    /**
     * After 5 s it drops the current link and scans for the second earbud by this fixed name.
     */
    fun scheduleScanRetry(){
        workHandler.postDelayed({
            bluetoothService.disconnectDevice()
            scanForDevice("Tronsmart Apollo Bold")
        },5000)
    }

    /**
     * Counts attempts from 0, so calls with the count at 0 to 3 retry the link, 4 attempts in all.
     * Each attempt re-arms the 10 s timer that calls reconnect again unless onBluetoothConnected
     * cancels it. The fifth call falls back to a fresh scan.
     */
    fun reconnect(){
        if(reconnectCount > 3){
            scanForDevice(targetDeviceName)
            return
        }
        reconnectCount++
        bluetoothService?.let {
            bluetoothService.disconnectDevice()
            bluetoothService.reconnectToDevice()
            mainHandler.postDelayed(reconnectRunnable,10 * 1000)
        }
    }

    override fun onDownloadProgress(percent:Int){
        progress.progress = percent
    }

    /**
     * 46 must match the value event 10 checks. A refusal here is only logged, so the chain simply
     * stops.
     */
    fun requestMtu():Boolean{
        val res = (bluetoothService as GAIAGATTBLEService).setMtuSize(46)
        if(!res){
            Logger.log("qdd","初始化失败 setMTUSize")
        }
        return res
    }

    private val reconnectRunnable = Runnable {
        reconnect()
    }

   private fun startUpgrade(){
       prepareUpgrade()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event:AirEvent){
        // Battery replies are read from hex characters 2–5 and 6–9, each value divided by 42 with
        // integer division, so 4200 becomes 100. The result feeds the same start check as the
        // button.
        if(QTILFeature.STATUE == event.feature && event.commands == GET_BATTERY_LEVEL && event.state){
            if(event.data.size >= 3){
                val hex = ByteUtils.toHexString(event.data)
                val left = ByteUtils.hexToInt(hex.substring(2,6))/42
                val right = ByteUtils.hexToInt(hex.substring(6,10))/42
                Logger.log("qdd","当前电量L = $left R = $right")
              checkBatteryAndStart(left,right)
            }

        }
    }

    private fun prepareUpgrade() {
        // Recorded before the transfer so that later events can tell whether a different earbud
        // has connected.
        deviceName = bluetoothService.device.name
        val file = DownloadUtil.getDownloadFile()
        if(file != null){
            // Skips the call while the service reports an upgrade running, so a repeated trigger
            // doesn't restart the transfer.
            if(!bluetoothService.isUpgrading){
                bluetoothService.startUpgrade(file)
            }
        }
    }

    private fun showUpgradeSuccess(){
        progressDialog?.dismiss()
         DialogUtils.builder.create(this,null,getString(R.string.upgrande_success),{
            bluetoothService.disconnectDevice()
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        },singleButton = true,positiveButtonText = getString(R.string.ok)).show()
        Logger.log(logTag(),"所有耳机升级成功")
        progress.progress = 100

        // The last argument is 1 for success and 0 in onUpgradeFailure. The error field is null
        // here.
        val info = OTARequest(targetVersion,upgradeInfo.version,"Apollo",null,firstEarphoneName,1)
        uploadOtaInfo(info)

    }


    @SuppressLint("CheckResult")
    override fun onClick(v: View) {
        super.onClick(v)
        // A downloaded file starts the upgrade at most once per screen, guarded by upgradeStarted.
        // Otherwise a download starts, at most one at a time because of the downloading flag,
        // which the download callbacks clear.
        if(isDownloaded()){
            if(!upgradeStarted){
                   checkBatteryAndStart(batteryLevel,batteryLevel)
                   upgradeStarted = true
            }

        }else{
            val requester = PermissionRequester(this@UpdateOTAApolloActivity)
            requester.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe { granted ->
                Logger.log(logTag(), "获取权限 $granted")
                if(granted && !downloading){
                    resetProgress()
                    presenter.download(upgradeInfo.downloadUrl)
                    downloading = true
                    showDownloading()
                }
            }
        }
    }

    /**
     * Clearing both Handlers stops pending scans, reconnects and delayed confirmations from
     * running against a destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
        workHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Upgrade mode is kept on while a transfer runs, so backgrounding the screen doesn't interrupt
     * it. onResume turns it back on.
     */
    override fun onPause() {
        super.onPause()
        if(bluetoothService != null) {
            if(!bluetoothService.isUpgrading){
                bluetoothService.enableUpgrade(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if(bluetoothService != null) {
            bluetoothService.enableUpgrade(true)
        }
    }

    /**
     * The whole scan is restarted from onScanFinished until a match connects. After 10 retries
     * without one, the upgrade fails. A match starts the connection, arms the 10 s reconnect
     * timer, resets the reconnect count and stops the scan.
     */
    fun scanForDevice(name:String){
        targetDeviceName = name
        BleController.getInstance().scan(object :BleScanCallback(){
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                if(!connecting){
                    if(scanRetryCount < 10){
                        Logger.log(logTag(),"没有搜索到设备")
                        scanForDevice(name)
                        scanRetryCount++
                    }else{
                        onUpgradeFailure("没有搜索到设备")
                    }

                }
            }

            override fun onScanStarted(success: Boolean) {
                Logger.log(logTag(),"onScanStarted \$success")
                connecting= false
            }

            override fun onScanning(result: BleDevice) {
                if(!TextUtils.isEmpty(result.name)){
                    Logger.log(logTag(),"onLeScan name = ${result.name} mac = ${result.device?.address}")
                    if(result.name == name){
                        if(!connecting){
                            connecting = true
                            bluetoothService.connectToDevice(result.mac)
                            mainHandler.postDelayed(reconnectRunnable,10 * 1000)
                             reconnectCount = 0
                            BleController.getInstance().cancelScan()
                        }
                    }
                }
            }

        })
    }



    // Answers the upgrade service's confirmation requests, most of them after a delay
    fun sendConfirmation(confirmation:Int){
        // Confirmations 1, 2 and 5 are answered after 3 s, 4 after 1 s and 3 at once. The answer
        // is always true, and any other value gets no reply.
        when (confirmation) {

            1-> {
                workHandler.postDelayed({
                    bluetoothService.sendConfirmation(confirmation,true)

                },3000)
            }

            2 -> {
                workHandler.postDelayed({
                    bluetoothService.sendConfirmation(confirmation,true)
                },3000)
            }

            3 -> {
                bluetoothService.sendConfirmation(confirmation,true)

            }

            4 -> {
                workHandler.postDelayed({
                    bluetoothService.sendConfirmation(confirmation,true)
                },1000)
            }

            5-> {
                workHandler.postDelayed({
                    bluetoothService.sendConfirmation(confirmation,true)
                },3000)
            }
        }
    }



    /**
     * May be called off the UI thread, for example from the scan callback, so the dialog is posted
     * with runOnUiThread. The report is uploaded first, with status 0 and the error text.
     */
    fun onUpgradeFailure(error:String){
        Logger.log(getLogTag(),"升级失败")
        val info = OTARequest(targetVersion,upgradeInfo.version,"Apollo",error,firstEarphoneName,0)
        uploadOtaInfo(info)
        runOnUiThread {
            DialogUtils.builder.create(this,null,getString(R.string.upgrande_failure),{
                bluetoothService.abortUpgrade()
                bluetoothService.disconnectDevice()
                startActivity(Intent(this, HomeActivity::class.java))
                finish()

            },singleButton = true,positiveButtonText = getString(R.string.ok)).show()
        }
    }


    override fun resetProgress(){
        progress.progress = 0
    }

    override fun onDownloadFailed(){
        downloading = false
        runOnUiThread{
            hideLoading()
            ToastUtils.show(this,R.string.download_failed)
        }
    }


    /**
     * The button label is chosen again from the file check rather than from the returned path.
     */
    override fun onDownloadSuccess(file:String){
        downloading = false
        runOnUiThread{
            hideLoading()
            if(isDownloaded()){
                btn_update.setText( R.string.installation)
            }else{
                btn_update.setText( R.string.download)
            }
        }
    }


    /**
     * Both sides must be strictly above 50, so 51 and 50 shows the battery error dialog instead of
     * starting.
     */
    fun checkBatteryAndStart(left:Int,right:Int){
            if(left > 50 && right > 50){
                resetProgress()
                startUpgradeFlow()
            }else{
                showBatteryError()
            }
    }


    override fun setPresenter(presenter: OtaPresenter) {
        this.presenter = presenter
    }



    /**
     * Unlike the MTU request, a refusal here shows the init-failure dialog, which sends the user
     * home.
     */
    fun enableRwcp(value:Boolean):Boolean{
        val res = (bluetoothService as GAIAGATTBLEService).enableRWCP(value)
        if(!res){
            Logger.log("qdd","初始化失败 enableRWCP")
            showInitFailure()
        }
        return res
    }


    fun showUpgradeError(error: UpgradeError){
        ToastUtils.showMessage(error.string)
    }

     /**
      * Case 0 (finish) on a primary earbud without a recorded name records it and scans for the
      * second earbud. Any other finish completes the whole upgrade. Case 4 updates progress and
      * shows a waiting dialog above 98%. Case 1 answers a confirmation request, and case 3 reports
      * an error and fails.
      */
     fun handleUpgradeMessage(id:Int,obj:Any?){
            val log = StringBuilder("Handle a message from BLE service: UPGRADE_MESSAGE, ")
            when (id) {
                0 -> {
                    Logger.log("ble_connect",log.append("UPGRADE_FINISHED"))
                    if(isPrimaryEarphone() && firstEarphoneName.isEmpty()){
                        Logger.log(logTag(), "onSca begian")
                        firstEarphoneName = bluetoothService.device.name
                        updateProgress(100)
                        scheduleScanRetry()
                    }else{
                        updateProgress(100)
                        showUpgradeSuccess()
                    }

                }
                4 -> {
                    // The payload is expected to be a Double. A wrong type throws
                    // ClassCastException.
                    val percent = (obj as Double).toInt()
                    updateProgress(percent)
                    if(percent > 98){
                        if(progressDialog == null){
                            // Created once and reused, so repeated progress messages above 98
                            // don't stack dialogs.
                            progressDialog = ProgressDialog(this)
                        }
                        progressDialog?.show()
                    }

                }
                1 -> {
                    val confirmation = obj as Int
                    sendConfirmation(confirmation)
                    log.append("UPGRADE_REQUEST_CONFIRMATION")
                }
                3 -> {
                    val error = obj as UpgradeError
                    showUpgradeError(error)
                    log.append("UPGRADE_ERROR")
                    onUpgradeFailure(error.string)
                }
            }

    }


      @SuppressLint("SwitchIntDef")
      fun onBleEvent(msgId:Int,obj:Any?){
            when(msgId){
                6->{
                    obj as Boolean
                }
                7->{
                    // Starts the upgrade only when all hold: RWCP is on, the device differs from
                    // the one already upgraded, a second earbud or an earlier upgrade request
                    // exists, and the MTU was confirmed first. mtuReady is then cleared either
                    // way.
                    val result = obj as Boolean
                    Logger.log(logTag(),"RWCP开始初始化 $result")
                    hideLoading()
                    if(deviceName != bluetoothService.device.name &&  result){
                        Logger.log("ble_connect","RWCP enable 打开")
                        if(isSecondEarphoneChanged() || upgradeRequested){
                            Logger.log(logTag(),"第二只耳机开始升级")
                            if(mtuReady) {
                                startUpgrade()
                            }
                        }

                    }
                    mtuReady = false
                }
                8->{
                    Logger.log(logTag(),"TRANSFER_FAILED")
                }
                10->{
                    val mtu = obj as Int
                    Logger.log("ble_connect","设置mtu成功 mtu = $mtu")
                    // Only the exact size requested in requestMtu moves the chain on to RWCP.
                    if(mtu == 46){
                        mtuReady = true
                        enableRwcp(true)
                    }

                }
                11->{
                    val state = obj as Int
                    // State 2 on the device that was just upgraded drops it and scans for the same
                    // name after 15 s. State 3 fails the upgrade.
                    if (2 == state){
                        runOnUiThread {
                            if(bluetoothService.device.name == deviceName){
                                bluetoothService.disconnectDevice()
                                workHandler.postDelayed({
                                    scanForDevice(bluetoothService.device.name)
                                },15000)
                            }
                        }
                    }else if(3 == state){
                        onUpgradeFailure("蓝牙耳机连接失败")
                    }

                }
            }
    }



    override fun handleMessage(msg: Message) {
        // 7: upgrade messages, 6: GATT messages, 4: connection state
        when(msg.what){
            7 ->{
                handleUpgradeMessage(msg.arg1,msg.obj)
            }
            6->{
                onBleEvent(msg.arg1,msg.obj)
                Logger.debug(logTag(),"Handle a message from BLE service: ${"GATT_MESSAGE"}")
            }
            4->{
                 onBluetoothConnected()
            }
        }
    }

    override fun getLogTag(): String {
        return logTag()
    }

    /**
     * Sends the report through the imported three-argument uploadOtaInfo with an empty first
     * argument and a new callback. Both report paths in this screen go through here.
     */
    fun uploadOtaInfo(info:OTARequest){
        uploadOtaInfo("",info,OtaUploadCallback())
    }



}
