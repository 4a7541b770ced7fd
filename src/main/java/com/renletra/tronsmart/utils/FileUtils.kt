/*
 * Finds the app's download folder and the files in it, and creates the folder when asked.
 */
package com.renletra.tronsmart.utils

import android.os.Environment
import com.renletra.tronsmart.App
import java.io.File

/** The folder firmware downloads go to (the app's own, so no storage permission is needed). */
object FileUtils {

    @JvmStatic
    fun getDownloadDir(): File {
        val context = App.getContext()
        // getExternalFilesDir returns null when shared storage is unavailable, and downloads then
        // go to a download folder in internal storage.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "download")
    }

    /** The file of that name in dir, or null when there is none. */
    @JvmStatic
    fun findFile(dir: File, name: String): File? = File(dir, name).takeIf { it.isFile }

    /**
     * True when the folder already exists or was just created, false when mkdirs fails.
     */
    @JvmStatic
    fun createDir(dir: File): Boolean = dir.isDirectory || dir.mkdirs()
}
