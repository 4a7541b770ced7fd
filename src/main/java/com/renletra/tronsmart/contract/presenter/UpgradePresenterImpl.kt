/*
 * Passes the download helper's listener events on to the OTA view. Progress, finish and failure
 * each move to the main looper through one Handler and reach the view only if it is still set when
 * the post runs. onStart is ignored, and release() detaches the view without touching the download
 * itself.
 */
package com.renletra.tronsmart.contract.presenter

import android.os.Handler
import android.os.Looper
import com.renletra.tronsmart.contract.OtaPresenter
import com.renletra.tronsmart.contract.OtaView
import com.renletra.tronsmart.http.download.DownloadListener

/**
 * Registers itself with the view and downloads the firmware file (saved as DownloadUtil.FILE_NAME
 * + ".bin", set by the screen). The download runs on a worker thread, so each result is posted to
 * the main thread; after release() results are dropped.
 */
class UpgradePresenterImpl(view: OtaView) : OtaPresenter {
    private var view: OtaView? = view
    private val main = Handler(Looper.getMainLooper())

    init {
        view.setPresenter(this)
    }

    override fun download(url: String) {
        com.renletra.tronsmart.http.mode.download("UpgradePresenterImpl", url, object : DownloadListener {
            override fun onStart() {}

            override fun onProgress(progress: Int) {
                // The view is read inside the posted block, so a post queued before release() is
                // dropped too.
                main.post { view?.onDownloadProgress(progress) }
            }

            override fun onFinish(path: String) {
                main.post { view?.onDownloadSuccess(path) }
            }

            override fun onFailure() {
                main.post { view?.onDownloadFailed() }
            }
        })
    }

    override fun release() {
        view = null
    }
}
