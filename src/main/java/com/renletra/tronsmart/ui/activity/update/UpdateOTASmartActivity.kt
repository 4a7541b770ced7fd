/*
 * Shows a firmware update offer passed in the intent as JSON, downloads the package when it is not
 * yet on disk, then runs an over-the-air upgrade over BLE and reports the outcome. setupViews
 * builds the presenter, which hands itself back through setPresenter, parses the offer and
 * registers for EventBus events. A click either downloads through the presenter, whose callbacks
 * drive the progress bar and button label, or starts OTA with initOta. A later ConnectEvent sends
 * the file, and StudioUpgradeEvent codes report progress, success or failure. isUpgradeFinished
 * lets only the first outcome show a dialog and decides whether onDestroy reinitialises the BLE
 * controller.
 */
package com.renletra.tronsmart.ui.activity.update

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.WindowManager

import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.contract.OtaPresenter
import com.renletra.tronsmart.contract.OtaView
import com.renletra.tronsmart.contract.presenter.UpgradePresenterImpl
import com.renletra.tronsmart.permission.PermissionRequester
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.utils.toast
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.view.dialog.ProgressDialog

import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.commons.StudioEvent
import com.renletra.tronsmart.ble.commons.StudioUpgradeEvent
import com.renletra.tronsmart.ble.controller.BleSmartController
import com.renletra.tronsmart.ble.startOta
import com.renletra.tronsmart.ble.initOta
import com.renletra.tronsmart.ble.upgrade.ApolloGaiaManager
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo
import com.renletra.tronsmart.http.download.DownloadUtil
import com.renletra.tronsmart.ui.activity.HomeActivity
import com.google.gson.Gson
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.functions.Consumer

import java.io.File

import kotlinx.android.synthetic.main.activity_ota_studio.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UpdateOTASmartActivity : BaseActivity(R.layout.activity_ota_studio,intArrayOf(R.id.cl_update), statusBarColor = 0, lightStatusBar = true), OtaView {
    private lateinit var info: UpgradeInfo
    private lateinit var mPresenter: OtaPresenter
    private var progressDialog: ProgressDialog? = null
    /**
     * Once a progress value of 100 has been seen, later progress events call startUpgrade instead
     * of moving the bar.
     */
    private var isProgressDone = false //是否完成进度条更新
    private var isUpgradeFinished = false
    private var isDownloading = false
    private var isBlocked = false //按钮是否被禁用
    /**
     * Set on the first install click, so repeated clicks do not call initOta again; ConnectEvent
     * only starts the transfer while this is true.
     */
    private var isOtaStarted = false

    init {
        // The manager is constructed for its side effects only, and the instance is not kept.
        ApolloGaiaManager()
    }

    override fun setupViews() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        //设置标题
        ToolbarHelper.setupToolbar(this, toolbar, iconListener = View.OnClickListener { finish() }, iconSrc = R.drawable.ic_return, titleColor = R.color.white, backgroundColor = R.color.account_bg_color)
        // the presenter registers itself through setPresenter
        UpgradePresenterImpl(this)

        //权限请求，写入外部存储和读取外部存储的权限
        PermissionRequester(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe(Consumer { Logger.i(logTag(), "获取权限 $it") })
        // This must run before any click, because onClick reads info.downloadUrl and the download
        // file name set here.
        loadUpgradeInfo()
        EventBus.getDefault().register(this)
    }

    /**
     * 显示网络异常
     */
    override fun showNetError() {
        ll_net_error.visibility = View.VISIBLE
    }

    private fun isFileDownloaded(): Boolean = DownloadUtil.checkFile()

    private fun loadUpgradeInfo() {
        val json = intent.getStringExtra("info")
        // With no offer, the error view is shown, the panel is hidden and info stays unset.
        if (json.isNullOrEmpty()) {
            ll_net_error.visibility = View.VISIBLE
            cl_update.visibility = View.INVISIBLE
            return
        }
        info = Gson().fromJson(json, UpgradeInfo::class.java)
        // DownloadUtil names its file after the version, so checkFile and getDownloadFile refer to
        // this version's package; it must be set before isFileDownloaded below.
        DownloadUtil.FILE_NAME = info.version
        if (isFileDownloaded()) {
            //安装逻辑
            btn_update.setText(R.string.installation)
        } else {
            //下载逻辑
            btn_update.setText(R.string.download)
        }
        tv_msg.text = info.updateContent
        tv_version.text = getString(R.string.version_, info.version)
        tv_size.text = getString(R.string.size_, info.packageSize)
        var oldversion = intent.getStringExtra("version")
        intent.getIntExtra("battery", 0)
        // If the device already reports the offered version, the update panel is hidden.
        if (oldversion == info.version) {
            cl_update.visibility= View.INVISIBLE
        }

    }

    private fun showUpgradeSuccess() {
        // The loading dialog is dismissed on every call, but the success dialog and the 100% bar
        // are applied only once.
        progressDialog?.dismiss()
        if (isUpgradeFinished) {
            return
        }
        // Confirming the dialog opens HomeActivity and closes this screen.
        DialogUtils.showDialog(this, null, getString(R.string.upgrande_success), { startActivity(Intent(this, HomeActivity::class.java));finish() }, okText = getString(R.string.ok), positiveCancelable = true).show()
        isUpgradeFinished = true
        Logger.i(logTag(), "所有耳机升级成功")
        progress.progress = 100
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event : ConnectEvent){
        // 1 means the speaker connected and 2 means the connection failed; other values are
        // ignored.
        when(event.connectSuccess){
            1->{
                if(isOtaStarted){
                    // 链接成功，停一会再发
                    Handler().postDelayed(Runnable {
                        val file: File = DownloadUtil.getDownloadFile()
                        startOta(file.path)
                        resetProgress()
                    },3000)
                }
            }
            2->{
                onUpgradeFailure("链接音响失败")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event : StudioEvent){
    }


    private fun onProgress(progress: Int) {
        // For example, events of 40 and then 100 move the bar and set the flag, and the next event
        // of 100 shows the loading dialog instead.
        if (!isProgressDone) {
            this.progress.progress = progress
            isProgressDone = progress == 100

        } else {
            //进度条完成执行升级
            startUpgrade()
        }

    }

    private fun startUpgrade() = showLoading()


    override fun resetProgress() {
        progress.progress = 0
    }

    override fun onDownloadFailed() {
        isDownloading = false
        runOnUiThread {
            hideProgress()
            toast(R.string.download_failed)
        }
    }

    @SuppressLint("CheckResult")
    override fun onClick(v: View) {
        super.onClick(v)

        if (isBlocked) {    //按钮是否被禁用
            return
        }
        // A file already on disk leads to install; otherwise storage permission is requested
        // before the download.
        if (isFileDownloaded()/*dl info 已有*/) {
            if (!isOtaStarted/*没有开始ota*/) {
                startUpgrade()
                initOta()
                isOtaStarted = true
            }
        } else {
            PermissionRequester(this).request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE).compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(Consumer {
                    Logger.i(logTag(), "获取权限 $it")
                    // The flag is the permission result. isDownloading stops repeated taps from
                    // starting parallel downloads and is cleared in onDownloadSuccess and
                    // onDownloadFailed.
                    if (!isDownloading && it) {
                        resetProgress()
                        mPresenter.downloadFile(info.downloadUrl)
                        isDownloading = true

                        startUpgrade()

                    }
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.onDestroy()
        // The BLE controller is reinitialised only when no success or failure result was reached,
        // such as when the user leaves mid-upgrade.
        if (!isUpgradeFinished) {
            BleSmartController.getInstance().reInit()
        }
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun upgradeData(event: StudioUpgradeEvent) {
        // 1 means success, 2 means failure, 3 carries progress and 4 shows the loading dialog.
        when (event.state) {
            1 -> {
                hideProgress()
                showUpgradeSuccess()
            }
            2 -> {
                hideProgress()
                onUpgradeFailure("")
            }
            3 -> {
                onProgress(event.progress)
            }
            4 -> {
                startUpgrade()
            }
        }
    }

    fun onUpgradeFailure(error: String) {
        Logger.i(getTag(), "升级失败")
        // Success and failure share this flag, so whichever comes first is the only dialog shown.
        if (isUpgradeFinished) return
        isUpgradeFinished = true
        runOnUiThread(Runnable {
            DialogUtils.showDialog(this, null, getString(R.string.upgrande_failure), { startActivity(Intent(this, HomeActivity::class.java));finish() }, okText = getString(R.string.ok), positiveCancelable = true).show()
        })
    }

    override fun getTag(): String = logTag()

    override fun onDownloadSuccess(file: String) {
        isDownloading = false
        // Presenter callbacks may arrive off the main thread. The label is decided again from the
        // file check, so a download that left no file keeps offering download.
        runOnUiThread {
            hideProgress()
            if (isFileDownloaded()){
                btn_update.setText(R.string.installation)

            }else{
                btn_update.setText(R.string.download)
            }
        }

    }


    override fun setPresenter(presenter: OtaPresenter) {
        this.mPresenter = presenter
    }
        /**
         * The download writes to the same bar as OTA progress, and resetProgress zeroes it before
         * each download or OTA run.
         */
        override fun onDownloadProgress(value: Int) {

            progress.progress = value
        }


}
