/*
 * Activity base that hands swipe-back work to a lazily built helper. The helper's hooks run after
 * super in onCreate and onPostCreate, and the helper also supplies the swipe layout and a fallback
 * view lookup.
 */
package com.renletra.common.widgets.swipebacklayout.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.renletra.tronsmart.widget.swipebacklayout.SwipeBackActivityHelper
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.widget.swipebacklayout.SwipeBackLayout

open class SwipeBackActivity : BaseActivity() {

    /**
     * Lazy: built on first read, then reused by every member below.
     */
    val mHelper by lazy { SwipeBackActivityHelper(this) }

    open fun setSwipeGestureEnabled(enable: Boolean) {
        swipeBackLayout.setEnableGesture(enable)
    }

    override fun <T : View?> findViewById(id: Int): T {
        val v = super.findViewById<View>(id)
        // The helper is asked only when the normal lookup returns null. The cast to T is
        // unchecked, so a wrong T fails where the caller uses the view.
        return (v ?: mHelper.findViewById(id)) as T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHelper.onActivityCreate()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        mHelper.onPostCreate()
    }

    open val swipeBackLayout: SwipeBackLayout
        get() = mHelper.swipeBackLayout

    /**
     * 滑动返回的时候隐藏输入法
     */
    open fun hideKeyboardOnSwipe(state: Int, progress: Float) {
        // Only state 2 acts, and only if the input method manager reports itself active.
        if (state == 2) {
            val inputMgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (inputMgr.isActive) {
                inputMgr.hideSoftInputFromWindow(this.window.decorView.windowToken, 0)
            }
        }
    }
}
