/*
 * Builds a full-width dialog at the bottom of the screen from dialog_device_info. It fills the
 * picture, name, version and new-firmware marker once, at construction. Each row tap dismisses the
 * dialog and then calls the listener with that row's number.
 */
package com.renletra.tronsmart.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo

/**
 * The device card a home page opens from its toolbar: the device's picture, name and firmware version,
 * and three choices handed to the listener: 1 firmware update, 2 switch device, 3 user manual. The
 * update row is marked when the server has a firmware version other than the device's. The version is
 * the one known when the dialog was built.
 */
open class DeviceInfoDialog(
    activity: Activity, version: String?, private val listener: UpdateDialogListener?, upgradeInfo: UpgradeInfo?,
    @DrawableRes iconRes: Int, @StringRes nameRes: Int
) : Dialog(activity) {

    /**
     * The pages implement this under different method names; each default passes on to the next, so
     * whichever one a page overrides is reached.
     */
    interface UpdateDialogListener {
        /**
         * Entry point of the chain. A page that overrides only onSelect still hears a tap on the
         * switch row, because onAction(2) reaches it through onItemClick(2); the chain ends in a
         * no-op.
         */
        fun onAction(what: Int) = onItemClick(what)
        fun onItemClick(from: Int) = onSelect(from)
        fun onSelect(which: Int) = onOptionSelected(which)
        fun onOptionSelected(option: Int) {}
    }

    init {
        // Must come before setContentView, because the framework throws once content has been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_device_info)
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        findViewById<ImageView>(R.id.iv_content)?.setImageResource(iconRes)
        findViewById<TextView>(R.id.tv_title)?.setText(nameRes)
        // A null version shows as empty text inside the version string.
        findViewById<TextView>(R.id.tv_version)?.text = context.getString(R.string.version, version ?: "")
        val newVersion = upgradeInfo?.version
        // Any difference from the device's version shows the marker; an equal, null or empty
        // server version hides it.
        findViewById<View>(R.id.iv_new)?.visibility =
            if (!newVersion.isNullOrEmpty() && newVersion != version) View.VISIBLE else View.GONE
        choice(R.id.ll_update, 1)
        choice(R.id.ll_switch, 2)
        choice(R.id.ll_manual, 3)
    }

    private fun choice(rowId: Int, action: Int) {
        findViewById<View>(rowId)?.setOnClickListener {
            // The dialog is dismissed first, so it closes whatever the listener does; with a null
            // listener the row only closes it.
            dismiss()
            listener?.onAction(action)
        }
    }
}
