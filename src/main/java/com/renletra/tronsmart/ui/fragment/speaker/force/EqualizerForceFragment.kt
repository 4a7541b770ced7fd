/*
 * Highlights the Force 2 equaliser mode from three sources: the value saved in shared preferences,
 * the speaker's report arriving as a ForceEvent through EventBus, and a successful write after a
 * tap. All three end in applyMode, which passes the old and new mode to showEqMode and keeps its
 * return value as currentMode. No mode request is sent from this page; it relies on the stored
 * value and on reports.
 */
package com.renletra.tronsmart.ui.fragment.speaker.force

import android.content.Context
import android.os.Bundle
import android.view.View
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.ui.fragment.base.EQ_TILES
import com.renletra.tronsmart.ui.fragment.base.showEqMode
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.FORCE2_GET_EQ
import com.renletra.tronsmart.ble.FORCE2_READ_EQ
import com.renletra.tronsmart.ble.commons.ForceEvent
import com.renletra.tronsmart.ble.fastble.callback.BleWriteCallback
import com.renletra.tronsmart.ble.fastble.exception.BleException
import com.renletra.tronsmart.ble.initData
import com.renletra.tronsmart.ble.writeForce2Data
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Force 2 EQ page. The speaker's mode is the one HomeForceFragment keeps in "key_force2_eq" (from
 * the FFAD report); a tap writes FFA4 with the mode, and on success the tile is highlighted and
 * the mode kept. Modes 0 to 7 are the tiles in the order of [EQ_TILES].
 */
class EqualizerForceFragment : BaseFragment(
    R.layout.fragment_equalizer,
    R.id.rl_default,
    R.id.rl_deep,
    R.id.rl_3d,
    R.id.rl_original,
    R.id.rl_hifi,
    R.id.rl_classical,
    R.id.rl_vocal,
    R.id.rl_rock
) {
    private val tag = "EqualizerForceFragment"

    private var currentMode = -1

    companion object {
        fun newInstance() = EqualizerForceFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Read on every visibility change, not once, so a value stored elsewhere while the page
        // was hidden shows up. A missing or non-numeric value leaves the tiles as they are.
        if (isUiVisible) {
            val eq = App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE)
                .getString("key_force2_eq", null)
            eq?.toIntOrNull()?.let { applyMode(it) }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val mode = EQ_TILES.indexOfFirst { it[0] == v.id }
        if (mode < 0) return
        // The mode gets a leading zero: the fourth tile, mode 3, is sent and stored as "03", which
        // toIntOrNull later reads back as 3.
        val code = "0$mode"
        writeForce2Data(initData(FORCE2_GET_EQ, code), object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).edit()
                    .putString("key_force2_eq", code).apply()
                // The view is touched only through runOnUiThread. If the activity is gone, only
                // the stored value changes.
                getActivity()?.runOnUiThread { applyMode(mode) }
            }

            override fun onWriteFailure(exception: BleException?) {
                // A failed write changes neither the stored mode nor the highlight.
                Logger.log(tag, "eq write failure $exception")
            }
        })
    }

    /**
     * The FFAD report ends with the mode digit, as HomeForceFragment reads it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun forceData(event: ForceEvent) {
        if (event.data.contains(FORCE2_READ_EQ)) {
            // Only the last character is read: data ending in 6 highlights mode 6, and an ending
            // that is not a digit is ignored.
            event.data.substring(event.data.length - 1).toIntOrNull()?.let { applyMode(it) }
        }
    }

    private fun applyMode(mode: Int) {
        currentMode = showEqMode(view, currentMode, mode)
    }
}
