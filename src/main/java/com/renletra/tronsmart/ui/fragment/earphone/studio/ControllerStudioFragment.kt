/*
 * Drives a Studio speaker's sound switch and power-off through the ble helper functions. Their
 * answers return as StudioEvent on the main thread through EventBus. soundOn is the state shown. A
 * tap sends the opposite and keeps it in pendingSoundOn until the set answer arrives, so the
 * switch never flips on a tap alone. The subscription lives between onViewCreated and
 * onDestroyView, and the state is read once per instance.
 */
package com.renletra.tronsmart.ui.fragment.earphone.studio

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.STUDIO_GET_SOUND
import com.renletra.tronsmart.ble.STUDIO_SET_SOUND
import com.renletra.tronsmart.ble.commons.StudioEvent
import com.renletra.tronsmart.ble.getStudioSound
import com.renletra.tronsmart.ble.setStudioSound
import com.renletra.tronsmart.ble.shutdownStudio
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Studio controls: the sound switch ("01" on, "00" off) is read with getStudioSound the first time
 * the page is shown and set with setStudioSound, the switch following the speaker's "8B" answer;
 * the button turns the speaker off after a confirmation.
 */
class ControllerStudioFragment : BaseFragment(R.layout.fragment_speaker_control, R.id.ll_enable, R.id.btn_connect) {

    private val tag = "ControllerStudioFragment"
    private var soundOn = false
    /** The state last sent; shown once the speaker acknowledges. */
    private var pendingSoundOn = false
    private var firstVisible = true

    companion object {
        fun newInstance() = ControllerStudioFragment()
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
        if (isUiVisible && firstVisible) {
            getStudioSound()
            firstVisible = false
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.ll_enable -> {
                // Derived from the state shown: with the switch on, a tap sends "00" and
                // pendingSoundOn becomes false.
                pendingSoundOn = !soundOn
                setStudioSound(if (pendingSoundOn) "01" else "00")
            }
            R.id.btn_connect -> DialogUtils.showDialog(requireActivity(), content = getString(R.string.power_off_tip), onConfirm = {
                shutdownStudio()
            }).show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun studioData(event: StudioEvent) {
        Logger.log(tag, "command " + event.command + " data = " + event.data)
        when (event.command) {
            // The first byte of the data is the state.
            STUDIO_GET_SOUND -> if (event.data.length >= 2) showSound(event.data.substring(0, 2) == "01")
            // The set answer's data is not read; the state that was sent is shown.
            STUDIO_SET_SOUND -> showSound(pendingSoundOn)
        }
    }

    private fun showSound(on: Boolean) {
        // soundOn is updated even without a view, so the next tap still toggles from the speaker's
        // reported state.
        soundOn = on
        view?.findViewById<ImageView>(R.id.iv_switch)
            ?.setImageResource(if (on) R.drawable.icon_turn_on else R.drawable.icon_turn_off)
    }
}
