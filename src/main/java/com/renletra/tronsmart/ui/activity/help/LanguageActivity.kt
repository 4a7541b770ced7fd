/*
 * Lets the user choose the app language from a list. The list is shown at once from the JSON
 * cached in shared preferences, or from the built-in codes if nothing is cached. A server request
 * then replaces the shown list with the server's languages, filtered to the supported codes, and
 * caches that result for the next visit. Tapping a row stores its code, sets App.language,
 * switches the locale, closes the other activities and starts HomeActivity again.
 */
package com.renletra.tronsmart.ui.activity.help

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.commons.entities.response.LanguageEntity
import com.renletra.tronsmart.http.commons.entities.response.base.BaseArrayInfo
import com.renletra.tronsmart.http.mode.getLanguageList
import com.renletra.tronsmart.http.proxy.HttpCallBack
import com.renletra.tronsmart.ui.activity.HomeActivity
import com.renletra.tronsmart.util.language.SupportLanguageUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renletra.tronsmart.ui.adapter.base.BaseRecyclerAdapter
import com.renletra.tronsmart.ui.adapter.help.LanguageAdapter
import com.renletra.tronsmart.util.locale.LocaleUtil
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.common.base.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_language.*
import java.lang.reflect.Type

class LanguageActivity : BaseActivity(R.layout.activity_language) {

    private lateinit var adapter: LanguageAdapter

    override fun setupViews() {
        findViewById<ViewGroup>(R.id.toolbar).also {
            ToolbarHelper.setup(this, it, null, false, null, 15, R.color.account_bg_color,
                    View.OnClickListener { finish() }, 0, R.drawable.ic_return, null, null, R.color.white, 0, null,
                    null)
        }
        loadLanguages()
    }

    private fun loadLanguages() {

        // Results arrive through the callback; the list set up below this call is what shows until
        // then.
        getLanguageList(requestOwner(), object : HttpCallBack<BaseArrayInfo<LanguageEntity>>() {
            override fun onSuccess(result: BaseArrayInfo<LanguageEntity>) {
                val data = result.data
                val supportLanguages = SupportLanguageUtil.getSupportLanguageMap()
                val languages = ArrayList<LanguageEntity>()
                if (data != null) {
                    data.forEach {
                        // Keeps an entry only if its code maps to a non-empty value in the support
                        // map; a code missing from the map gives null and is dropped.
                        if (!TextUtils.isEmpty(supportLanguages[it.languageCode])) {
                            languages.add(it)
                        }
                    }
                    // Replaces the cached or built-in rows with the filtered server list.
                    adapter.setData(languages)
                    getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).edit().apply {
                        // Stored under the key that is read back below on the next visit.
                        putString("key_language_list", Gson().toJson(languages))
                        apply()
                    }
                }
            }

            // On failure the cached or built-in list simply stays on screen.
            override fun onFailure(code: Int, message: String?) {

            }
        })
        var languages: List<LanguageEntity>? = null
        // TypeToken keeps the element type, so Gson builds LanguageEntity objects and not plain
        // maps.
        val type: Type = object : TypeToken<List<LanguageEntity>>() {}.type
        val languageJson = getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).getString("key_language_list", null)
        // A missing or empty cache entry leaves languages null, which selects the built-in list
        // below.
        if (!languageJson.isNullOrEmpty()) {
            languages = Gson().fromJson<List<LanguageEntity>>(languageJson, type)
        }
        // Nothing cached yet: list the built-in language codes
        if (languages == null) {
            languages = ArrayList()
            // Entries built here carry only a language code.
            for (code in SupportLanguageUtil.languageCodes) {
                val entity = LanguageEntity()
                entity.languageCode = code
                languages.add(entity)
            }
        }
        adapter = LanguageAdapter(this, languages)
        recycle.layoutManager = LinearLayoutManager(this)
        recycle.adapter = adapter
        adapter.setItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // The list shown now: the server's answer may have replaced the first one.
                val data = List(adapter.itemCount) { adapter.getItem(it) }
                getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).edit().apply {
                    // A null code removes the stored choice rather than storing null.
                    if (data[position].languageCode == null) {
                        remove("key_language")
                    } else {
                        putString("key_language", data[position].languageCode)
                    }
                    apply()
                }
                // Later requests, such as the FAQ list's LanguageCode, read this value.
                App.language = data[position].languageCode
                // The locale used is the support map's value for the chosen code.
                LocaleUtil.switchLanguage(this@LanguageActivity, SupportLanguageUtil.getSupportLanguageMap()[data[position].languageCode])
                // Other screens are closed so that HomeActivity starts again under the new
                // language.
                App.finishAllExcept(LanguageActivity::class.java)
                startActivity(Intent(this@LanguageActivity, HomeActivity::class.java))
                finish()
            }
        })
    }
}
