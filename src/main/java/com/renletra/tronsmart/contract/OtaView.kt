/*
 * The presenter calls the onDownload* forms, whose defaults forward to the older names, and every
 * optional hook does nothing by default, so a screen must only write setPresenter and
 * showNetError.
 */
package com.renletra.tronsmart.contract

/**
 * The firmware update screens. Each screen names its download callbacks its own way, so each
 * form hands on to the other and a screen overrides the one it uses.
 */
interface OtaView {
    fun setPresenter(presenter: OtaPresenter)
    fun showNetError()
    fun resetProgress() {}
    fun onDownloadProgress(percent: Int) = setProgressValue(percent)
    fun setProgressValue(process: Int) {}
    fun onDownloadSuccess(file: String) = onFileDownloaded(file)
    fun onFileDownloaded(file: String) {}
    fun onDownloadFailed() = onDownloadFailure()
    fun onDownloadFailure() {}
}
