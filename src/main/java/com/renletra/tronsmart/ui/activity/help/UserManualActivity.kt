/*
 * Shows the manual layout under a toolbar whose back arrow finishes the screen, and it loads no
 * data.
 */
package com.renletra.tronsmart.ui.activity.help

import android.view.View
import android.view.ViewGroup
import com.renletra.tronsmart.R
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.common.base.activity.BaseActivity

class UserManualActivity : BaseActivity(R.layout.activity_manual) {


    override fun setupViews() {
        findViewById<ViewGroup>(R.id.toolbar).also {
            ToolbarHelper.setup(this, it, null, false, null, 15, R.color.account_bg_color,
                    View.OnClickListener { finish() }, 0, R.drawable.ic_return, null, null, R.color.white, 0, null,
                    null)
        }
    }
}
