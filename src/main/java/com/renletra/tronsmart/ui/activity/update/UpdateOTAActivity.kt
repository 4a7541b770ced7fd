/*
 * Runs a firmware update for a pair of BLE earbuds. It shows the package described by the JSON
 * "info" extra, downloads it through the presenter and checks both batteries. It then takes the
 * upgrade service through MTU setup, RWCP setup and an OTA-mode write before handing the file to
 * startUpgrade. Service events reach handleMessage and fan out to handleBleEvent and
 * handleUpgradeEvent. The fields upgradeMode, firstDeviceName, deviceName and rightPending decide
 * which earbud is being worked on. In mode 0 both earbuds are upgraded in turn, and the second is
 * reached by disconnecting and scanning for a name built from its MAC; in modes 1 and 2 only the
 * earbud with the lower version is upgraded.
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.renletra.tronsmart.ble.callback.BleCallback
import com.renletra.tronsmart.ble.callback.BleWriteCallback2

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.BleController
import com.renletra.tronsmart.ble.bleservice.GAIAGATTBLEService
import com.renletra.tronsmart.ble.devicemanager.getInfo
import com.renletra.tronsmart.ble.devicemanager.getVersion
import com.renletra.tronsmart.ble.devicemanager.setOTA
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo
import com.renletra.tronsmart.http.download.DownloadUtil
import com.renletra.tronsmart.http.mode.uploadOtaInfo
import com.renletra.tronsmart.ui.activity.HomeActivity
import com.google.gson.Gson
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError
import com.trello.rxlifecycle2.android.ActivityEvent

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.contract.OtaPresenter
import com.renletra.tronsmart.contract.OtaView
import com.renletra.tronsmart.contract.presenter.UpgradePresenterImpl
import com.renletra.tronsmart.permission.PermissionRequester
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.view.dialog.DialogUtils

import kotlin.math.min

class UpdateOTAActivity : BaseActivity(
    layoutRes = R.layout.activity_ota,
    optimizeImageView = intArrayOf(R.id.cl_update),
    statusBarColor = 0,
    bindUpgradeService = true
), OtaView {

    private lateinit var presenter: OtaPresenter
    private lateinit var upgradeInfo: UpgradeInfo
    /**
     * Set only when BLE event 10 reports an MTU of exactly 46 and cleared after every event 7, so
     * the second-earbud OTA write in event 7 goes out only right after a fresh MTU exchange.
     */
    private var mtuReady = false
    private var reconnectCount = 0
    /**
     * 0 upgrades both earbuds one after the other, 1 only the left (lower version) and 2 only the
     * right; chosen in parseIntentInfo.
     */
    private var upgradeMode = 0
    /**
     * Set by verifyEarMatch when the connected earbud is not the one to upgrade, so that event 7
     * starts the upgrade on the next earbud that connects.
     */
    private var rightPending = false
    /**
     * Blocks a second download while one runs; both download outcomes clear it.
     */
    private var downloading = false
    /**
     * The battery check and OTA command run at most once per activity, unless the battery read
     * fails.
     */
    private var batteryChecked = false
    /**
     * MACs from the intent, matched as substrings of device names in verifyEarMatch and
     * sendConnectCommand.
     */
    private lateinit var leftMac: String
    private lateinit var rightMac: String
    /**
     * Empty until the first earbud finishes in mode 0; once set, a connected device with any other
     * name counts as the pending second earbud.
     */
    private var firstDeviceName = ""
    /**
     * Name of the earbud last passed to startUpgrade; checkVersion, event 7 and event 11 compare
     * the current device with it to tell a different earbud from the same one coming back.
     */
    private var deviceName = ""
    /**
     * Last scan target, reused by retryConnect once reconnects are used up.
     */
    private var targetName = ""
    /**
     * Lower of the two reported versions as text, sent with every result upload.
     */
    private var versionDiff = ""
    private var deviceFound = false
    /**
     * deviceFound is cleared at each scan start, but scanRetryCount is never reset, so at most ten
     * rescans happen over the whole activity.
     */
    private var scanRetryCount = 0
    private val handler = Handler()
    /**
     * Armed 10 s after each connect and cancelled by the version reply in checkVersion or when the
     * screen is destroyed. If no reply arrives, it retries the connection.
     */
    private val timeoutRunnable = Runnable { retryConnect() }

    /**
     * The first earbud's setup chain starts here: MTU request, then RWCP on event 10, then event
     * 7. For this earbud, event 7 only dismisses the loading view, because neither pending flag is
     * set yet.
     */
    override fun onUpgradeServiceConnected() {
        Log.e(logTag, "onServiceConnected: 升级连接")
        mService.enableUpgrade(true)
        setMtuAndCheck()
    }

    override fun onUpgradeServiceDisconnected() {
        mService.enableUpgrade(false)
    }

    @SuppressLint("CheckResult")
    override fun initView() {
        // The screen must stay on for the whole transfer.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val backClick = View.OnClickListener {
            // Back aborts any running upgrade before leaving.
            mService.abortUpgrade()
            finish()
        }
        val toolbar = findViewById<ViewGroup>(R.id.toolbar)
        ToolbarHelper.simpleToolbarConfig(
            this, toolbar, null, false, null, 15, R.color.account_bg_color, backClick,
            0, R.drawable.ic_return, null, null, R.color.white, 0, null, null
        )
        // The instance is not kept here; presenter is assigned only through setPresenter and is
        // then used by onClick and onDestroy.
        UpgradePresenterImpl(this)
        PermissionRequester(this)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .compose(bindUntil<Boolean>(ActivityEvent.DESTROY))
            .subscribe { granted -> Logger.info(logTag, "获取权限 $granted") }
        parseIntentInfo()
        // The loading view stays until event 7 or a download result dismisses it.
        showLoading()
    }

    override fun showNetError() {
        val layout = findViewById<LinearLayout>(R.id.ll_net_error)
        layout.visibility = View.VISIBLE
    }

    private fun showBatteryErrorDialog() {
        DialogUtils.createDialog(
            this,
            message = getString(R.string.battery_error),
            isCancelShow = true,
            okBtnText = getString(R.string.ok),
            onConfirm = { finish() }
        ).show()
    }

    private fun hasDownloadedFile() = DownloadUtil.checkFile()

    /**
     * Reads device info and takes the left and right battery levels from hex characters 4–5 and
     * 6–7, the third and fourth bytes. If both pass, it writes the OTA value 02 and only then
     * starts or checks which earbud is connected.
     */
    private fun checkBattery() {
        getInfo(mService, object : BleCallback {
            override fun onSuccess(data: ByteArray) {
                val hex = ByteUtils.bytesToHexString(data)
                val battLeft = ByteUtils.hexToInt(hex.substring(4, 6))
                Logger.info(logTag, "左耳电量 $battLeft")
                val battRight = ByteUtils.hexToInt(hex.substring(6, 8))
                Logger.info(logTag, "右耳电量 $battRight")
                // A level of 50 or less on either side blocks the update: 60 and 90 pass, while 50
                // and 90 do not. batteryChecked stays true, so later clicks do nothing.
                if (battLeft <= 50 || battRight <= 50) {
                    showBatteryErrorDialog()
                    return
                }
                resetProgress()
                val bytes = ByteUtils.hexToByteArray("02")
                setOTA(mService, bytes, object : BleWriteCallback2() {
                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                        // Mode 0 starts with whichever earbud is connected; modes 1 and 2 must
                        // first be on the earbud whose MAC matches.
                        if (isSingleEarMode()) startUpgradeFlow()
                        else verifyEarMatch()
                    }
                    override fun onWriteFailure() {
                        onUpgradeFailure("电量过低")
                    }
                })
            }
            override fun onFailure() {
                // Lets the next click try the battery read again.
                batteryChecked = false
            }
        })
    }

    /**
     * Runs for service message 4. A reply from an earbud other than the one last upgraded restarts
     * the MTU, RWCP and OTA chain for it, but only when a second earbud is expected: one is
     * pending in mode 0, or the mode is 1 or 2.
     */
    private fun checkVersion() {
        getVersion(mService, object : BleCallback {
            override fun onSuccess(data: ByteArray) {
                handler.removeCallbacks(timeoutRunnable)
                Logger.info(logTag, "蓝牙耳机已经连接")
                if (deviceName != mService.device.name && (isRightEarPending() || !isSingleEarMode())) {
                    Logger.info(logTag, "第二只耳机连接初始化 第二只耳机的状态")
                    setMtuAndCheck()
                }
            }
            override fun onFailure() {}
        })
    }

    /**
     * Shown when the MTU or RWCP request is refused. Unlike onUpgradeFailure, it uploads no
     * result.
     */
    private fun showInitFailure() {
        DialogUtils.createDialog(
            this,
            message = getString(R.string.init_failure),
            isCancelShow = true,
            okBtnText = getString(R.string.ok),
            onConfirm = {
                mService.abortUpgrade()
                mService.disconnectDevice()
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
        ).show()
    }

    /**
     * Without the "info" extra, only the network-error view is shown and the update panel is
     * hidden; the MAC and version extras are still read first.
     */
    private fun parseIntentInfo() {
        val jsonInfo = intent.getStringExtra("info")
        leftMac = intent.getStringExtra("macL")
        rightMac = intent.getStringExtra("macR")
        if (jsonInfo.isNullOrEmpty()) {
            val layout = findViewById<LinearLayout>(R.id.ll_net_error)
            layout.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.cl_update).visibility = View.INVISIBLE
            return
        }
        upgradeInfo = Gson().fromJson(jsonInfo, UpgradeInfo::class.java)
        DownloadUtil.FILE_NAME = upgradeInfo.version
        if (hasDownloadedFile()) {
            findViewById<TextView>(R.id.btn_update).setText(R.string.installation)
        } else {
            findViewById<TextView>(R.id.btn_update).setText(R.string.download)
        }
        findViewById<TextView>(R.id.tv_msg).text = upgradeInfo.updateContent
        findViewById<TextView>(R.id.tv_version).text = getString(R.string.version_, upgradeInfo.version)
        findViewById<TextView>(R.id.tv_size).text = getString(R.string.size_, upgradeInfo.packageSize)

        // Missing version extras count as 0, which is older than any package.
        val versionLeft = intent.getIntExtra("versionL", 0)
        val versionRight = intent.getIntExtra("versionR", 0)

        // Package versions are compared as version × 10. For "1.5" the threshold is 15, so earbuds
        // at 15 and 16 are both current, and the panel is hidden.
        if (versionLeft >= upgradeInfo.version.toFloat() * 10
            && versionRight >= upgradeInfo.version.toFloat() * 10
        ) {
            findViewById<ConstraintLayout>(R.id.cl_update).visibility = View.INVISIBLE
            upgradeMode = 0
            versionDiff = min(versionLeft, versionRight).toString()
            return
        }

        // With threshold 15: 14/14 and 13/14 give 0, so both are updated; 16/14 gives 2, right
        // only; 14/16 gives 1, left only.
        upgradeMode = when {
            versionLeft == versionRight -> 0
            versionLeft < upgradeInfo.version.toFloat() * 10
                && versionRight < upgradeInfo.version.toFloat() * 10 -> 0
            versionLeft > versionRight -> 2
            else -> 1
        }
        versionDiff = min(versionLeft, versionRight).toString()
    }

    private fun isSingleEarMode() = upgradeMode == 0

    /**
     * True only in the second pass: a first earbud has finished and a different device is now
     * connected.
     */
    private fun isRightEarPending() = firstDeviceName.isNotEmpty() && mService.device.name != firstDeviceName

    /**
     * Mode 1 needs the left MAC and mode 2 the right. If the connected name lacks it, the other
     * earbud is fetched, and rightPending lets event 7 start the upgrade there.
     */
    private fun verifyEarMatch() {
        val expectedMac = if (upgradeMode == 1) leftMac else rightMac
        val connectedDeviceName = mService.device.name
        if (connectedDeviceName.contains(expectedMac)) {
            startUpgradeFlow()
        } else {
            sendConnectCommand()
            rightPending = true
        }
    }

    // Scan target for the other earbud: "3020AA" followed by its MAC
    private fun sendConnectCommand() {
        val writeValue = if (mService.device.name.contains(leftMac)) "3020AA$rightMac" else "3020AA$leftMac"
        // The current link is dropped only after 5 s. The scan then looks for a device advertising
        // exactly that name.
        Handler().postDelayed({
            mService.disconnectDevice()
            scanForDevice(writeValue)
        }, 5000)
    }

    /**
     * Timeout path. The count goes 0→4 over four reconnects to the same device, each re-arming the
     * 10 s timeout. On the fifth timeout it scans for targetName instead, and a match resets the
     * count.
     */
    private fun retryConnect() {
        if (reconnectCount > 3) {
            scanForDevice(targetName)
            return
        }
        reconnectCount++
        mService.disconnectDevice()
        mService.reconnectToDevice()
        handler.postDelayed(timeoutRunnable, 10000)
    }

    /**
     * Asks for a 46-byte MTU. The outcome comes back as BLE event 10, which needs exactly 46
     * before enabling RWCP. A refused request opens the init-failure dialog.
     */
    private fun setMtuAndCheck(): Boolean {
        val success = (mService as GAIAGATTBLEService).setMtuSize(46)
        if (!success) {
            Logger.info("qdd", "初始化失败 setMTUSize")
            showInitFailure()
        }
        return success
    }

    private fun startUpgradeFlow() {
        startUpgradeTask()
    }

    /**
     * Records which earbud is being upgraded so later events can tell earbuds apart. Returns
     * quietly when there is no downloaded file, and does not restart a running upgrade.
     */
    private fun startUpgradeTask() {
        deviceName = mService.device.name
        val file = DownloadUtil.getDownloadFile() ?: return
        if (!mService.isUpgrading()) {
            mService.startUpgrade(file)
        }
    }

    /**
     * Final step: sets the bar to 100 and uploads a result with status 1 and no error. Confirming
     * disconnects and returns home.
     */
    private fun showUpgradeSuccess() {
        DialogUtils.createDialog(
            this,
            message = getString(R.string.upgrande_success),
            isCancelShow = true,
            okBtnText = getString(R.string.ok),
            onConfirm = {
                mService.disconnectDevice()
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
        ).show()
        Logger.info(logTag, "所有耳机升级成功")
        findViewById<ProgressBar>(R.id.progress).progress = 100
        uploadOtaInfo(OTARequest(versionDiff, upgradeInfo.version, "Spunky", null, firstDeviceName, 1))
    }

    @SuppressLint("CheckResult")
    override fun onClick(view: View) {
        super.onClick(view)
        // With the file present, the first click starts the battery check and later clicks do
        // nothing, unless the battery could not be read. Without it, the download starts once
        // permission is granted.
        if (hasDownloadedFile()) {
            if (!batteryChecked) {
                checkBattery()
                batteryChecked = true
            }
        } else {
            PermissionRequester(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .compose(bindUntil<Boolean>(ActivityEvent.DESTROY))
                .subscribe { granted ->
                    Logger.info(logTag, "获取权限 $granted")
                    // downloading keeps repeated clicks from starting parallel downloads.
                    if (granted && !downloading) {
                        resetProgress()
                        presenter.download(upgradeInfo.downloadUrl)
                        downloading = true
                        showLoading()
                    }
                }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
        // Cancelling here keeps the timeout from calling retryConnect after the screen is gone.
        handler.removeCallbacks(timeoutRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Upgrade handling is switched off in the background unless a transfer is running, and
        // onResume switches it back on.
        mService?.run {
            if (!isUpgrading()) enableUpgrade(false)
        }
    }

    override fun onResume() {
        super.onResume()
        mService?.enableUpgrade(true)
    }

    /**
     * Matches by exact advertised name, not by MAC. The first match connects by its MAC, arms the
     * 10 s timeout and stops scanning. A scan that ends without a match starts again, and once the
     * retries run out the upgrade fails.
     */
    private fun scanForDevice(target: String) {
        targetName = target
        BleController.instance.scan(object : BleScanCallback() {
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                if (!deviceFound) {
                    if (scanRetryCount < 10) {
                        Logger.info(logTag, "没有搜索到设备")
                        scanForDevice(target)
                        scanRetryCount++
                    } else {
                        onUpgradeFailure("没有搜索到设备")
                    }
                }
            }
            override fun onScanStarted(success: Boolean) {
                Logger.info(logTag, "onScanStarted \$success")
                // Cleared for each scan so that a match from an earlier scan cannot suppress this
                // one.
                deviceFound = false
            }
            override fun onScanning(bleDevice: BleDevice) {
                if (TextUtils.isEmpty(bleDevice.name)) return
                Logger.info(logTag, ("onLeScan name = ${bleDevice.name} mac = ${bleDevice.device.address}"))
                if (bleDevice.name == target && !deviceFound) {
                    deviceFound = true
                    mService.connectToDevice(bleDevice.mac)
                    handler.postDelayed(timeoutRunnable, 10000)
                    reconnectCount = 0
                    BleController.instance.cancelScan()
                }
            }
        })
    }

    /**
     * Delays by file type: 1, 2 and 5 wait 3 s, 4 waits 1 s and 3 is confirmed at once. Any other
     * type gets no confirmation.
     */
    private fun sendConfirmation(fileType: Int) {
        when (fileType) {
            1 -> Handler().postDelayed({ mService.sendConfirmation(fileType, true) }, 3000)
            2 -> Handler().postDelayed({ mService.sendConfirmation(fileType, true) }, 3000)
            3 -> mService.sendConfirmation(fileType, true)
            4 -> Handler().postDelayed({ mService.sendConfirmation(fileType, true) }, 1000)
            5 -> Handler().postDelayed({ mService.sendConfirmation(fileType, true) }, 3000)
        }
    }

    // When both earbuds are upgraded one after the other, each one fills half of the bar
    @SuppressLint("SetTextI18n")
    fun updateProgress(percent: Int) {
        // In mode 0, 40 % reported for the second earbud shows as 70, and for the first as 20.
        if (isSingleEarMode()) {
            if (isRightEarPending()) {
                findViewById<ProgressBar>(R.id.progress).progress = percent / 2 + 50
            } else {
                findViewById<ProgressBar>(R.id.progress).progress = percent / 2
            }
        } else {
            findViewById<ProgressBar>(R.id.progress).progress = percent
        }
        // The button doubles as the percentage label.
        findViewById<TextView>(R.id.btn_update).text = findViewById<ProgressBar>(R.id.progress).progress.toString() + "%"
    }

    override fun resetProgress() {
        findViewById<ProgressBar>(R.id.progress).progress = 0
    }

    override fun onDownloadSuccess(file: String) {
        downloading = false
        runOnUiThread {
            dismissLoading()
            // The label comes from a fresh file check, so it shows download again if no file is
            // found.
            if (hasDownloadedFile()) {
                findViewById<TextView>(R.id.btn_update).setText(R.string.installation)
            } else {
                findViewById<TextView>(R.id.btn_update).setText(R.string.download)
            }
        }
    }

    override fun setPresenter(presenter: OtaPresenter) {
        this.presenter = presenter
    }

    override fun setProgressValue(process: Int) {
        // Sets the bar as given, without the halving that updateProgress applies in mode 0.
        findViewById<ProgressBar>(R.id.progress).progress = process
    }

    override fun onDownloadFailure() {
        downloading = false
        runOnUiThread {
            dismissLoading()
            ToastUtils.showToast(this@UpdateOTAActivity, R.string.download_failed)
        }
    }

    override fun tag(): String = logTag

    /**
     * GATT events keyed by id: 10 carries the MTU as an Int, 7 a Boolean flag, 11 a connection
     * state as an Int, and 8 is only logged.
     */
    private fun handleBleEvent(eventId: Int, obj: Any?) {
        when (eventId) {
            6 -> {
                obj as Boolean
            }
            7 -> {
                val enabled = obj as Boolean
                Logger.info(logTag, "RWCP开始初始化 $enabled")
                dismissLoading()
                // The first earbud also passes this test, because deviceName is still empty, but
                // no pending flag is set yet, so nothing is written.
                if (deviceName != mService.device.name && enabled) {
                    Logger.info("ble_connect", "RWCP enable 打开")
                    if (isRightEarPending() || rightPending) {
                        Logger.info(logTag, "第二只耳机开始升级")
                        // This ear has not had OTA mode on yet (the first ear got it in checkBattery).
                        if (mtuReady) setOTA(mService, ByteUtils.hexToByteArray("02"), object : BleWriteCallback2() {
                            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) = startUpgradeFlow()
                            override fun onWriteFailure() = onUpgradeFailure("电量过低")
                        })
                    }
                }
                // Cleared on every event 7, so the OTA write above needs a new MTU result first.
                mtuReady = false
            }
            8 -> Logger.info(logTag, "TRANSFER_FAILED")
            10 -> {
                val mtuSize = obj as Int
                Logger.info("ble_connect", "设置mtu成功 mtu = $mtuSize")
                // Any MTU other than 46 stops the chain here.
                if (mtuSize == 46) {
                    mtuReady = true
                    enableRwcpMode(true)
                }
            }
            11 -> {
                val state = obj as Int
                // State 2 for the earbud just upgraded drops the link and rescans for the same
                // name after 15 s; state 3 fails the upgrade.
                if (state == 2) {
                    runOnUiThread {
                        if (mService.device.name == deviceName) {
                            mService.disconnectDevice()
                            Handler().postDelayed({ scanForDevice(mService.device.name) }, 15000)
                        }
                    }
                } else if (state == 3) {
                    onUpgradeFailure("蓝牙耳机重启连接失败")
                }
            }
        }
    }

    /**
     * Upgrade events keyed by id: 0 means finished, 1 a confirmation request with an Int file
     * type, 3 an UpgradeError and 4 progress as a Double.
     */
    private fun handleUpgradeEvent(eventId: Int, obj: Any?) {
        val sb = StringBuilder("Handle a message from BLE service: UPGRADE_MESSAGE, ")
        when (eventId) {
            0 -> {
                Logger.info("ble_connect", sb.append("UPGRADE_FINISHED"))
                // In mode 0 the first finish only marks halfway: the name is stored, and the bar
                // shows 50 because 100 is halved while no second earbud is pending yet. Then the
                // other earbud is fetched. The second finish, or any finish in modes 1 and 2,
                // completes the update.
                if (isSingleEarMode() && firstDeviceName.isEmpty()) {
                    Logger.info(logTag, ("onSca begian"))
                    firstDeviceName = mService.device.name
                    updateProgress(100)
                    sendConnectCommand()
                } else {
                    updateProgress(100)
                    showUpgradeSuccess()
                }
            }
            3 -> {
                val error = obj as UpgradeError
                showUpgradeError(error)
                sb.append("UPGRADE_ERROR")
                onUpgradeFailure(error.string)
            }
            1 -> {
                val fileType = obj as Int
                sendConfirmation(fileType)
                sb.append("UPGRADE_REQUEST_CONFIRMATION")
            }
            4 -> {
                val pct = obj as Double
                // The fraction is truncated, so 42.9 shows as 42; in mode 0 it shows as 21 for the
                // first earbud or 71 for the second.
                updateProgress(pct.toInt())
            }
        }
    }

    /**
     * Uploads a record with status 0 and the given error text, then posts a dialog with
     * runOnUiThread; confirming aborts, disconnects and returns home.
     */
    fun onUpgradeFailure(error: String) {
        Logger.info(tag(), "升级失败")
        uploadOtaInfo(OTARequest(versionDiff, upgradeInfo.version, "Spunky", error, firstDeviceName, 0))
        runOnUiThread {
            DialogUtils.createDialog(
                this,
                message = getString(R.string.upgrande_failure),
                isCancelShow = true,
                okBtnText = getString(R.string.ok),
                onConfirm = {
                    mService.abortUpgrade()
                    mService.disconnectDevice()
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                }
            ).show()
        }
    }

    /**
     * Enabling is confirmed later through BLE event 7; a refused request opens the init-failure
     * dialog.
     */
    private fun enableRwcpMode(enable: Boolean): Boolean {
        val success = (mService as GAIAGATTBLEService).enableRWCP(enable)
        if (!success) {
            Logger.info("qdd", "初始化失败 enableRWCP")
            showInitFailure()
        }
        return success
    }

    /**
     * Service messages: 6 carries GATT events and 7 upgrade events, both keyed by arg1 with their
     * data in obj; 4 triggers a version check.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            6 -> {
                handleBleEvent(msg.arg1, msg.obj)
                Logger.debug(logTag, "Handle a message from BLE service: ${"GATT_MESSAGE"}")
            }
            7 -> handleUpgradeEvent(msg.arg1, msg.obj)
            4 -> checkVersion()
        }
    }

    private fun uploadOtaInfo(request: OTARequest) {
        // Replies are handed to OtaUploadCallback, which ignores them.
        uploadOtaInfo("", request, OtaUploadCallback())
    }

    private fun showUpgradeError(error: UpgradeError) {
        ToastUtils.showText(error.string)
    }
}
