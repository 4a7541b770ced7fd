/*
 * Shows eight equalizer preset tiles and keeps one highlighted to match the earphone's mode.
 * Tapping a tile sends that preset's two-digit code through setEQ, and the tile is highlighted
 * only when the write's success callback runs. The first time the page is visible, getEQ asks for
 * the current mode. The reply comes back as an AirEvent on the EventBus, and its hex data takes
 * the same selection path. Lookups of the tile views go through a cache that is cleared with the
 * view.
 */
package com.renletra.tronsmart.ui.fragment.earphone.air

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.AIR_GET_EQ_MODE
import com.renletra.tronsmart.ble.getEQ
import com.renletra.tronsmart.ble.setEQ
import com.renletra.tronsmart.ble.commons.AirEvent
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.log.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The ids given to BaseFragment are the same eight tiles that onClick maps to preset codes.
 */
class EqualizerAirFragment : BaseFragment(
    R.layout.fragment_equalizer, R.id.rl_default, R.id.rl_deep, R.id.rl_3d, R.id.rl_original,
    R.id.rl_hifi, R.id.rl_classical, R.id.rl_vocal, R.id.rl_rock
) {
    //默认的
    private val presetDefault = "00"

    //原声
    private val presetOriginal = "01"

    //深低音
    private val presetDeepBass = "02"

    //3D原声
    private val preset3d = "03"

    //Hifi
    private val presetHifi = "04"

    //古典
    private val presetClassical = "05"

    //人声
    private val presetVocal = "06"

    //摇滚
    private val presetRock = "07"

    private val logTag = "EqualizerFragment"
    /**
     * Code of the tile drawn as selected. resetIcons reads it before selectPreset overwrites it.
     * It starts as the default code, though no tile has been drawn selected yet.
     */
    var selectedPreset = presetDefault
    /**
     * Stays true until a getEQ request returns without throwing, so each instance queries the mode
     * at most once.
     */
    private var needsEqSync = true
    /**
     * Puts the unselected drawable back on the tile for selectedPreset. A code matching none of
     * the eight cases leaves every tile untouched.
     */
    private fun resetIcons() {
        when (selectedPreset) {
            presetDefault -> {
                (findCachedView(R.id.rl_default) as RelativeLayout).setBackgroundResource(R.drawable.ic_default)
            }
            presetOriginal -> {
                (findCachedView(R.id.rl_original) as RelativeLayout).setBackgroundResource(R.drawable.ic_original)
            }
            presetDeepBass -> {
                (findCachedView(R.id.rl_deep) as RelativeLayout).setBackgroundResource(R.drawable.ic_deep_bass)
            }
            preset3d -> {
                (findCachedView(R.id.rl_3d) as RelativeLayout).setBackgroundResource(R.drawable.ic_3d)
            }
            presetHifi -> {
                (findCachedView(R.id.rl_hifi) as RelativeLayout).setBackgroundResource(R.drawable.ic_hifi)
            }
            presetClassical -> {
                (findCachedView(R.id.rl_classical) as RelativeLayout).setBackgroundResource(R.drawable.ic_classical)
            }
            presetVocal -> {
                (findCachedView(R.id.rl_vocal) as RelativeLayout).setBackgroundResource(R.drawable.ic_vocal)
            }
            presetRock -> {
                (findCachedView(R.id.rl_rock) as RelativeLayout).setBackgroundResource(R.drawable.ic_rock)
            }
        }
    }

    private fun requestEq() {
        getEQ()
    }

    companion object {
        fun newInstance(): EqualizerAirFragment {
            return EqualizerAirFragment()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: AirEvent) {
        val hex = ByteUtils.toHex(event.data)
        Logger.debug(logTag, "接收到的数据是 $hex")

        when (event.feature) {
            QTILFeature.EQ -> {
                // Only a successful reply to the get-mode command moves the highlight. For
                // example, hex "05" selects the classical tile. Other EQ commands and failed
                // replies are only logged.
                if (event.commands == AIR_GET_EQ_MODE && event.state) {
                    Logger.debug(logTag, "eq 的状态是 $hex")
                    selectPreset(hex)
                }
            }
            else -> {}
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
    }

    /**
     * Nothing changes on screen until the device confirms the write. The failure callback is
     * empty, so a failed write leaves the previous tile highlighted.
     */
    private fun writeEqPreset(preset: String) {
        setEQ(preset, {
            // The success callback may arrive off the main thread, and views must be touched on
            // the UI thread. A page that has left its activity or lost its view draws nothing.
            getActivity()?.runOnUiThread {
                Logger.debug(this.logTag, "write success $preset")
                if (view != null) selectPreset(preset)
            }
        }, {})
    }

    // Query the EQ state once, the first time the page becomes visible
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The flag is cleared only after requestEq returns. If requestEq throws, the exception is
        // swallowed, the flag stays true, and the next time the page is shown it tries again.
        try {
            if (userVisibleHint && needsEqSync) {
                requestEq()
                needsEqSync = false
            }
        } catch (e: Exception) {
        }
    }

    /**
     * resetIcons must run while selectedPreset still holds the old code, and only then is the new
     * code stored. A code outside the eight presets clears the old highlight, selects nothing, and
     * is still stored.
     */
    private fun selectPreset(preset: String) {
        resetIcons()
        when (preset) {
            presetDefault -> {
                (findCachedView(R.id.rl_default) as RelativeLayout).setBackgroundResource(R.drawable.ic_default_select)
            }
            presetOriginal -> {
                (findCachedView(R.id.rl_original) as RelativeLayout).setBackgroundResource(R.drawable.ic_original_select)
            }
            presetDeepBass -> {
                (findCachedView(R.id.rl_deep) as RelativeLayout).setBackgroundResource(R.drawable.ic_deep_bass_select)
            }
            preset3d -> {
                (findCachedView(R.id.rl_3d) as RelativeLayout).setBackgroundResource(R.drawable.ic_3d_select)
            }
            presetHifi -> {
                (findCachedView(R.id.rl_hifi) as RelativeLayout).setBackgroundResource(R.drawable.ic_hifi_select)
            }
            presetClassical -> {
                (findCachedView(R.id.rl_classical) as RelativeLayout).setBackgroundResource(R.drawable.ic_classical_select)
            }
            presetVocal -> {
                (findCachedView(R.id.rl_vocal) as RelativeLayout).setBackgroundResource(R.drawable.ic_vocal_select)
            }
            presetRock -> {
                (findCachedView(R.id.rl_rock) as RelativeLayout).setBackgroundResource(R.drawable.ic_rock_select)
            }
        }
        selectedPreset = preset
    }


    /**
     * Each tile only requests a write. The highlight follows from writeEqPreset's success
     * callback.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.rl_3d -> {
                writeEqPreset(preset3d)
            }
            R.id.rl_classical -> {
                writeEqPreset(presetClassical)
            }
            R.id.rl_deep -> {
                writeEqPreset(presetDeepBass)
            }
            R.id.rl_default -> {
                writeEqPreset(presetDefault)
            }
            R.id.rl_hifi -> {
                writeEqPreset(presetHifi)
            }
            R.id.rl_original -> {
                writeEqPreset(presetOriginal)
            }
            R.id.rl_rock -> {
                writeEqPreset(presetRock)
            }
            R.id.rl_vocal -> {
                writeEqPreset(presetVocal)
            }

        }
    }

    override fun onDestroyView() {
        // Registered in onViewCreated, so a recreated view registers again.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
        // Drops views from the destroyed hierarchy, so a recreated view is looked up again rather
        // than served from stale entries.
        clearViewCache()
    }


    private var viewCache: HashMap<Int, View?>? = null


    /**
     * Returns null when the fragment has no view, and caches nothing then. A null from
     * findViewById is stored but reads as a miss, so that id is searched again on each call.
     */
    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        val cachedView = viewCache!![resId]
        if (cachedView != null) {
            return cachedView
        }
        val view = getView() ?: return null
        val newCachedView = view.findViewById<View>(resId)
        viewCache!![resId] = newCachedView
        return newCachedView
    }

    override fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

}
