/*
 * Shows a paged list of FAQ entries for one device model and the app language, fetched from the
 * server 20 at a time. setupViews reads the "type" and "title" extras, then bindViews wires
 * pull-to-refresh, the adapter over the shared faqList and item taps, and requests page 1. Refresh
 * reloads page 1, which clears faqList before appending. Load-more asks for page + 1, and page
 * only advances after a non-empty response, so a failed or empty load-more asks for the same page
 * again next time.
 */
package com.renletra.tronsmart.ui.activity.help

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.commons.entities.response.FaqEntity
import com.renletra.tronsmart.http.commons.entities.response.FaqRes
import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.mode.getFaqList
import com.renletra.tronsmart.http.proxy.HttpCallBack
import com.scwang.smart.refresh.footer.BallPulseFooter
import com.scwang.smart.refresh.header.BezierRadarHeader
import com.renletra.tronsmart.ui.adapter.base.BaseRecyclerAdapter
import com.renletra.tronsmart.ui.adapter.help.FaqAdapter
import com.renletra.tronsmart.widget.ToolbarHelper
import com.renletra.common.base.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_faq_list.*

class FaqListActivity : BaseActivity(R.layout.activity_faq_list), OnRefreshListener, OnLoadMoreListener {

    // Sent as DeviceModel in every request and forwarded to the detail screen.
    private var type = ""
    private var title = ""
    private var adapter: FaqAdapter? = null
    // Backing list of the adapter; it is changed in place, so the adapter shows new rows only
    // after notifyDataSetChanged.
    private val faqList = ArrayList<FaqEntity>()
    // Last page that returned entries; load-more requests the one after it.
    private var page = 1

    override fun setupViews() {
        findViewById<ViewGroup>(R.id.toolbar).also {
            // The back arrow's listener finishes this screen.
            ToolbarHelper.setup(this, it, null, false, null, 15, R.color.account_bg_color,
                    View.OnClickListener { finish() }, 0, R.drawable.ic_return, null, null, R.color.white, 0, null,
                    null)
        }
        // Extras must be read first, because bindViews shows the title and the first request sends
        // the type.
        readIntentExtras()
        bindViews()
    }

    private fun readIntentExtras() {
        type = intent.getStringExtra("type")
        title = intent.getStringExtra("title")
    }

    private fun bindViews() {
        refresh.setRefreshHeader(BezierRadarHeader(this))
        refresh.setRefreshFooter(BallPulseFooter(this))
        refresh.setOnRefreshListener(this)
        refresh.setOnLoadMoreListener(this)
        tv_title.text = title
        adapter = FaqAdapter(this, faqList)
        recycle.layoutManager = LinearLayoutManager(this)
        recycle.adapter = adapter
        // Taps open the detail screen for the tapped entry, carrying type and title along.
        adapter?.setItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                val intent = Intent(this@FaqListActivity, FaqDetailActivity::class.java)
                // position indexes faqList directly because the adapter was built on that same
                // list.
                intent.putExtra("faq_detail", faqList[position])
                intent.putExtra("type", type)
                intent.putExtra("title", title)
                startActivity(intent)
            }
        })
        // First page is requested as soon as the views are wired.
        loadFaqs(1)
    }

    private fun loadFaqs(pageNumber: Int) {
        val params = HashMap<String, String>().apply {
            put("page", pageNumber.toString())
            put("limit", "20")
            put("DeviceModel", type)
            put("LanguageCode", App.language)
        }
        getFaqList(requestOwner(), params, object : HttpCallBack<BaseInfo<FaqRes>>() {
            override fun onSuccess(result: BaseInfo<FaqRes>) {
                val data = result.data
                // No payload at all: both refresh and load-more animations end as failed, and the
                // list is left as it was.
                if (data == null) {
                    refresh.finishRefresh(false)
                    refresh.finishLoadMore(false)
                    return
                }
                refresh.finishRefresh(1000)
                // An empty page ends load-more with no more data; the list and page stay
                // unchanged.
                if (data.data.isNullOrEmpty()) {
                    refresh.finishLoadMore(1000, true, true)
                    return
                }
                // Only page 1 clears the list, so a refresh replaces the entries while later pages
                // append.
                if (pageNumber == 1) {
                    faqList.clear()
                }
                refresh.finishLoadMore(1000)
                faqList.addAll(data.data!!)
                // With total 45, pages 1 to 3 hold 20, 20 and 5 entries, so after page 3 the size
                // is 45 and load-more is closed with no more data.
                if (faqList.size >= data.total) {
                    refresh.finishLoadMore(1000, true, true)
                }
                adapter!!.notifyDataSetChanged()
                // Set last, so page only moves forward once the entries are in the list.
                page = pageNumber
            }

            override fun onFailure(code: Int, message: String?) {
                // page is not changed, so the next load-more retries the page that failed.
                refresh.finishLoadMore(false)
                refresh.finishRefresh(false)
            }
        })
    }

    override fun onClick(v: View) {
        super.onClick(v)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Pull-to-refresh always restarts from page 1.
        loadFaqs(1)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadFaqs(page + 1)
    }
}
