/*
 * Shows a web page whose address comes from the "url" extra in a web view under a toolbar, or
 * shows the network error panel instead when the "error" extra is true.
 */
package com.renletra.tronsmart.ui.activity.help

import android.view.View
import android.view.ViewGroup
import com.renletra.tronsmart.R
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.common.base.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_help.*

class HelpActivity : BaseActivity(R.layout.activity_help) {

    private var url = "https://docs.vendor.example/docs/privacypolicy?lang="

    override fun setupViews() {
        findViewById<ViewGroup>(R.id.toolbar).also {
            ToolbarHelper.setup(this, it, null, false, null, 15, R.color.account_bg_color,
                    View.OnClickListener { finish() }, 0, R.drawable.ic_return, null, null, R.color.white, 0, null,
                    null)
        }
        loadContent()
    }

    // Uses the same panel that loadContent shows for the "error" extra.
    override fun showNetError() {
        ll_net_error.visibility = View.VISIBLE
    }

    private fun loadContent() {
        val isNetworkError = intent.getBooleanExtra("error", false)
        // Returning here skips loadUrl, so the web view stays empty behind the error panel.
        if (isNetworkError) {
            ll_net_error.visibility = View.VISIBLE
            return
        }
        url = intent.getStringExtra("url")
        web.loadUrl(url)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
        }
    }
}
