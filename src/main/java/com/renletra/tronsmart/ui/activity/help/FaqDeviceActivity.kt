/*
 * Lists the devices that have FAQs, fetched from the server, and opens FaqListActivity for the
 * tapped device. The data list is shared: the adapter is built on it, and the success callback
 * empties and refills that same list before telling the adapter to redraw. Until the request
 * succeeds, and after any failure, the list shows as empty. Clicks index into the same list, so
 * positions always match what is on screen.
 */
package com.renletra.tronsmart.ui.activity.help

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.commons.entities.response.FaqDeviceRes
import com.renletra.tronsmart.http.commons.entities.response.base.BaseArrayInfo
import com.renletra.tronsmart.http.mode.getFaqDevice
import com.renletra.tronsmart.http.proxy.HttpCallBack
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.ui.adapter.base.BaseRecyclerAdapter
import com.renletra.tronsmart.ui.adapter.help.FaqDeviceAdapter
import com.renletra.tronsmart.widget.ToolbarHelper

class FaqDeviceActivity :
    BaseActivity(R.layout.activity_faq_device, isCanBack = true) {

    /**
     * Created empty so the adapter can be built before the network reply; it is refilled in place
     * and never replaced.
     */
    private var data: ArrayList<FaqDeviceRes>? = ArrayList()
    private var adapter: FaqDeviceAdapter? = null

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

        initListeners()

        setupList()
    }

    private fun setupList() {
        // The adapter receives this same list instance, which is why the callback changes its
        // contents instead of assigning a new list.
        adapter = FaqDeviceAdapter(this, data!!)
        findViewById<RecyclerView>(R.id.recycle).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycle).adapter = adapter

        adapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val intent = Intent(this@FaqDeviceActivity, FaqListActivity::class.java)
                // The device's model goes in as "type" and its name as "title" for the FAQ list
                // screen.
                intent.putExtra("type", data!![position].model)
                intent.putExtra("title", data!![position].name)
                startActivity(intent)
            }
        })

        // The request is tagged with the activity's requestTag.
        getFaqDevice(requestTag, object : HttpCallBack<BaseArrayInfo<FaqDeviceRes>>() {
            override fun onSuccess(result: BaseArrayInfo<FaqDeviceRes>) {
                val myData = result.data
                // Clearing first keeps a repeated load from adding the devices twice.
                data!!.clear()
                data!!.addAll(myData)
                adapter!!.notifyDataSetChanged()
            }

            // Errors are ignored, so the list keeps whatever it held before, which is empty on the
            // first load.
            override fun onFailure(code: Int, errorMsg: String) {
            }
        })
    }

    override fun onClick(v: View) {
        super.onClick(v)
    }

    private fun initListeners() {

    }
}
