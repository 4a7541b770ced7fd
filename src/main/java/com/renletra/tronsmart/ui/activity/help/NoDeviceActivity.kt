/*
 * Shows a screen under a toolbar whose back arrow finishes it; its btn_connect id is passed to
 * BaseActivity, and onClick opens CustomerActivity when that button is clicked.
 */
package com.renletra.tronsmart.ui.activity.help

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.renletra.tronsmart.R
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.common.base.activity.BaseActivity

class NoDeviceActivity : BaseActivity(R.layout.activity_no_device, intArrayOf(R.id.btn_connect)) {

    override fun setupViews() {
        findViewById<ViewGroup>(R.id.toolbar).also {
            ToolbarHelper.setup(this, it, null, false, null, 15, R.color.account_bg_color,
                    View.OnClickListener { finish() }, 0, R.drawable.ic_return, null, null, R.color.white, 0, null,
                    null)
        }
    }

    override fun onClick(v: View) {
        // The base handling runs first, then the id is matched.
        super.onClick(v)
        when (v.id) {
            R.id.btn_connect -> startActivity(Intent(this, CustomerActivity::class.java))
        }
    }
}
