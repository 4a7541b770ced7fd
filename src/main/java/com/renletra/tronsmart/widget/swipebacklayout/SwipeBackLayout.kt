/*
 * Moves an activity's content into this layout and hands edge touches to a ViewDragHelper. Its
 * DragCallback clamps the drag and keeps the moved fraction in scrollPercent, which drawChild uses
 * for the scrim. On release it starts a settle that computeScroll drives frame by frame.
 */
package com.renletra.tronsmart.widget.swipebacklayout

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper

/**
 * Holds a screen's content and lets the user drag it to the right from the left edge; a drag past a
 * third of the width (or a fling) slides it out and finishes the activity, a shorter one slides it back.
 */
class SwipeBackLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var activity: Activity? = null
    private var content: View? = null
    private var gestureEnabled = true
    private var scrollPercent = 0f
    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, DragCallback())

    init {
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT)
    }

    fun setEnableGesture(enable: Boolean) {
        gestureEnabled = enable
    }

    /** Moves the activity's content into this layout, which takes its place in the window. */
    fun attachToActivity(activity: Activity) {
        this.activity = activity
        val decor = activity.window.decorView as ViewGroup
        // The decor's first child is the existing content, so this must run after the content view
        // is set, as the helper's onPostCreate call does.
        val decorChild = decor.getChildAt(0)
        // A view may have only one parent, so it leaves the decor before addView, which would
        // otherwise throw.
        decor.removeView(decorChild)
        addView(decorChild)
        content = decorChild
        decor.addView(this)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        gestureEnabled && dragHelper.shouldInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!gestureEnabled) return super.onTouchEvent(event)
        dragHelper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        // continueSettling moves the content one step of the settle started in onViewReleased, and
        // a new frame is requested while it returns true.
        if (dragHelper.continueSettling(true)) postInvalidateOnAnimation()
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        val drawn = super.drawChild(canvas, child, drawingTime)
        if (child === content && scrollPercent > 0f) {
            // scrim over the uncovered strip, fading as the content leaves
            val alpha = (0x99 * (1 - scrollPercent)).toInt()
            canvas.save()
            canvas.clipRect(0, 0, child.left, height)
            canvas.drawColor(Color.argb(alpha, 0, 0, 0))
            canvas.restore()
        }
        return drawn
    }

    private inner class DragCallback : ViewDragHelper.Callback() {

        override fun tryCaptureView(child: View, pointerId: Int): Boolean =
            child === content && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId)

        /**
         * A range above zero is needed for ViewDragHelper's touch-slop check to count horizontal
         * movement; clamping is done separately below.
         */
        override fun getViewHorizontalDragRange(child: View): Int = 1

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int = left.coerceIn(0, width)

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            scrollPercent = if (width > 0) left.toFloat() / width else 0f
            invalidate()
            // Reaching the full width finishes the activity; the isFinishing check stops a second
            // finish if that position is reported again.
            if (scrollPercent >= 1f) activity?.let { if (!it.isFinishing) it.finish() }
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // Any rightward fling, or a position past 0.3 of the width, slides the content out. On
            // a 1080 px layout, a release at 400 px (0.37) settles at 1080 and finishes. A release
            // at 300 px (0.28) with no velocity settles back at 0.
            val out = xvel > 0 || scrollPercent > 0.3f
            dragHelper.settleCapturedViewAt(if (out) width else 0, 0)
            invalidate()
        }
    }
}
