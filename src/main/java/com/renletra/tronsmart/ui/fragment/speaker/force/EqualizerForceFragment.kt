package com.renletra.tronsmart.ui.fragment.speaker.force

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.App
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.FORCE2_GET_EQ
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
 * the mode kept. Modes 0 to 7 are the tiles in the order of [tiles].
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

    /**
     * Tile id, normal and selected background, indexed by mode.
     */
    private val tiles = arrayOf(
        intArrayOf(R.id.rl_default, R.drawable.ic_default, R.drawable.ic_default_select),
        intArrayOf(R.id.rl_original, R.drawable.ic_original, R.drawable.ic_original_select),
        intArrayOf(R.id.rl_deep, R.drawable.ic_deep_bass, R.drawable.ic_deep_bass_select),
        intArrayOf(R.id.rl_3d, R.drawable.ic_3d, R.drawable.ic_3d_select),
        intArrayOf(R.id.rl_hifi, R.drawable.ic_hifi, R.drawable.ic_hifi_select),
        intArrayOf(R.id.rl_classical, R.drawable.ic_classical, R.drawable.ic_classical_select),
        intArrayOf(R.id.rl_vocal, R.drawable.ic_vocal, R.drawable.ic_vocal_select),
        intArrayOf(R.id.rl_rock, R.drawable.ic_rock, R.drawable.ic_rock_select)
    )

    private var currentMode = -1

    companion object {
        fun newInstance() = EqualizerForceFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isUiVisible) {
            val eq = App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE)
                .getString("key_force2_eq", null)
            eq?.toIntOrNull()?.let { applyMode(it) }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val mode = tiles.indexOfFirst { it[0] == v.id }
        if (mode < 0) return
        val code = "0$mode"
        writeForce2Data(initData(FORCE2_GET_EQ, code), object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                App.getContext().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).edit()
                    .putString("key_force2_eq", code).apply()
                getActivity()?.runOnUiThread { applyMode(mode) }
            }

            override fun onWriteFailure(exception: BleException?) {
                Logger.log(tag, "eq write failure $exception")
            }
        })
    }

    /**
     * The FFAD report ends with the mode digit, as HomeForceFragment reads it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun forceData(event: ForceEvent) {
        if (event.data.contains("FFAD")) {
            event.data.substring(event.data.length - 1).toIntOrNull()?.let { applyMode(it) }
        }
    }

    /**
     * Restores the highlighted tile, then highlights the tile of mode; an unknown mode highlights none.
     */
    private fun applyMode(mode: Int) {
        val root = view ?: return
        if (currentMode in tiles.indices) {
            root.findViewById<RelativeLayout>(tiles[currentMode][0]).setBackgroundResource(tiles[currentMode][1])
        }
        if (mode in tiles.indices) {
            root.findViewById<RelativeLayout>(tiles[mode][0]).setBackgroundResource(tiles[mode][2])
        }
        currentMode = mode
    }
}
