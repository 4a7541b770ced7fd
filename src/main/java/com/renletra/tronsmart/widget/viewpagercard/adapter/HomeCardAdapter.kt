/*
 * Feeds a ViewPager with one home card per CardItem, inflating item_home_card and showing the
 * item's name as title plus a logo and three icon-and-text rows chosen by status. The pager reads
 * data through getCount and instantiateItem, and each page view serves as its own key. Tapping the
 * logo forwards to the optional callback. Since getItemPosition returns POSITION_NONE, any
 * notifyDataSetChanged rebuilds every page, so edits to data, made directly or through addItem,
 * show only after that call.
 */
package com.renletra.tronsmart.widget.viewpagercard.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.renletra.tronsmart.R
import com.renletra.tronsmart.widget.viewpagercard.CardItem

class HomeCardAdapter : PagerAdapter() {

    /**
     * The order of this list is the page order; getItem and instantiateItem index into it
     * directly.
     */
    val data: ArrayList<CardItem> = arrayListOf()
    var mCallback: NotifyCallback? = null

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(
            R.layout.item_home_card,
            container,
            false
        )
        // Adding the view here and returning it makes the view itself the page key, which
        // isViewFromObject compares by equality and destroyItem casts back to a View to remove.
        container.addView(view)
        bind(data[position], view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItemPosition(`object`: Any): Int {
        // Forces every page to be destroyed and re-created on notifyDataSetChanged, so bind runs
        // again with the current data.
        return POSITION_NONE
    }

    private fun bind(item: CardItem, view: View) {
        val ivAvatar: ImageView = view.findViewById(R.id.logo)
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        val tv1 : TextView = view.findViewById(R.id.tv_1)
        val tv2 : TextView = view.findViewById(R.id.tv_2)
        val tv3 : TextView = view.findViewById(R.id.tv_3)
        val iv1: ImageView = view.findViewById(R.id.iv_1)
        val iv2: ImageView = view.findViewById(R.id.iv_2)
        val iv3: ImageView = view.findViewById(R.id.iv_3)

        // The listener reads mCallback when tapped, so a callback set after the page was bound
        // still gets the click.
        ivAvatar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mCallback?.clickCallback()
            }
        })

        // Unlike the device card, the title comes from the item's name rather than from a string
        // resource.
        tvTitle.text = item.name

        // Statuses 0 to 5 each set all seven views; a status outside that range leaves the
        // layout's own images and texts.
        when {
            item.status == 0 -> {
                ivAvatar.setImageResource(R.drawable.icon_earphone)
                iv1.setImageResource(R.drawable.ic_spunky_1)
                iv2.setImageResource(R.drawable.ic_spunky_2)
                iv3.setImageResource(R.drawable.ic_spunky_3)
                tv1.setText(R.string.spunky_1)
                tv2.setText(R.string.spunky_2)
                tv3.setText(R.string.spunky_3)
            }
            item.status == 1 -> {
                ivAvatar.setImageResource(R.drawable.ic_apollo_)
                iv1.setImageResource(R.drawable.ic_apollo_1)
                iv2.setImageResource(R.drawable.ic_apollo_2)
                iv3.setImageResource(R.drawable.ic_apollo_3)
                tv1.setText(R.string.apollo_1)
                tv2.setText(R.string.apollo_2)
                tv3.setText(R.string.apollo_3)
            }
            item.status == 2 -> {
                ivAvatar.setImageResource(R.drawable.ic_apollo_q10)
                iv1.setImageResource(R.drawable.ic_apollo_q10_1)
                iv2.setImageResource(R.drawable.ic_apollo_q10_2)
                iv3.setImageResource(R.drawable.ic_apollo_q10_3)
                tv1.setText(R.string.apollo_q10_1)
                tv2.setText(R.string.apollo_q10_2)
                tv3.setText(R.string.apollo_q10_3)
            }
            item.status == 3 -> {
                ivAvatar.setImageResource(R.drawable.ic_force)
                iv1.setImageResource(R.drawable.ic_force_1)
                iv2.setImageResource(R.drawable.ic_force_2)
                iv3.setImageResource(R.drawable.ic_force_3)
                tv1.setText(R.string.forc_1)
                tv2.setText(R.string.forc_2)
                tv3.setText(R.string.forc_3)
            }
            // Status 4 reuses the first and third row icons and the first row text of status 1,
            // with its own second icon and second and third texts.
            item.status == 4 -> {
                ivAvatar.setImageResource(R.drawable.ic_air_)
                iv1.setImageResource(R.drawable.ic_apollo_1)
                iv2.setImageResource(R.drawable.ic_ari_2)
                iv3.setImageResource(R.drawable.ic_apollo_3)
                tv1.setText(R.string.apollo_1)
                tv2.setText(R.string.air_2)
                tv3.setText(R.string.air_3)
            }
            // Status 5 borrows the first row icon and text of status 3 for its second row.
            item.status == 5 -> {
                ivAvatar.setImageResource(R.drawable.ic_home_studio)
                iv1.setImageResource(R.drawable.ic_studio_audio)
                iv2.setImageResource(R.drawable.ic_force_1)
                iv3.setImageResource(R.drawable.ic_studio_output)
                tv1.setText(R.string.studio_tip)
                tv2.setText(R.string.forc_1)
                tv3.setText(R.string.studio_3)
            }
        }
    }

    /**
     * Gives null for an index at or past the size of data instead of throwing.
     */
    fun getItem(index: Int): CardItem? {
        if (index < data.size)
            return data[index]
        return null
    }

    /**
     * Nested in this adapter, so it is a separate type from DeviceCardAdapter.NotifyCallback even
     * though the methods match.
     */
    interface NotifyCallback {
        fun deleteCallback()
        fun clickCallback()
    }

    /**
     * Replaces any earlier listener, and pages bound before the call use the new one too, since
     * their click handler reads mCallback at tap time.
     */
    fun setCallback(callback: NotifyCallback) {
        mCallback = callback
    }

    /**
     * Only appends to data; the pager learns of the new page after notifyDataSetChanged.
     */
    fun addItem(item: CardItem) {
        data.add(item)
    }
}
