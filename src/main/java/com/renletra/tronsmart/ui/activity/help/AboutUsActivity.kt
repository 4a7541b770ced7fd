/*
 * Shows the about screen: a toolbar whose back button finishes the activity, the app version name,
 * and two underlined links. The link ids are passed to BaseActivity along with the layout, and
 * onClick sorts clicks by id. Each link opens HelpActivity with the privacy or terms URL in its
 * "url" extra.
 */
package com.renletra.tronsmart.ui.activity.help

import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.getPrivacy
import com.renletra.tronsmart.http.getTerms
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.utils.LocationUtils
import com.renletra.tronsmart.widget.ToolbarHelper

class AboutUsActivity :
    BaseActivity(R.layout.activity_about_us, intArrayOf(R.id.tv_terms_use, R.id.tv_privacy_policy), isCanBack = true) {


    override fun initData() {
        // Handed to ToolbarHelper as the toolbar's back action.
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
        // Both helpers only style or fill views from the layout, so their order does not matter.
        underlineLinks()
        setVersionText()
    }

    private fun setVersionText() {
        val tvVersion: TextView = findViewById(R.id.tv_version)
        tvVersion.text = LocationUtils.getVersionName(this)
    }

    private fun underlineLinks() {
        val textUse: TextView = findViewById(R.id.tv_terms_use)
        // Assigning flags replaces the paint's whole flag set with the underline flag instead of
        // adding to it.
        textUse.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        val textPolicy: TextView = findViewById(R.id.tv_privacy_policy)
        textPolicy.paint.flags = Paint.UNDERLINE_TEXT_FLAG
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {

            // Both links open the same HelpActivity; only the URL in the "url" extra differs.
            R.id.tv_privacy_policy -> {
                val intent = Intent(this, HelpActivity::class.java).apply {
                    putExtra("url", getPrivacy())
                }
                startActivity(intent)
            }
            R.id.tv_terms_use -> {
                val intent = Intent(this, HelpActivity::class.java).apply {
                    putExtra("url", getTerms())
                }
                startActivity(intent)
            }
        }
    }
}
