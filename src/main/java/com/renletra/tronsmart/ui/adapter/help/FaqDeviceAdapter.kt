/*
 * Binds each device's name into the title of item_faq_device; the model is not shown, and a tap
 * gives the listener the row position to look the item up.
 */
package com.renletra.tronsmart.ui.adapter.help

import android.content.Context
import android.widget.TextView
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.commons.entities.response.FaqDeviceRes
import com.renletra.tronsmart.ui.adapter.base.BaseRecyclerAdapter

/** One row per device model that has FAQs, showing its name. */
class FaqDeviceAdapter(context: Context, data: List<FaqDeviceRes>) : BaseRecyclerAdapter<FaqDeviceRes>(context, data) {

    override fun layoutId(viewType: Int) = R.layout.item_faq_device

    override fun bind(holder: Holder, item: FaqDeviceRes, position: Int) {
        holder.view<TextView>(R.id.tv_title).text = item.name
    }
}
