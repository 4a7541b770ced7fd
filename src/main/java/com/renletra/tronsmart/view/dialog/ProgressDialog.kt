/*
 * Shows an indeterminate ProgressBar on a transparent window; only a call to dismiss() closes it.
 */
package com.renletra.tronsmart.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/**
 * A spinner over the dimmed screen that the user cannot dismiss; the screen shows and dismisses it.
 */
class ProgressDialog(context: Context) : Dialog(context) {

    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
        // Neither the back key nor a tap outside closes it.
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
