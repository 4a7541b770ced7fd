/*
 * Shows one FAQ entry handed over by the launching screen: a page title, the question and an
 * answer rendered from HTML. initData sets up the toolbar, reads the intent extras into fields,
 * and only then fills the text views from them. The extras are read once, so the view shows what
 * the activity was started with.
 */
package com.renletra.tronsmart.ui.activity.help

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.commons.entities.response.FaqEntity
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.widget.ToolbarHelper

class FaqDetailActivity :
    BaseActivity(R.layout.activity_faq_detail, isCanBack = true) {

    /**
     * Filled from the intent and read by bindViews; the safe calls there tolerate a null value.
     */
    private var faqEntity : FaqEntity ?= null
    private var type : String = ""
    private var title : String = ""

    override fun initData() {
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

        // Extras must be read before bindViews, which shows the title and entry.
        readIntentExtras()
        bindViews()
    }

    private fun readIntentExtras() {
        // The activity must be started with a FaqEntity under "faq_detail"; a missing extra makes
        // this cast throw and the screen fails to open.
        faqEntity = intent.getSerializableExtra("faq_detail") as FaqEntity
        // Both string extras are required, since the non-null assertions throw when either is
        // absent.
        type = intent.getStringExtra("type")!!
        title = intent.getStringExtra("title")!!
    }

    private fun bindViews() {
        val tvTitle : TextView = findViewById(R.id.tv_title)
        tvTitle.text = title

        val tvQuestionTitle : TextView = findViewById(R.id.tv_question_title)
        tvQuestionTitle.text = faqEntity?.question

        val tvQuestionContent : TextView = findViewById(R.id.tv_question_content)
        // The answer is stored as HTML and is converted to styled text before display.
        tvQuestionContent.text = Html.fromHtml(faqEntity?.answer)
    }

    override fun onClick(v: View) {
        super.onClick(v)
    }
}
