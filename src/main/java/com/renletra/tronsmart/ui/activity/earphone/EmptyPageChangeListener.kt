/*
 * Page-change listener with empty callbacks, for when a ViewPager listener is needed but no page
 * events need handling.
 */
package com.renletra.tronsmart.ui.activity.earphone

import androidx.viewpager.widget.ViewPager

class EmptyPageChangeListener : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
    }
}
