/*
 * Shows a screen whose only set-up is the toolbar with a back listener that finishes the activity;
 * the rest of the content comes from the activity_customer layout.
 */
package com.renletra.tronsmart.ui.activity.help

import android.view.View
import android.view.ViewGroup
import com.renletra.tronsmart.R
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.widget.ToolbarHelper

class CustomerActivity :
    BaseActivity(R.layout.activity_customer, isCanBack = true) {
    override fun initData() {
        // Passed to ToolbarHelper as the toolbar's back action.
        val back = object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        }

        ToolbarHelper.setupToolbar(this,
            findViewById<ViewGroup>(
                R.id.toolbar
            ), null, false, null, 15, R.color.account_bg_color, back, 0, R.drawable.ic_return, null, null, R.color.white, 0, null, null
        )
    }
}
