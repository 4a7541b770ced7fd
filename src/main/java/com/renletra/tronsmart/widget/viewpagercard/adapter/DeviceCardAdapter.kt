/*
 * Feeds a ViewPager with one card per CardItem in data, inflating item_device_card for each page
 * and filling its logo and title from the item's status. When addDelete is set, each card shows a
 * last-connect time and a delete icon; confirming the delete dialog removes the item from data,
 * notifies the callback, refreshes the pager and then drops the device with the same name from the
 * BleDevices JSON kept in shared preferences. Otherwise the card shows its error tip instead.
 * Because getItemPosition answers POSITION_NONE, every notifyDataSetChanged makes the pager
 * rebuild all pages, which is how removals and a changed addDelete reach the screen.
 */
package com.renletra.tronsmart.widget.viewpagercard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.renletra.tronsmart.utils.TimeUtils
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.google.gson.Gson
import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.commons.BleDevices
import com.renletra.tronsmart.commons.KEY_BLE_DEVICE
import com.renletra.tronsmart.commons.SHARED_PREFERENCES_FILE_NAME
import com.renletra.tronsmart.widget.viewpagercard.CardItem

class DeviceCardAdapter : PagerAdapter() {

    /**
     * Backing list for the pages; its size is the page count, so any change to it has to be
     * followed by notifyDataSetChanged before the pager next lays out.
     */
    val data: ArrayList<CardItem> = arrayListOf()
    /**
     * Read in bind each time a page is built, so flipping it only shows on pages created
     * afterwards, for example after notifyDataSetChanged.
     */
    var addDelete: Boolean = false
    /**
     * Optional listener; while it is null, logo taps and deletes change nothing outside the
     * adapter.
     */
    var mCallback: NotifyCallback? = null

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(
            R.layout.item_device_card,
            container,
            false
        )
        // The adapter must attach the page itself, and the same view is returned as the key that
        // isViewFromObject compares against and destroyItem casts back to remove.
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
        // Marking every page as gone makes ViewPager destroy and re-create all pages on
        // notifyDataSetChanged, so a deleted card disappears and the remaining cards are bound
        // again.
        return POSITION_NONE
    }

    private fun bind(item: CardItem, view: View) {
        val ivAvatar: ImageView = view.findViewById(R.id.logo)
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        // The listener reads mCallback at tap time, so a callback set after binding still receives
        // the click.
        ivAvatar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mCallback?.clickCallback()
            }
        })
        // Status 0 and 1 pick the image and title from resources; any other status leaves whatever
        // the layout declares.
        when {
            item.status == 0 -> {
                ivAvatar.setImageResource(R.drawable.icon_earphone)
                tvTitle.text = App.getInstance().getString(R.string.spunky_beat)
            }
            item.status == 1 -> {
                ivAvatar.setImageResource(R.drawable.ic_apollo_)
                tvTitle.text = App.getInstance().getString(R.string.apollo_bold)
            }
        }
        if (addDelete) {
            val ivDel: ImageView = view.findViewById(R.id.iv_delete)
            ivDel.visibility = View.VISIBLE
            val tvTime: TextView = view.findViewById(R.id.tv_time)
            tvTime.visibility = View.VISIBLE
            val tvDate: TextView = view.findViewById(R.id.tv_time)
            // The text is the last_connect format string filled with the item's time as formatted
            // by TimeUtils.
            tvDate.text = view.context.getString(R.string.last_connect, TimeUtils.format(item.time))
            view.findViewById<ImageView>(R.id.iv_delete).setOnClickListener { v ->
                val builder = DialogUtils
                    .builder(view.context, null,
                        v.context.getString(R.string.delete_device),
                        {
                            // Removes the very instance captured by this listener; CardItem
                            // declares no equals, so the match is by reference.
                            data.remove(item)
                            mCallback?.deleteCallback()
                            notifyDataSetChanged()
                            //本地删除
                            var devices: BleDevices? = null
                            // Stored devices are a JSON BleDevices object; an absent or empty
                            // string leaves devices null and skips the local removal.
                            val result = v.context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                                .getString(KEY_BLE_DEVICE, null)
                            if (result != null && result.isNotEmpty()) {
                                devices = Gson().fromJson(result, BleDevices::class.java)
                            }
                            devices?.let {
                                // Only the first stored device whose name equals the card's name
                                // is removed, so other entries with the same name stay; leaving
                                // the loop right after the removal stops iteration over the list
                                // it just changed.
                                for (device in devices.devices) {
                                    if (device.name == item.name) {
                                        devices.devices.remove(device)
                                        val editor = v.context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                                            .edit()
                                        if (null == devices) {
                                            editor.remove(KEY_BLE_DEVICE)
                                        } else {
                                            editor.putString(KEY_BLE_DEVICE, Gson().toJson(devices))
                                        }
                                        // apply updates the in-memory preferences at once and
                                        // writes them to disk in the background.
                                        editor.apply()
                                        break
                                    }
                                }
                            }
                        },
                        view.resources.getColor(R.color.error), false, null)
                builder.show()
            }
        } else {
            val tv: TextView = view.findViewById(R.id.tip_error)
            tv.visibility = View.VISIBLE
        }
    }

    /**
     * Returns null for an index at or past the end of data instead of throwing.
     */
    fun getItem(index: Int): CardItem? {
        if (index < data.size)
            return data[index]
        return null
    }

    interface NotifyCallback {
        fun deleteCallback()
        fun clickCallback()
    }

    fun setCallback(callback: NotifyCallback) {
        mCallback = callback
    }

    /**
     * Only appends; callers need to call notifyDataSetChanged for the new card to appear.
     */
    fun addItem(item: CardItem) {
        data.add(item)
    }
}
