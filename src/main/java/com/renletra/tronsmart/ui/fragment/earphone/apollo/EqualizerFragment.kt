/*
 * Shows eight equaliser tiles for the Apollo Bold and keeps the highlighted one in step with the
 * earbuds over the GAIA link. Commands go out through gaiaManager(). Every answer comes back as an
 * ApolloEvent on the main thread through EventBus, so the view changes only in apolloData. A tap's
 * mode waits in selectedMode until the device acknowledges it, and currentMode is passed to
 * showEqMode so that the previous tile can be cleared.
 */
package com.renletra.tronsmart.ui.fragment.earphone.apollo

import android.os.Bundle
import android.view.View
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.ui.fragment.base.EQ_TILES
import com.renletra.tronsmart.ui.fragment.base.showEqMode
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
 * acknowledges. Modes 0 to 7 are the tiles in the order of [EQ_TILES], as on the Air.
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

    /** The mode last sent; highlighted on the device's acknowledgement. */
    private var selectedMode = 0
    /** The mode whose tile is highlighted, -1 for none. */
    private var currentMode = -1
    /**
     * Makes the mode read happen once per fragment instance. It stays true while gaiaManager() is
     * null, so the read is tried again on a later visibility change.
     */
    private var firstVisible = true

    companion object {
        fun newInstance() = EqualizerFragment()
    }

    /**
     * The subscription is tied to the view's lifetime. Registering here and unregistering in
     * onDestroyView lets a recreated view register again without registering twice.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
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
        // A tile's position in EQ_TILES is its mode. A view matching the third entry gives 2,
        // which is sent as the single byte 0x02. Views not in the table are ignored.
        val mode = EQ_TILES.indexOfFirst { it[0] == v.id }
        if (mode < 0) return
        selectedMode = mode
        gaiaManager()?.sendCommands(SET_EQ_MODE, byteArrayOf(mode.toByte()))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ApolloEvent) {
        if (!event.state || view == null) return
        when (event.commands) {
            // Any successful SET_EQ_MODE answer highlights the last tapped mode; the reply's
            // payload is not read.
            SET_EQ_MODE -> applyMode(selectedMode)
            // An empty payload is skipped. Otherwise the payload, as text from bytes2HexString, is
            // logged and parsed by hexToInt into the mode.
            GET_EQ_MODE -> if (event.data.isNotEmpty()) {
                val value = ByteUtils.bytes2HexString(event.data)
                Logger.log(tag, "eq 的状态是 $value")
                applyMode(ByteUtils.hexToInt(value))
            }
        }
    }

    private fun applyMode(mode: Int) {
        currentMode = showEqMode(view, currentMode, mode)
    }
}
