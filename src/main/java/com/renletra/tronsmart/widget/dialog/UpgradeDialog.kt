/*
 * Builds a DeviceInfoDialog with a fixed image and title resource, and wraps the caller's
 * ActionListener in the parent's UpdateDialogListener so action codes pass through unchanged; a
 * null listener gives the parent null.
 */
package com.renletra.tronsmart.widget.dialog

import android.app.Activity
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo

/**
 * The Apollo Q10's device card: the same card and choices as DeviceInfoDialog (1 firmware update,
 * 2 switch device, 3 user manual).
 */
class UpgradeDialog(activity: Activity, version: String?, listener: ActionListener?, upgradeInfo: UpgradeInfo?) :
    DeviceInfoDialog(activity, version, listener?.let { l ->
        object : UpdateDialogListener {
            override fun onAction(what: Int) = l.onAction(what)
        }
    }, upgradeInfo, R.drawable.ic_apollo_q10, R.string.apollo_q10) {

    interface ActionListener {
        fun onAction(action: Int)
    }
}
