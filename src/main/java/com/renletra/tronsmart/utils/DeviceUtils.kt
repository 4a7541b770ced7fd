/*
 * Reads the phone's ANDROID_ID from Settings.Secure and hides a screen's status bar.
 */
package com.renletra.tronsmart.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.WindowManager

object DeviceUtils {

    /** The phone's id (ANDROID_ID), sent with the logs and shown in the drawer; null when there is none. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /** Hides the status bar for this screen. */
    fun setFullScreen(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val decor = activity.window.decorView
        // The OR keeps every system UI flag already on the decor view, such as the layout flags
        // set by StatusBarUtils, and only adds the fullscreen one.
        decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}
