/*
 * Blocks user swipes by refusing touch events until isScrollEnabled is set to true.
 */
package com.renletra.tronsmart.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** A ViewPager the user cannot swipe: pages change only through the tabs or currentItem. */
class NoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    var isScrollEnabled = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = isScrollEnabled && super.onTouchEvent(ev)

    /**
     * Returning false here never takes touches from the page's children, so their clicks still
     * work. While scrolling is disabled, && skips ViewPager's own handling entirely.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isScrollEnabled && super.onInterceptTouchEvent(ev)
}
