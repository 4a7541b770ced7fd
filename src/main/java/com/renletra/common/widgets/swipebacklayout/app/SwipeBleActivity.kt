/*
 * Abstract counterpart for BaseBleActivity subclasses. Swipe-back work goes to a lazily built
 * SwipeBleActivityHelper, whose onActivityCreate and onPostCreate run after the matching super
 * calls. The helper also backs the swipe layout and the fallback view lookup.
 */
package com.renletra.common.widgets.swipebacklayout.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.renletra.common.base.activity.BaseBleActivity
import com.renletra.tronsmart.widget.swipebacklayout.SwipeBleActivityHelper
import com.renletra.tronsmart.widget.swipebacklayout.SwipeBackLayout

abstract class SwipeBleActivity : BaseBleActivity() {
    val mHelper by lazy { SwipeBleActivityHelper(this) }

    /**
     * Each call reads the layout from the helper, building the helper if no earlier member has.
     */
    open fun getSwipeBackLayout(): SwipeBackLayout {
        return mHelper.swipeBackLayout
    }

    open fun setSwipeGestureEnabled(enable: Boolean) {
        getSwipeBackLayout().setEnableGesture(enable)
    }

    override fun<T: View?> findViewById(id: Int): T {
        // Falls back to the helper only on a null lookup. The unchecked cast to T surfaces a type
        // mismatch at the caller.
        return (super.findViewById<View>(id) ?: mHelper.findViewById(id)) as T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHelper.onActivityCreate()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        mHelper.onPostCreate()
    }

    /**
     * 滑动返回的时候隐藏输入法
     */
    open fun hideKeyboardOnSwipe(state: Int, progress: Float) {
        // Hides the keyboard through the decor view's window token, for state 2 only.
        if (state == 2) {
            val inputMgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (inputMgr.isActive) {
                inputMgr.hideSoftInputFromWindow(this.window.decorView.windowToken, 0)
            }
        }
    }
}
