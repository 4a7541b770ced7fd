/*
 * Scales each page when scaling is on, and sets a CardView page's elevation from its distance to
 * the centre, capped at one page.
 */
package com.renletra.tronsmart.widget.viewpagercard

import android.view.View
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Card pager look: with scaling on, the centred card is full size and raised, its neighbours shrink
 * to 90 % and lie flatter as they move away.
 */
class ShadowTransformer(viewPager: ViewPager, adapter: PagerAdapter) : ViewPager.PageTransformer {

    private var scalingEnabled = false
    private val baseElevation = 2f * viewPager.resources.displayMetrics.density

    fun enableScaling(enable: Boolean) {
        scalingEnabled = enable
    }

    override fun transformPage(page: View, position: Float) {
        // At position ±0.5 the offset is 0.5, giving scale 0.95 and elevation 2.5 × base; with
        // density 2 the base is 4 px, so the centre card gets 16 px and a neighbour 4 px.
        val offset = Math.min(Math.abs(position), 1f)
        val scale = if (scalingEnabled) 1f - 0.1f * offset else 1f
        page.scaleX = scale
        page.scaleY = scale
        (page as? CardView)?.cardElevation = baseElevation * (1f + 3f * (1f - offset))
    }
}
