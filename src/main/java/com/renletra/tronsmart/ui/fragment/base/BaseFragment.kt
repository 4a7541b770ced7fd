package com.renletra.tronsmart.ui.fragment.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.renletra.common.base.activity.BaseActivity

/**
 * Base of the device pages. The layout is inflated once, possibly early (pages look up their toolbar
 * from onCreate through findView), and the given ids have their taps sent to onClick.
 */
abstract class BaseFragment(@LayoutRes private val layoutId: Int, private vararg val clickIds: Int) : Fragment(),
    View.OnClickListener {

    constructor(layout_id: Int, left_id: Int, right_id: Int, left_content_id: Int, right_content_id: Int) :
        this(layout_id, *intArrayOf(left_id, right_id, left_content_id, right_content_id))

    private var rootView: View? = null

    /** The host activity; pages use it only while attached. */
    @get:JvmName("getActivityNonNull")
    val activity: FragmentActivity
        get() = requireActivity()

    /** The page is the one shown to the user. */
    val isUiVisible: Boolean
        get() = isAdded && userVisibleHint

    val fragmentTag: String
        get() = javaClass.simpleName

    private fun root(parent: ViewGroup?): View =
        rootView ?: LayoutInflater.from(requireContext()).inflate(layoutId, parent, false).also { root ->
            rootView = root
            for (id in clickIds) {
                root.findViewById<View>(id)?.setOnClickListener(this)
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        root(container)

    /** A view of this page's layout, inflating it first if the page has no view yet. */
    fun findView(@IdRes id: Int): View? = root(null).findViewById(id)

    override fun onDestroyView() {
        super.onDestroyView()
        rootView = null
        clearViewCache()
    }

    /** Drops the page's cached view references when its view goes. */
    open fun clearViewCache() {}

    override fun onClick(v: View) {}

    fun showLoading() {
        (getActivity() as? BaseActivity)?.showLoading()
    }

    fun dismissLoading() {
        (getActivity() as? BaseActivity)?.dismissLoading()
    }
}
