/*
 * Shows eight equalizer presets as tappable panels and keeps the highlighted one in step with the
 * device. The first time the page becomes visible, it reads the current preset over Bluetooth. A
 * tap writes the chosen preset as bytes and highlights it once the write is confirmed. Both paths
 * end in selectEffect on the UI thread. It first restores the plain background of the preset held
 * in selectedEffect and then marks the new one, so selectedEffect has to name the panel currently
 * drawn as selected.
 */
package com.renletra.tronsmart.ui.fragment.earphone.spunky

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.ble.callback.BleCallback
import com.renletra.tronsmart.ble.callback.BleWriteCallback2
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.*
import com.renletra.tronsmart.ble.devicemanager.isDoubleConnect
import com.renletra.tronsmart.ble.devicemanager.readEQ
import com.renletra.tronsmart.ble.devicemanager.setEQ

/**
 * A simple [Fragment] subclass.
 * Use the [EqualizerSpunkyFragment.create] factory method to
 * create an instance of this fragment.
 */
class EqualizerSpunkyFragment : BaseFragment(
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
     * Starts at DEFAULT, so the first highlight change clears the default panel's background.
     */
    private var selectedEffect = DEFAULT

    companion object {
        fun create() = EqualizerSpunkyFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    /**
     * Limits the device read to once per fragment instance: it turns false after the first visible
     * call, and later visits keep the highlight set by taps instead of reading again.
     */
    private var needsEqRead = true
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        try {
            if (userVisibleHint && needsEqRead) {
                readEq()
                needsEqRead = false
            }
        } catch (r: Exception) {
        }
    }

    /**
     * The reply bytes become a hex string that is compared with the same preset constants the taps
     * write, so a reply equal to one of them highlights that panel. A failed read is only logged
     * and leaves the highlight as it was.
     */
    private fun readEq() {
        readEQ(getBluetoothService(), object : BleCallback {
            override fun onReadSuccess(data: ByteArray) {
                val hex = ByteUtils.bytesToHexString(data)
                Logger.d(tag, "eq 的状态是 $hex")
                // Views may only be changed on the UI thread, so the read result is posted there.
                // A page that has left its activity or lost its view draws nothing.
                getActivity()?.runOnUiThread {
                    if (view != null) selectEffect(hex)
                }

            }

            override fun onReadFailure() {
                Logger.d(tag, "eq onReadFailure ")
            }
        })
    }

    /**
     * The base class handles the click first; each panel id then maps to one preset constant, and
     * any other id does nothing here.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.rl_default -> writeEq(DEFAULT)
            R.id.rl_deep -> writeEq(DEEP)
            R.id.rl_3d -> writeEq(THREE_D)
            R.id.rl_original -> writeEq(ORIGINAL)
            R.id.rl_hifi -> writeEq(HIFI)
            R.id.rl_classical -> writeEq(CLASSICAL)
            R.id.rl_vocal -> writeEq(VOCAL)
            R.id.rl_rock -> writeEq(ROCK)
            else -> {
            }
        }
    }

    /**
     * Sends only when isDoubleConnect returns true for the service; otherwise a toast reports that
     * the connection is unavailable and nothing is written. The highlight moves only in
     * onWriteSuccess, so a failed write leaves the previous panel selected.
     */
    private fun writeEq(state: String) {

        if (isDoubleConnect(getBluetoothService())) {
            val bytes = ByteUtils.hexToByteArray(state)
            setEQ(getBluetoothService(), bytes, object : BleWriteCallback2() {

                override fun onWriteFailure() {

                }

                override fun onWriteSuccess(
                    current: Int,
                    total: Int,
                    data: ByteArray
                ) {
                    getActivity()?.runOnUiThread {
                        Logger.d(tag, "write success $state")
                        if (view != null) selectEffect(state)
                    }

                }
            })
        } else {
            activity.runOnUiThread {
                ToastUtils.show(activity, R.string.connect_disable)
            }
        }
    }

    /**
     * If state equals none of the eight constants, the old highlight is still cleared but no panel
     * is marked. selectedEffect takes that value anyway, so the next reset finds nothing to
     * restore.
     */
    private fun selectEffect(state: String) {
        resetBackground()
        when (state) {
            DEFAULT -> requireView().findViewById<RelativeLayout>(R.id.rl_default)
                .setBackgroundResource(R.drawable.ic_default_select)
            ORIGINAL -> requireView().findViewById<RelativeLayout>(R.id.rl_original)
                .setBackgroundResource(R.drawable.ic_original_select)
            DEEP -> requireView().findViewById<RelativeLayout>(R.id.rl_deep)
                .setBackgroundResource(R.drawable.ic_deep_bass_select)
            THREE_D -> requireView().findViewById<RelativeLayout>(R.id.rl_3d)
                .setBackgroundResource(R.drawable.ic_3d_select)
            HIFI -> requireView().findViewById<RelativeLayout>(R.id.rl_hifi)
                .setBackgroundResource(R.drawable.ic_hifi_select)
            CLASSICAL -> requireView().findViewById<RelativeLayout>(R.id.rl_classical)
                .setBackgroundResource(R.drawable.ic_classical_select)
            VOCAL -> requireView().findViewById<RelativeLayout>(R.id.rl_vocal)
                .setBackgroundResource(R.drawable.ic_vocal_select)
            ROCK -> requireView().findViewById<RelativeLayout>(R.id.rl_rock)
                .setBackgroundResource(R.drawable.ic_rock_select)

        }
        selectedEffect = state
    }

    /**
     * Restores only the panel named by selectedEffect, so it must run before selectedEffect is
     * overwritten.
     */
    private fun resetBackground() {
        when (selectedEffect) {
            DEFAULT -> requireView().findViewById<RelativeLayout>(R.id.rl_default)
                .setBackgroundResource(R.drawable.ic_default)
            ORIGINAL -> requireView().findViewById<RelativeLayout>(R.id.rl_original)
                .setBackgroundResource(R.drawable.ic_original)
            DEEP -> requireView().findViewById<RelativeLayout>(R.id.rl_deep)
                .setBackgroundResource(R.drawable.ic_deep_bass)
            THREE_D -> requireView().findViewById<RelativeLayout>(R.id.rl_3d)
                .setBackgroundResource(R.drawable.ic_3d)
            HIFI -> requireView().findViewById<RelativeLayout>(R.id.rl_hifi)
                .setBackgroundResource(R.drawable.ic_hifi)
            CLASSICAL -> requireView().findViewById<RelativeLayout>(R.id.rl_classical)
                .setBackgroundResource(R.drawable.ic_classical)
            VOCAL -> requireView().findViewById<RelativeLayout>(R.id.rl_vocal)
                .setBackgroundResource(R.drawable.ic_vocal)
            ROCK -> requireView().findViewById<RelativeLayout>(R.id.rl_rock)
                .setBackgroundResource(R.drawable.ic_rock)

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
