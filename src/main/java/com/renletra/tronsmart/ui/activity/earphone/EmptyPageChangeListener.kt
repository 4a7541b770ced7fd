package com.renletra.tronsmart.ui.activity.earphone

import androidx.viewpager.widget.ViewPager

/**
 * All three callbacks are empty, so a pager can take a listener without reacting.
 */
class EmptyPageChangeListener : ViewPager.h_2 {

    override fun a(i: Int) {

    }

    override fun a(i: Int, v: Float, i2: Int) {

    }

    override fun b(i: Int) {
    }
}
