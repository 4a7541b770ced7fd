/*
 * Shows the same eight EQ tiles, driven through the Q10Manager singleton instead of GAIA. Requests
 * and answers are decoupled: the page asks once, then waits for onDataReceived to deliver a key
 * and a string value, and only those answers change the highlight. selectedMode holds the tapped
 * mode between setEqMode and its result. currentMode is whatever showEqMode last returned.
 */
package com.renletra.tronsmart.ui.fragment.earphone.apollo_q10

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.ui.fragment.base.EQ_TILES
import com.renletra.tronsmart.ui.fragment.base.showEqMode
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.callback.ConnectionListener
import com.renletra.tronsmart.ble.devicemanager.Q10Manager

/**
 * Apollo Q10 EQ page. The mode is asked of Q10Manager the first time the page is shown and arrives
 * as KEY_DEVICE_EQ_MODE; a tap sends setEqMode and the tile is highlighted when
 * KEY_RESULT_SET_EQ_MODE reports 0 (accepted), as the ANC mode on the home page. Modes 0 to 7 are
 * the tiles in the order of [EQ_TILES].
 */
class EqualizerFragment2 : BaseFragment(
    R.layout.fragment_equalizer,
    R.id.rl_default,
    R.id.rl_deep,
    R.id.rl_3d,
    R.id.rl_original,
    R.id.rl_hifi,
    R.id.rl_classical,
    R.id.rl_vocal,
    R.id.rl_rock
), ConnectionListener {
    private val tag = "EqualizerFragment2"

    private var selectedMode = 0
    private var currentMode = -1
    private var firstVisible = true

    companion object {
        fun newInstance() = EqualizerFragment2()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Paired with the unregister in onDestroy.
        Q10Manager.instance.registerConnectionListener(this)
    }

    override fun onDestroy() {
        Q10Manager.instance.unRegisterConnectionListener(this)
        super.onDestroy()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The mode is asked for only once per instance. After that the page relies on answers that
        // arrive while the listener is registered.
        if (isUiVisible && firstVisible) {
            Q10Manager.instance.requestEqMode()
            firstVisible = false
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val mode = EQ_TILES.indexOfFirst { it[0] == v.id }
        if (mode < 0) return
        selectedMode = mode
        Q10Manager.instance.setEqMode(mode)
    }

    override fun onDataReceived(key: String?, value: String?) {
        // Null or empty keys and values are dropped, which also keeps the value!! calls below from
        // meeting null.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return
        // Answers may come from a device thread.
        val activity = getActivity() ?: return
        when (key) {
            "KEY_DEVICE_EQ_MODE" -> {
                Logger.log(tag, "Q10 EQ = $value")
                // The value is the mode as decimal text, so "5" highlights the sixth tile.
                activity.runOnUiThread { applyMode(value!!.toInt()) }
            }
            "KEY_RESULT_SET_EQ_MODE" -> if (value!!.toInt() == 0) {
                activity.runOnUiThread { applyMode(selectedMode) }
            }
        }
    }

    private fun applyMode(mode: Int) {
        currentMode = showEqMode(view, currentMode, mode)
    }
}
