/*
 * Builds the app update prompt from APPInfo: the title carries the version and the message carries
 * the update notes. Which buttons appear depends on isForcedUpdate and on whether the user asked
 * for the check.
 */
package com.renletra.tronsmart.widget.dialog

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.renletra.tronsmart.R
import com.renletra.tronsmart.commons.IGNORE_UPDATES
import com.renletra.tronsmart.commons.SHARED_PREFERENCES_FILE_NAME
import com.renletra.tronsmart.http.commons.entities.response.APPInfo
import com.renletra.tronsmart.utils.PreferenceUtils

/**
 * Offers a newer app version: "Update" opens the app's store page, "Ignore" remembers this version
 * number so the start-up check stays silent about it (HomeActivity reads it back), "Cancel" closes.
 * A forced update can only be taken. A check the user started (manual) offers no "Ignore".
 */
class UpdateDialog(private val activity: Activity, private val info: APPInfo, manual: Boolean) : AlertDialog(activity) {

    init {
        setTitle(activity.getString(R.string.version_, info.version))
        setMessage(info.updateContent)
        // AlertDialog closes after any button's action, and this button is no exception.
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.update)) { _, _ -> openStore() }
        if (info.isForcedUpdate) {
            // For a forced update there is no Cancel or Ignore, and the back key and outside
            // touches do nothing.
            setCancelable(false)
        } else {
            setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel)) { _, _ -> }
            if (!manual) {
                // Saves info.number under IGNORE_UPDATES and replaces any number ignored earlier.
                setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.ignore)) { _, _ ->
                    PreferenceUtils.put(activity, SHARED_PREFERENCES_FILE_NAME, IGNORE_UPDATES, info.number)
                }
            }
        }
    }

    private fun openStore() {
        val id = activity.packageName
        try {
            // The market scheme opens an installed store app; without one, the same listing opens
            // as a web page.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }
}
