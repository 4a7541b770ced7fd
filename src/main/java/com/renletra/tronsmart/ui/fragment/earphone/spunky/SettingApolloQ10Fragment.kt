/*
 * Edits which action each of the Q10's four touch gestures triggers, reusing the Spunky settings
 * layout. Two tables drive every lookup by column index: slots maps a gesture to its row and
 * labels, and actions maps a device code to its selector row, icons and name. State moves one way:
 * a pick builds pending from codes and sends all four codes as one string. Only an accepted result
 * copies pending into codes through applyCodes, which also redraws the labels. The selector panel
 * and the earbud list swap visibility, so hideSelectPanel and showSelector must stay in step.
 */
package com.renletra.tronsmart.ui.fragment.earphone.spunky

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.*
import com.renletra.tronsmart.ble.callback.ConnectionListener
import com.renletra.tronsmart.ble.devicemanager.Q10Manager

/**
 * Apollo Q10 touch controls, on the Spunky settings layout: double tap and hold on each earbud,
 * each holding one APOLLO_Q10_KEY_* action ("00" = off; the voice row stands for the Q10's ANC
 * key "04"). The four codes are asked of Q10Manager the first time the page is shown and arrive as
 * KEY_DEVICE_KEY_FUNCTION (hex, in slot order); a change sends all four with setKeyFunction and
 * the labels follow when KEY_RESULT_SET_KEY_FUNCTION reports 0.
 */
class SettingApolloQ10Fragment : BaseFragment(
    R.layout.fragment_setting,
    R.id.ll_double_l,
    R.id.ll_double_r,
    R.id.ll_hold_l,
    R.id.ll_hold_r,
    R.id.ll_play,
    R.id.ll_enable,
    R.id.ll_next,
    R.id.ll_previous,
    R.id.ll_voice,
    R.id.ll_volume_up,
    R.id.ll_volume_down,
    R.id.btn_connect,
    R.id.ll_bg
), ConnectionListener {
    private val tag = "SettingApolloQ10Fragment"

    /**
     * Per slot, in the order of the codes: row, label, tip, ear letter, gesture name.
     */
    private val slots = arrayOf(
        intArrayOf(R.id.ll_double_l, R.id.tv_double_l, R.id.tv_double_tip_l, R.string.l, R.string.double_tap),
        intArrayOf(R.id.ll_double_r, R.id.tv_double_r, R.id.tv_double_tip_r, R.string.r, R.string.double_tap),
        intArrayOf(R.id.ll_hold_l, R.id.tv_hold_l, R.id.tv_hold_tip_l, R.string.l, R.string.hold),
        intArrayOf(R.id.ll_hold_r, R.id.tv_hold_r, R.id.tv_hold_tip_r, R.string.r, R.string.hold)
    )

    /**
     * Per action: code, row, check mark, icon, label, icon, selected icon, disabled icon, name, tip (0 = none).
     */
    private val actions = arrayOf(
        arrayOf<Any>(APOLLO_Q10_KEY_PLAY, R.id.ll_play, R.id.iv_play, R.id.iv_play_icon, R.id.tv_play,
            R.drawable.icon_play, R.drawable.icon_play_select, R.drawable.icon_play_disable, R.string.play_pause, 0),
        arrayOf<Any>(APOLLO_Q10_KEY_NEXT, R.id.ll_next, R.id.iv_next, R.id.iv_next_icon, R.id.tv_next,
            R.drawable.icon_next, R.drawable.icon_next_select, R.drawable.icon_next_disable, R.string.next, 0),
        arrayOf<Any>(APOLLO_Q10_KEY_PREVIOUS, R.id.ll_previous, R.id.iv_previous, R.id.iv_previous_icon, R.id.tv_previous,
            R.drawable.icon_previous, R.drawable.icon_previous_select, R.drawable.icon_previous_disable, R.string.previous, 0),
        arrayOf<Any>(APOLLO_Q10_KEY_ANC, R.id.ll_voice, R.id.iv_voice, R.id.iv_voice_icon, R.id.tv_voice,
            R.drawable.icon_voice, R.drawable.icon_voice_select, R.drawable.icon_voice_disable, R.string.trigger_anc, 0),
        arrayOf<Any>(APOLLO_Q10_KEY_VOLUME_UP, R.id.ll_volume_up, R.id.iv_volume_up, R.id.iv_volume_up_icon, R.id.tv_volume_up,
            R.drawable.icon_volume_up, R.drawable.icon_volume_up_select, R.drawable.icon_volume_up_disable, R.string.volume_up, R.string.volume_need),
        arrayOf<Any>(APOLLO_Q10_KEY_VOLUME_DOWN, R.id.ll_volume_down, R.id.iv_volume_down, R.id.iv_volume_down_icon, R.id.tv_volume_down,
            R.drawable.icon_volume_down, R.drawable.icon_volume_down_select, R.drawable.icon_volume_down_disable, R.string.volume_down, R.string.volume_need)
    )

    /**
     * The code for a slot with no action. It matches no entry in actions, so such a slot shows the
     * disable label and gets no check mark.
     */
    private val codeOff = "00"
    /** The device's codes, and the ones sent and waiting for the result. */
    private val codes = Array(slots.size) { codeOff }
    /**
     * Rebuilt by each saveSelection and applied only when the result is 0. After a non-zero result
     * it is simply overwritten by the next pick.
     */
    private val pending = Array(slots.size) { codeOff }
    /** The last action of each slot, which the switch restores. */
    private val lastCodes = Array(slots.size) { APOLLO_Q10_KEY_PLAY }
    /**
     * Index into slots of the gesture the panel is editing. It is set when a gesture row is tapped
     * and read by the switch, saveSelection and showSelector.
     */
    private var selectedSlot = 0
    private var firstVisible = true

    companion object factory {
        fun newInstance() = SettingApolloQ10Fragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set once here; showSelector later changes this row's icon and colour but never its text.
        view.findViewById<TextView>(R.id.tv_voice).setText(R.string.trigger_anc)
        // Paired with the unregister in onDestroy.
        Q10Manager.instance.registerConnectionListener(this)
    }

    override fun onDestroy() {
        Q10Manager.instance.unRegisterConnectionListener(this)
        super.onDestroy()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isUiVisible && firstVisible) {
            // The answer arrives as KEY_DEVICE_KEY_FUNCTION. Until then codes holds codeOff for
            // every slot, so the panel's switch shows off.
            Q10Manager.instance.requestKeyFunction()
            firstVisible = false
        }
    }

    /**
     * Back closes the selection panel first. True when it did.
     */
    fun hideSelectPanel(): Boolean {
        val root = view ?: return false
        // Returns false without touching anything when the panel is already hidden, so the caller
        // knows nothing was closed.
        if (root.findViewById<ScrollView>(R.id.sv_select).visibility != View.VISIBLE) return false
        root.findViewById<ScrollView>(R.id.sv_select).visibility = View.GONE
        root.findViewById<ScrollView>(R.id.ll_earbud).visibility = View.VISIBLE
        return true
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // Gesture rows are checked first. They set selectedSlot, copy the ear letter and gesture
        // name into tv_ear_icon and tv_model, and open the panel without sending anything.
        val slot = slots.indexOfFirst { it[0] == v.id }
        if (slot >= 0) {
            selectedSlot = slot
            requireView().findViewById<TextView>(R.id.tv_ear_icon).setText(slots[slot][3])
            requireView().findViewById<TextView>(R.id.tv_model).setText(slots[slot][4])
            showSelector()
            return
        }
        // An action row is matched by its row id in column 1 and sends the code in column 0.
        val action = actions.firstOrNull { it[1] == v.id }
        when {
            action != null -> saveSelection(action[0] as String)
            // The switch turns an off slot back on with the last action seen from the device, or
            // APOLLO_Q10_KEY_PLAY if none was seen. It turns an on slot off.
            v.id == R.id.ll_enable -> saveSelection(
                if (codes[selectedSlot] == codeOff) lastCodes[selectedSlot] else codeOff
            )
            v.id == R.id.ll_bg -> hideSelectPanel()
            // The reset is sent only after the confirmation; its result is handled in
            // onDataReceived.
            v.id == R.id.btn_connect -> DialogUtils.showDialog(requireActivity(), content = getString(R.string.reset_key), onConfirm = {
                Q10Manager.instance.resetKeyFunction()
            }).show()
        }
    }

    /**
     * Only the selected slot changes; the others are resent as last confirmed. With codes AA, BB,
     * CC, DD and slot 2 set to XX, the string sent is "AABBXXDD".
     */
    private fun saveSelection(code: String) {
        codes.copyInto(pending)
        pending[selectedSlot] = code
        hideSelectPanel()
        Q10Manager.instance.setKeyFunction(pending.joinToString(""))
    }

    override fun onDataReceived(key: String?, value: String?) {
        // Empty keys or values are ignored before any value!! call.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return
        // Answers may come from a device thread.
        val activity = getActivity() ?: return
        when (key) {
            "KEY_DEVICE_KEY_FUNCTION" -> if (value!!.length >= slots.size * 2) {
                Logger.log(tag, "Q10 keys = $value")
                activity.runOnUiThread { applyCodes(Array(slots.size) { value.substring(it * 2, it * 2 + 2) }) }
            }
            "KEY_RESULT_SET_KEY_FUNCTION" -> if (value!!.toInt() == 0) {
                activity.runOnUiThread { applyCodes(pending) }
            }
            // After a reset the device's new codes are read back.
            "KEY_RESULT_RESET_KEY_FUNCTION" -> if (value!!.toInt() == 0) {
                Q10Manager.instance.requestKeyFunction()
            }
        }
    }

    /**
     * Draws the four gesture labels from newCodes. A code found in actions shows that action's
     * name; any other code, codeOff included, shows the disable label. Only the two volume actions
     * carry a tip, so their slots show it and every other slot's tip is hidden.
     */
    private fun applyCodes(newCodes: Array<String>) {
        // Without a view nothing is copied either, so codes keeps its old values.
        val root = view ?: return
        newCodes.copyInto(codes)
        for (i in slots.indices) {
            // Off codes are not remembered, so the switch can bring back the last real action.
            if (codes[i] != codeOff) lastCodes[i] = codes[i]
            val action = actions.firstOrNull { it[0] == codes[i] }
            root.findViewById<TextView>(slots[i][1]).text =
                getString(if (action == null) R.string.disable else action[8] as Int)
            val tip = root.findViewById<TextView>(slots[i][2])
            // A missing action gives 0, which hides the tip.
            val tipRes = action?.get(9) as Int? ?: 0
            if (tipRes == 0) {
                tip.visibility = View.GONE
            } else {
                tip.setText(tipRes)
                tip.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Opens the selection panel for the selected slot: the switch and the icons follow whether the
     * slot is on, and its action gets the check mark.
     */
    private fun showSelector() {
        val root = requireView()
        root.findViewById<ScrollView>(R.id.sv_select).visibility = View.VISIBLE
        root.findViewById<ScrollView>(R.id.ll_earbud).visibility = View.GONE
        // An off slot's code matches no action. No check mark shows, and every icon takes its
        // disabled drawable.
        val enabled = codes[selectedSlot] != codeOff
        root.findViewById<ImageView>(R.id.iv_switch)
            .setImageResource(if (enabled) R.drawable.icon_turn_on else R.drawable.icon_turn_off)
        val color = resources.getColor(if (enabled) R.color.text_content_color else R.color.text_disable_color)
        for (action in actions) {
            val selected = action[0] == codes[selectedSlot]
            root.findViewById<ImageView>(action[2] as Int).apply {
                setImageResource(R.drawable.icon_select)
                // INVISIBLE rather than GONE keeps the mark's space, so the rows stay aligned.
                visibility = if (selected) View.VISIBLE else View.INVISIBLE
            }
            root.findViewById<ImageView>(action[3] as Int).setImageResource(
                (if (!enabled) action[7] else if (selected) action[6] else action[5]) as Int
            )
            root.findViewById<TextView>(action[4] as Int).setTextColor(
                if (selected) resources.getColor(R.color.text_account) else color
            )
        }
    }
}
