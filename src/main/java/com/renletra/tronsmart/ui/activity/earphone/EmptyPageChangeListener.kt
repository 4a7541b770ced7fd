package com.renletra.tronsmart.ui.activity.earphone

import androidx.viewpager.widget.ViewPager

/**
 * All three callbacks are empty, so a pager can take a listener without reacting.
 */
class EmptyPageChangeListener : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(i: Int) {

    }

    override fun onPageScrolled(i: Int, v: Float, i2: Int) {

    }

    override fun onPageSelected(i: Int) {
    }
}
