/*
 * Screen for updating Apollo Air earbud firmware: it reads the upgrade package description and the
 * device's current version from the launching intent, downloads the package through the presenter,
 * then hands the file to GaiaBleController to flash. Progress and results come back two ways:
 * through OtaView callbacks for the download, and through EventBus events (AirEvent for battery,
 * AirUpgradeEvent for the upgrade) handled on the main thread. The flags batteryLow, downloading,
 * downloadComplete and upgradeStarted decide what a click on the update button does. Each finished
 * upgrade, successful or failed, is reported with an OTARequest whose last field is 1 or 0.
 */
package com.renletra.tronsmart.ui.activity.update

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.content.FileProvider

import com.google.gson.Gson

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.contract.OtaPresenter
import com.renletra.tronsmart.contract.OtaView
import com.renletra.tronsmart.contract.presenter.UpgradePresenterImpl
import com.renletra.tronsmart.permission.PermissionRequester
import com.renletra.tronsmart.utils.AppUtils
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.widget.setupToolbar
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.view.dialog.ProgressDialog

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.AIR_GET_BATTERY_LEVEL
import com.renletra.tronsmart.ble.commons.AirEvent
import com.renletra.tronsmart.ble.commons.AirUpgradeEvent
import com.renletra.tronsmart.ble.gaia.GaiaBleController
import com.renletra.tronsmart.ble.upgrade.ApolloGaiaManager
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo
import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.download.DownloadUtil
import com.renletra.tronsmart.http.proxy.HttpCallBack
import com.renletra.tronsmart.ui.activity.HomeActivity
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions
import com.trello.rxlifecycle2.android.ActivityEvent

import kotlinx.android.synthetic.main.activity_ota_air.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UpdateOTAApolloAirActivity :
    BaseActivity(
        R.layout.activity_ota_air,
        intArrayOf(R.id.cl_update),
        statusBarColor = 0,
        isLightStatusBar = true
    ),
    OtaView {

    /**
     * Set once either earbud reports under 50 percent; from then on onClick ignores every click.
     */
    private var batteryLow = false

    /**
     * Assigned only through setPresenter; onClick and onDestroy use it, so the presenter must have
     * called setPresenter before either runs.
     */
    private lateinit var presenter: OtaPresenter

    /**
     * Set after the first install click so a second click cannot start another GaiaBleController
     * upgrade.
     */
    private var upgradeStarted = false
    /**
     * Becomes true when updateProgress first sees 100; after that, further progress events only
     * show the loading indicator.
     */
    private var downloadComplete = false
    /**
     * Guards against starting a second download while one is running; cleared by onDownloadFailed
     * and onFileDownloaded.
     */
    private var downloading = false

    private lateinit var upgradeInfo: UpgradeInfo
    private var progressDialog: ProgressDialog? = null

    /**
     * Holds the device's current version from the intent, not the package version, and is sent as
     * the first OTARequest field.
     */
    private var targetVersion = ""
    private var remark = ""

    init {
        ApolloGaiaManager()
    }

    @SuppressLint("CheckResult")
    override fun initViews() {
        // Keeps the screen on for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setupToolbar(
            this,
            findViewById<ViewGroup>(R.id.toolbar),
            null,
            false,
            null,
            15,
            R.color.account_bg_color,
            View.OnClickListener { finish() },
            0,
            R.drawable.ic_return,
            null,
            null,
            R.color.white,
            0,
            null,
            null
        )
        UpgradePresenterImpl(this)
        // Storage permissions are requested up front; the result is only logged, and onClick asks
        // again before downloading.
        PermissionRequester(this).request(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe {
            Logger.debug(getTag(), "获取权限 $it")
        }
        AppUtils.applyConfig(AppUtils.loadConfig())
        loadUpgradeInfo()
        iv_content.setImageResource(R.drawable.ic_air_)

        // Paired with the unregister in onDestroy; without it the two @Subscribe handlers never
        // receive events.
        EventBus.getDefault().register(this)
    }

    override fun setPresenter(presenter: OtaPresenter) {
        this.presenter = presenter

    }

    override fun showNetError() {
        ll_net_error.visibility = View.VISIBLE
    }

    fun showBatteryError() {
        DialogUtils.create(
            context = this,
            message = getString(R.string.battery_error),
            confirm = getString(R.string.ok),
            onConfirm = {
                finish()
            },
            cancelable = true
        ).show()
    }

    fun isFileDownloaded() = DownloadUtil.checkFile()

    /**
     * 加载升级包信息
     */
    fun loadUpgradeInfo() {

        //启动参数
        val jsonInfo = intent.getStringExtra("info")

        //升级信息为空 显示网络错误
        if (jsonInfo.isNullOrEmpty()) {
            ll_net_error.visibility = View.VISIBLE
            cl_update.visibility = View.INVISIBLE
            return
        }
        // If the JSON is missing, upgradeInfo stays uninitialised, so this parse must succeed
        // before onClick or an upgrade result reads it.
        upgradeInfo = Gson().fromJson(jsonInfo, UpgradeInfo::class.java)
        // FILE_NAME is set to the package version before isFileDownloaded is called, so the check
        // below looks for this version's file.
        DownloadUtil.FILE_NAME = upgradeInfo.version
        if (isFileDownloaded()) {
            btn_update.setText(R.string.installation)
        } else {
            btn_update.setText(R.string.download)
        }
        tv_msg.text = upgradeInfo.updateContent
        tv_version.text = getString(R.string.version_, upgradeInfo.version)
        tv_size.text = getString(R.string.size_, upgradeInfo.packageSize)

        //设备当前版本
        val version = intent.getStringExtra("version")


        //升级版本与当前版本一致
        if (version == upgradeInfo.version) {
            // Hides the update panel when the device already runs the offered version.
            cl_update.visibility = View.INVISIBLE
        }


        targetVersion = version!!
    }


    fun onUpgradeSuccess() {
        progressDialog?.dismiss()
        DialogUtils.create(
            context = this,
            message = getString(R.string.upgrande_success),
            confirm = getString(R.string.ok),
            onConfirm = {
                startActivity(Intent(this, HomeActivity::class.java))

                finish()
            },
            cancelable = true
        ).show()

        Logger.debug(getTag(), "所有耳机升级成功")

        progress.progress = 100

        // Reports the upgrade with a null error and a last field of 1; OtaRequestCallback ignores
        // the server's reply.
        uploadOtaInfo(
            OTARequest(
                targetVersion,
                upgradeInfo.version,
                "Apoll Air",
                null,
                remark,
                1
            )
        )

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: AirEvent) {


        // Only successful battery-level replies are handled, and only with at least four bytes of
        // data.
        if (event.feature == QTILFeature.STATUE) {

            if (event.commands == AIR_GET_BATTERY_LEVEL && event.state == true) {

                if (event.data.size < 4) {
                    return
                }

                //电池电量
                val hex = ByteUtils.bytesToHex(event.data)

                // The first four hex characters are the left value and the next four the right.
                // For example, 3850 maps to 70 and 3700 maps to 30, so the dialog is shown.
                val leftVoltage = hex.substring(0, 4)
                val leftPercent = batteryToPercent(ByteUtils.hexToInt(leftVoltage))
                val rightVoltage = hex.substring(4, 8)
                val rightPercent = batteryToPercent(ByteUtils.hexToInt(rightVoltage))
                Logger.debug("qdd", "当前电量L = $leftPercent R = $rightPercent")

                // Both earbuds must be at 50 percent or more; otherwise batteryLow locks out
                // onClick and a dialog offers to close the screen.
                if (leftPercent >= 50 && rightPercent >= 50) {
                    return
                }
                batteryLow = true
                showBatteryError()
            }
        }

    }

    /**
     * 电压转电量百分比
     */
    private fun batteryToPercent(voltage: Int): Int {

        // Branches are checked in order. For example, 3990 fails the first two and is caught by
        // the 3970 test, giving 90, while 3500 falls through to the 3200..3649 range, giving 10.
        return if (voltage < 3200) {
            1
        } else if (voltage >= 4080) {
            100
        } else if (voltage >= 3970) {
            90
        } else if (voltage in 3908..3969) {
            80
        } else if (voltage in 3842..3907) {
            70
        } else if (voltage in 3800..3841) {
            60
        } else if (voltage in 3760..3799) {
            50
        } else if (voltage in 3730..3759) {
            40
        } else if (voltage in 3690..3729) {
            30
        } else if (voltage in 3650..3689) {
            20
        } else if (voltage in 3200..3649) {
            10
        } else {
            0
        }
    }

    fun updateProgress(progress: Int) {
        // Upgrade progress fills the bar until it reaches 100. For example, 40 sets the bar, 100
        // sets it and locks downloadComplete, and any later value just shows loading.
        if (!downloadComplete) {

            this.progress.progress = progress
            downloadComplete = progress == 100
        } else showLoading()

    }

    override fun onDownloadFailed() {
        downloading = false
        runOnUiThread {
            hideLoading()
            ToastUtils.show(this, R.string.download_failed)
        }
    }

    @SuppressLint("CheckResult")
    override fun onClick(view: View) {
        super.onClick(view)
        if (batteryLow) {
            return
        }

        // A file for upgradeInfo.version already exists, so a click installs it; otherwise the
        // click downloads it.
        if (isFileDownloaded()) {
            if (!upgradeStarted) {
                val downloadFile = DownloadUtil.getDownloadFile()

                if (downloadFile != null) {
                    val uri: Uri
                    // Android N and later get a content URI from the app's FileProvider authority;
                    // older versions use a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(
                            this,
                            "com.renletra.tronsmart.TronsmartProvider",
                            downloadFile
                        )
                    } else {
                        uri = Uri.fromFile(downloadFile)
                    }

                    GaiaBleController.getInstance().startUpgrade(uri)
                    resetProgress()

                }
                // Set even when getDownloadFile returned null, so later clicks do nothing until
                // the screen is reopened.
                upgradeStarted = true
            }
        } else {

            // The download starts only if the permissions are granted and no download is already
            // running; progress is reset first so the bar starts at zero.
            PermissionRequester(this).request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe {

                Logger.debug(getTag(), "获取权限 $it")

                if (it) {
                    if (!downloading) {
                        resetProgress()
                        presenter.download(upgradeInfo.downloadUrl)
                        downloading = true
                        showLoading()
                    }
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the presenter before the EventBus registration from initViews is removed.
        presenter.destroy()
        EventBus.getDefault().unregister(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun upgradeData(event: AirUpgradeEvent) {

        // 1 is success, 2 failure, 3 progress, 4 busy and 5 a request to commit the upgrade; any
        // other state is ignored.
        when (event.state) {
            // 升级成功
            1 -> {

                onUpgradeSuccess()

            }
            // 升级失败
            2 -> {

                hideLoading()
                onUpgradeFailure("")
            }
            // 升级进度
            3 -> {

                updateProgress(event.progress)
            }
            4 -> {

                showLoading()
            }
            // 延迟确认提交
            5 -> {

                // The no-argument Handler uses the main looper here because this subscriber runs
                // on the main thread. The commit is sent 1500 ms later.
                Handler().postDelayed({
                    GaiaBleController.getInstance()
                        .startConfirmation(UpgradeConfirmation.COMMIT, ConfirmationOptions.CONFIRM)
                }, 1500)

            }
        }

    }

    fun onUpgradeFailure(error: String) {


        Logger.debug(getLogTag(), "升级失败")

        // Same report as the success path, but it carries the error text and a last field of 0.
        uploadOtaInfo(
            OTARequest(
                targetVersion,
                upgradeInfo.version,
                "Apoll Air",
                error,
                remark,
                0
            )
        )


        // The dialog goes through runOnUiThread so this method can be called from any thread;
        // confirming it returns to HomeActivity.
        runOnUiThread {
            DialogUtils.create(
                context = this,
                message = getString(R.string.upgrande_failure),
                confirm = getString(R.string.ok),
                onConfirm = {
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                },
                cancelable = true
            ).show()
        }

    }

    override fun getLogTag(): String = getTag()

    /**
     * The button label is re-checked against the file on disk, so a download that left no file
     * shows "download" again.
     */
    override fun onFileDownloaded(file: String) {
        downloading = false
        runOnUiThread {
            hideLoading()
            if (isFileDownloaded()) {
                btn_update.setText(R.string.installation)
            } else {
                btn_update.setText(R.string.download)
            }
        }
    }

    override fun resetProgress() {
        progress.progress = 0
    }

    /**
     * Unlike the other download callbacks, this sets the bar directly without switching to the
     * main thread.
     */
    override fun onDownloadProgress(progress: Int) {
        this.progress.progress = progress
    }

    /**
     * Both callbacks are empty, so a failed upload of the OTA record is silently dropped.
     */
    class OtaRequestCallback : HttpCallBack<BaseInfo<String>>() {
        override fun onSuccess(info: BaseInfo<String>?) {

        }

        override fun onFailure(code: Int, msg: String?) {

        }
    }

    private fun uploadOtaInfo(request: OTARequest) {
        // Sends the request and passes the result to the no-op OtaRequestCallback.
        com.renletra.tronsmart.http.mode.uploadOtaInfo("", request, OtaRequestCallback())
    }

}
