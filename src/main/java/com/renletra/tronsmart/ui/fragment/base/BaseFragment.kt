/*
 * Each page has one cached root view, built by root() from either onCreateView or an early
 * findView, and cleared in onDestroyView together with the page's own caches. Click ids are wired
 * to this fragment's onClick once, at inflation, and subclasses override onClick. The host passes
 * the Bluetooth service and the Gaia manager in through setters, and pages read them back through
 * several equivalent accessors.
 */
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
import com.renletra.tronsmart.ble.upgrade.ApolloGaiaManager
import com.renletra.tronsmart.ble.upgrade.service.BluetoothService
import com.renletra.tronsmart.utils.Flex

/**
 * Base of the device pages. The layout is inflated once per view, possibly early (findView inflates it
 * for a lookup made before onCreateView), and the given ids have their taps sent to onClick.
 */
abstract class BaseFragment(@LayoutRes private val layoutId: Int, private vararg val clickIds: Int) : Fragment(),
    View.OnClickListener {

    /**
     * Older five-argument form: all four ids are treated as click ids.
     */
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

    /**
     * The class's simple name, so two instances of one page class share a tag.
     */
    val fragmentTag: String
        get() = javaClass.simpleName

    /**
     * Inflates only while rootView is null, so onCreateView returns a view that findView may
     * already have built; ids absent from the layout are skipped.
     */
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
        // Clearing the cache lets the next onCreateView inflate a fresh layout and wire its clicks
        // again.
        rootView = null
        clearViewCache()
    }

    /** Drops the page's cached view references when its view goes. */
    open fun clearViewCache() {}

    /**
     * Empty by default; taps on the ids given to the constructor arrive here.
     */
    override fun onClick(v: View) {}

    /**
     * Kept until replaced; clearing the view does not clear it.
     */
    private var service: BluetoothService? = null
    private var gaia: ApolloGaiaManager? = null

    /** The host's Bluetooth service, as the host hands it over. */
    fun setService(service: BluetoothService?) {
        this.service = service
    }

    /**
     * Another name for setService.
     */
    fun setBaseController(service: BluetoothService?) = setService(service)

    /** The Bluetooth service (a platform type: pages call it with and without ?.). */
    fun getBluetoothService() = Flex.of<BluetoothService>(service)

    /**
     * The JVM name keeps this getter from clashing with getBluetoothService(), which returns the
     * same thing.
     */
    @get:JvmName("bluetoothServiceFlex")
    val bluetoothService
        get() = Flex.of<BluetoothService>(service)

    /** The service, where a page keeps the earbuds' state on it (both ears connected). */
    fun deviceStatus() = Flex.of<BluetoothService>(service)

    fun setGaiaManager(manager: ApolloGaiaManager?) {
        gaia = manager
    }

    /**
     * Null until the host calls setGaiaManager.
     */
    fun gaiaManager(): ApolloGaiaManager? = gaia

    /**
     * Uses the nullable getActivity, so it does nothing when the page is detached or the host is
     * not a BaseActivity.
     */
    fun showLoading() {
        (getActivity() as? BaseActivity)?.showLoading()
    }

    /**
     * Same lookup as showLoading.
     */
    fun dismissLoading() {
        (getActivity() as? BaseActivity)?.dismissLoading()
    }
}
