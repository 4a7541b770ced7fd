/*
 * Binds each LanguageEntity's label and marks the row whose code equals App.language, which is
 * read again at every bind.
 */
package com.renletra.tronsmart.ui.adapter.help

import android.content.Context
import android.view.View
import android.widget.TextView
import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.commons.entities.response.LanguageEntity
import com.renletra.tronsmart.ui.adapter.base.BaseRecyclerAdapter

/**
 * One row per language, in its own name where known, else the English name, else the code; the app's
 * current language is checked.
 */
class LanguageAdapter(context: Context, data: List<LanguageEntity>) : BaseRecyclerAdapter<LanguageEntity>(context, data) {

    override fun layoutId(viewType: Int) = R.layout.item_language

    override fun bind(holder: Holder, item: LanguageEntity, position: Int) {
        // Takes the first non-empty value of nativeName, name, enName and languageCode; if all are
        // empty, the title gets null and shows nothing.
        holder.view<TextView>(R.id.tv_title).text =
            listOf(item.nativeName, item.name, item.enName, item.languageCode).firstOrNull { !it.isNullOrEmpty() }
        // INVISIBLE keeps the mark's space in unmarked rows; the mark changes only on a rebind, so
        // a language change needs notifyDataSetChanged.
        holder.view<View>(R.id.iv_check).visibility =
            if (item.languageCode == App.language) View.VISIBLE else View.INVISIBLE
    }
}
