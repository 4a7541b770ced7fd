/*
 * Creates the SwipeBackLayout lazily and caches it; onActivityCreate only forces that creation,
 * and onPostCreate, which runs once the content view exists, moves the content into it.
 */
package com.renletra.tronsmart.widget.swipebacklayout

import android.app.Activity
import android.view.View

/**
 * Gives an activity swipe-to-go-back: onActivityCreate() in onCreate, onPostCreate() in onPostCreate,
 * which puts the content into a SwipeBackLayout.
 */
class SwipeBackActivityHelper(private val activity: Activity) {

    private var layout: SwipeBackLayout? = null

    val swipeBackLayout: SwipeBackLayout
        get() = layout ?: SwipeBackLayout(activity).also { layout = it }

    fun onActivityCreate() {
        swipeBackLayout
    }

    fun onPostCreate() {
        swipeBackLayout.attachToActivity(activity)
    }

    /**
     * Returns null until the layout has been created, because it searches only the cached layout.
     */
    fun findViewById(id: Int): View? = layout?.findViewById(id)
}

typealias SwipeBleActivityHelper = SwipeBackActivityHelper
