/*
 * Switches a screen between a translucent black status bar, with content laid out under it, and
 * the screen's own style. translucent paints the bar and remembers the screen for setColor, sets
 * the layout flags, then pads the offset view. setDefaultStatusBar clears the flags and takes back
 * each of that screen's paddings by the amount recorded in offsets.
 */
package com.renletra.tronsmart.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import com.renletra.common.base.activity.BaseActivity
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Status bar styles the device screens switch between: "translucent with an offset view" (the content
 * is laid out under a bar of the given alpha and the offset view, the toolbar, is pushed down by the
 * bar's height) and the screen's own default style.
 */
object StatusBarUtils {

    /**
     * Lets content extend under the status bar and keeps the layout stable when system bars show
     * or hide.
     */
    private const val UNDER_BAR = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

    /** Views pushed down, with the padding added to each, so an offset is added once and can be undone. */
    private val offsets = WeakHashMap<View, Int>()
    private var color = Color.TRANSPARENT
    /**
     * Held weakly so a finished screen can be collected; setColor then only updates the stored
     * colour.
     */
    private var lastActivity: WeakReference<Activity>? = null

    fun setSystemStatus(activity: Activity, statusBarAlpha: Int, offsetView: View?) =
        translucent(activity, statusBarAlpha, offsetView)

    fun applyStatusBar(activity: Activity, statusBarAlpha: Int, offsetView: View?) =
        translucent(activity, statusBarAlpha, offsetView)

    fun setTranslucentForView(activity: Activity, statusBarAlpha: Int, offsetView: View?) =
        translucent(activity, statusBarAlpha, offsetView)

    fun setTranslucentWithOffsetView(activity: Activity, statusBarAlpha: Int, offsetView: View?) =
        translucent(activity, statusBarAlpha, offsetView)

    fun setSystemStatus(activity: Activity) = setDefaultStatusBar(activity)

    fun applyStatusBar(activity: Activity) = setDefaultStatusBar(activity)

    /** Undoes the translucent style and gives the screen back its own status bar settings. */
    fun setDefaultStatusBar(activity: Activity) {
        val decor = activity.window.decorView
        // Clears only the two layout flags and leaves others, such as the fullscreen flag, as they
        // are.
        decor.systemUiVisibility = decor.systemUiVisibility and UNDER_BAR.inv()
        // filter copies the matching keys into a list first, so removing entries does not disturb
        // the map being read. Only views whose context is this very activity are restored.
        offsets.keys.filter { it.context === activity }.forEach { removeOffset(it) }
        (activity as? BaseActivity)?.applyStatusBarStyle()
    }

    /** The colour last given to a status bar here. */
    fun getColor(): Int = color

    /** Gives the last styled screen's status bar this colour (no screen is passed in). */
    fun setColor(color: Int) {
        this.color = color
        lastActivity?.get()?.window?.statusBarColor = color
    }

    internal fun paint(activity: Activity, color: Int) {
        this.color = color
        lastActivity = WeakReference(activity)
        activity.window.statusBarColor = color
    }

    internal fun layOutUnderBar(activity: Activity) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or UNDER_BAR
    }

    /** Pushes the view down by the status bar's height, once. */
    internal fun addOffset(view: View?) {
        // A view that was already pushed down keeps a single offset. With a 63 px bar, calling
        // translucent twice leaves the top padding at 63 px, not 126 px.
        if (view == null || offsets.containsKey(view)) return
        val height = statusBarHeight(view)
        offsets[view] = height
        view.setPadding(view.paddingLeft, view.paddingTop + height, view.paddingRight, view.paddingBottom)
        // Only fixed heights grow, because MATCH_PARENT and WRAP_CONTENT are negative. A 168 px
        // toolbar becomes 231 px, so its content keeps its space below the padding.
        if (view.layoutParams != null && view.layoutParams.height > 0) {
            view.layoutParams.height += height
        }
    }

    private fun removeOffset(view: View) {
        val height = offsets.remove(view) ?: return
        view.setPadding(view.paddingLeft, view.paddingTop - height, view.paddingRight, view.paddingBottom)
        if (view.layoutParams != null && view.layoutParams.height > 0) {
            view.layoutParams.height -= height
        }
    }

    private fun translucent(activity: Activity, statusBarAlpha: Int, offsetView: View?) {
        // statusBarAlpha is the alpha of black, from 0 (clear) to 255 (opaque).
        paint(activity, Color.argb(statusBarAlpha, 0, 0, 0))
        layOutUnderBar(activity)
        addOffset(offsetView)
    }

    private fun statusBarHeight(view: View): Int {
        val id = view.resources.getIdentifier("status_bar_height", "dimen", "android")
        // A zero id means the dimension was not found, and then no offset is applied.
        return if (id > 0) view.resources.getDimensionPixelSize(id) else 0
    }
}
