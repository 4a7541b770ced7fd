/*
 * Shows eight sound-effect tiles and keeps one highlighted to match the device's equalizer mode. A
 * tap on a tile stores its two-character code in selectedEffect and sends it with setStudioEQ. The
 * highlight moves only when a StudioEvent with STUDIO_SET_EQ_COUNT comes back over EventBus. The
 * first time the page becomes visible, getStudioEQ asks for the current mode, and the first two
 * characters of the STUDIO_GET_EQ_COUNT reply choose the tile to light. currentEffect records
 * which tile shows its selected drawable, so resetCurrentIcon can restore that tile before another
 * one is lit.
 */
package com.renletra.tronsmart.ui.fragment.earphone.studio

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.STUDIO_GET_EQ_COUNT
import com.renletra.tronsmart.ble.STUDIO_SET_EQ_COUNT
import com.renletra.tronsmart.ble.commons.StudioEvent
import com.renletra.tronsmart.ble.getStudioEQ
import com.renletra.tronsmart.ble.setStudioEQ
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The eight tile ids handed to BaseFragment are the same ids that onClick maps to mode codes.
 */
class EqualizerStudioFragment : BaseFragment(R.layout.fragment_equalizer,
        R.id.rl_default,
        R.id.rl_deep,
        R.id.rl_3d,
        R.id.rl_original,
        R.id.rl_hifi,
        R.id.rl_classical,
        R.id.rl_vocal,
        R.id.rl_rock) {

    /**
     * Two-character mode codes, sent to the device and compared with its reply data as strings;
     * each code belongs to one tile in onClick, resetCurrentIcon and applyEffect.
     */
    private val defaultMode = "00"
    private val originalMode = "01"
    private val deepBassMode = "02"
    private val mode3d= "03"
    private val hifiMode = "04"
    private val classicalMode = "05"
    private val vocalMode = "06"
    private val rockMode = "07"

    /**
     * Code last sent to the device. It is read when the set acknowledgement arrives, because that
     * branch of studioData does not look at the event's data.
     */
    private var selectedEffect = defaultMode
    private val tag = "EqualizerFragment"
    /**
     * Code whose tile currently shows the selected drawable. It starts at the default code even
     * though no tile has been lit yet.
     */
    private var currentEffect = defaultMode
    /**
     * Makes the first visible request run only once per fragment instance.
     */
    private var firstVisible = true

    /**
     * Restores the normal drawable on the tile named by currentEffect. A code outside the eight
     * leaves every tile unchanged.
     */
    private fun resetCurrentIcon() {
        when (currentEffect) {
            defaultMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_default).setBackgroundResource(R.drawable.ic_default)
            }
            originalMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_original).setBackgroundResource(R.drawable.ic_original)
            }
            deepBassMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_deep).setBackgroundResource(R.drawable.ic_deep_bass)
            }
            mode3d -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_3d).setBackgroundResource(R.drawable.ic_3d)
            }
            hifiMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_hifi).setBackgroundResource(R.drawable.ic_hifi)
            }
            classicalMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_classical).setBackgroundResource(R.drawable.ic_classical)
            }
            vocalMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_vocal).setBackgroundResource(R.drawable.ic_vocal)
            }
            rockMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_rock).setBackgroundResource(R.drawable.ic_rock)
            }
        }
    }

    private fun requestEq() {
        getStudioEQ()
    }

    companion object {

        fun newInstance(): EqualizerStudioFragment {
            return EqualizerStudioFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        // The label is set 100 ms after onViewCreated returns, on the looper of the calling
        // thread.
        Handler().postDelayed({
            requireView().findViewById<TextView>(R.id.tv_sound).setText(R.string.sound_pulse)
        }, 100)
    }

    private fun resetBle() {}

    private fun clearEffect() = resetCurrentIcon()

    /**
     * Only sends the code. The highlight waits for the device's acknowledgement in studioData.
     */
    private fun selectEffect(effect:String) {
        resetBle()
        selectedEffect = effect
        setStudioEQ(selectedEffect)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun studioData(event: StudioEvent) {
        Logger.log(tag, "EqualizerStudioFragment command " + event.command + " + data = " + event.data)
        when (event.command) {
            // EQ was set: highlight the effect that was sent
            STUDIO_SET_EQ_COUNT -> {
                clearEffect()
                applyEffect(selectedEffect)
            }
            // current EQ reported by the device
            STUDIO_GET_EQ_COUNT -> {
                // The mode code is the first two characters of the reply, so data starting with
                // "03" lights the 3D tile. Data shorter than two characters makes substring throw.
                applyEffect(event.data.substring(0, 2))
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        try {
            // isUiVisible comes from BaseFragment. Once the request has run, later visibility
            // changes send nothing, and any exception raised here is swallowed.
            if (isUiVisible && firstVisible) {
                requestEq()
                firstVisible = false
            }
        } catch (e: Exception) {
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.rl_default-> {
                selectEffect(defaultMode)
            }
            R.id.rl_original-> {
                selectEffect(originalMode)
            }
            R.id.rl_deep-> {
                selectEffect(deepBassMode)
            }
            R.id.rl_3d-> {
                selectEffect(mode3d)
            }
            R.id.rl_hifi-> {
                selectEffect(hifiMode)
            }
            R.id.rl_classical-> {
                selectEffect(classicalMode)
            }
            R.id.rl_vocal-> {
                selectEffect(vocalMode)
            }
            R.id.rl_rock-> {
                selectEffect(rockMode)
            }

        }
    }

    /**
     * Restores the old tile first, then lights the tile for data and stores data as currentEffect.
     * An unknown code lights nothing but is still stored, so the next reset also finds no tile to
     * restore.
     */
    private fun applyEffect(data: String) {
        resetCurrentIcon()
        when(data) {
            defaultMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_default).setBackgroundResource(R.drawable.ic_default_select)
            }
            originalMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_original).setBackgroundResource(R.drawable.ic_original_select)
            }
            deepBassMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_deep).setBackgroundResource(R.drawable.ic_deep_bass_select)
            }
            mode3d -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_3d).setBackgroundResource(R.drawable.ic_3d_select)
            }
            hifiMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_hifi).setBackgroundResource(R.drawable.ic_hifi_select)
            }
            classicalMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_classical).setBackgroundResource(R.drawable.ic_classical_select)
            }
            vocalMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_vocal).setBackgroundResource(R.drawable.ic_vocal_select)
            }
            rockMode -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_rock).setBackgroundResource(R.drawable.ic_rock_select)
            }
        }
        currentEffect = data
    }

    override fun onDestroyView() {
        // Registered in onViewCreated, so a recreated view registers again.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}
