/*
 * Binds each FaqEntity's question into the title of item_faq; the answer is not shown here, and a
 * tap gives the listener the row position.
 */
package com.renletra.tronsmart.ui.adapter.help

import android.content.Context
import android.widget.TextView
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.commons.entities.response.FaqEntity
import com.renletra.tronsmart.ui.adapter.base.BaseRecyclerAdapter

/** One row per question. */
class FaqAdapter(context: Context, data: List<FaqEntity>) : BaseRecyclerAdapter<FaqEntity>(context, data) {

    override fun layoutId(viewType: Int) = R.layout.item_faq

    override fun bind(holder: Holder, item: FaqEntity, position: Int) {
        holder.view<TextView>(R.id.tv_title).text = item.question
    }
}
