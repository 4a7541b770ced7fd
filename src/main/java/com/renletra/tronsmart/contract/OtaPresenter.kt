/*
 * The aliases default to download or release, so an implementation defines only those two.
 */
package com.renletra.tronsmart.contract

/**
 * Downloads the firmware file for an update screen.
 */
interface OtaPresenter {
    fun download(url: String)
    fun downloadFile(url: String) = download(url)
    fun release()
    fun destroy() = release()
    fun onDestroy() = release()
}
