package com.renletra.tronsmart.ui.fragment.earphone.apollo

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.GET_EQ_MODE
import com.renletra.tronsmart.ble.SET_EQ_MODE
import com.renletra.tronsmart.ble.commons.ApolloEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Apollo Bold EQ page. The device's mode is read with GET_EQ_MODE the first time the page is shown;
 * a tap sends SET_EQ_MODE with the one-byte mode, and the tile is highlighted when the device
 * acknowledges. Modes 0 to 7 are the tiles in the order of [tiles], as on the Air.
 */
class EqualizerFragment : BaseFragment(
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
    private val tag = "EqualizerFragment"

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

    /** The mode last sent; highlighted on the device's acknowledgement. */
    private var selectedMode = 0
    /** The mode whose tile is highlighted, -1 for none. */
    private var currentMode = -1
    private var firstVisible = true

    companion object {
        fun newInstance() = EqualizerFragment()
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
        if (isUiVisible && firstVisible && gaiaManager() != null) {
            gaiaManager()?.sendCommands(GET_EQ_MODE)
            firstVisible = false
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val mode = tiles.indexOfFirst { it[0] == v.id }
        if (mode < 0) return
        selectedMode = mode
        gaiaManager()?.sendCommands(SET_EQ_MODE, byteArrayOf(mode.toByte()))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ApolloEvent) {
        if (!event.state || view == null) return
        when (event.commands) {
            SET_EQ_MODE -> applyMode(selectedMode)
            GET_EQ_MODE -> if (event.data.isNotEmpty()) {
                val value = ByteUtils.bytes2HexString(event.data)
                Logger.log(tag, "eq 的状态是 $value")
                applyMode(ByteUtils.hexToInt(value))
            }
        }
    }

    /**
     * Restores the highlighted tile, then highlights the tile of mode; an unknown mode highlights none.
     */
    private fun applyMode(mode: Int) {
        if (currentMode in tiles.indices) {
            requireView().findViewById<RelativeLayout>(tiles[currentMode][0]).setBackgroundResource(tiles[currentMode][1])
        }
        if (mode in tiles.indices) {
            requireView().findViewById<RelativeLayout>(tiles[mode][0]).setBackgroundResource(tiles[mode][2])
        }
        currentMode = mode
    }
}
