/*
 * Two panels share one layout: the gesture list shows each slot's current action, and the
 * selection panel edits the slot tapped last. All state lives in codes and selectedSlot. Taps
 * change codes and call sendKeys, and only the EventBus answers redraw the list labels, while
 * showSelector redraws the panel from codes each time it opens. The EventBus registration follows
 * the view, from onViewCreated to onDestroyView.
 */
package com.renletra.tronsmart.ui.fragment.earphone.apollo

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.*
import com.renletra.tronsmart.ble.commons.ApolloEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Apollo Bold touch controls: the ten gesture slots APOLLO_* (index = slot) each hold one
 * APOLLO_KEY_* action. The table is read with GET_KEY the first time the page is shown and written
 * whole with SET_KEY (one byte per slot, in slot order) after every change; the labels follow the
 * device's acknowledgement. Same two-panel layout as the Air settings page.
 */
class ControllerFragment : BaseFragment(
    R.layout.fragment_air_setting,
    R.id.ll_once_l,
    R.id.ll_once_r,
    R.id.ll_double_l,
    R.id.ll_double_r,
    R.id.ll_once_and_l,
    R.id.ll_once_and_r,
    R.id.ll_hold_l,
    R.id.ll_hold_r,
    R.id.ll_three_l,
    R.id.ll_three_r,
    R.id.ll_play,
    R.id.ll_enable,
    R.id.ll_next,
    R.id.ll_previous,
    R.id.ll_voice,
    R.id.ll_volume_up,
    R.id.ll_volume_down,
    R.id.ll_call,
    R.id.ll_trigger,
    R.id.btn_connect,
    R.id.ll_bg
) {
    private val tag = "ControllerFragment"

    /**
     * Per slot, in APOLLO_* order: row, label, tip, ear letter, gesture name.
     */
    private val slots = arrayOf(
        intArrayOf(R.id.ll_once_and_l, R.id.tv_once_and_l, R.id.tv_once_and_tip_l, R.string.l, R.string.tap_once_and),
        intArrayOf(R.id.ll_double_l, R.id.tv_double_l, R.id.tv_double_tip_l, R.string.l, R.string.double_tap),
        intArrayOf(R.id.ll_double_r, R.id.tv_double_r, R.id.tv_double_tip_r, R.string.r, R.string.double_tap),
        intArrayOf(R.id.ll_hold_l, R.id.tv_hold_l, R.id.tv_hold_tip_l, R.string.l, R.string.hold),
        intArrayOf(R.id.ll_hold_r, R.id.tv_hold_r, R.id.tv_hold_tip_r, R.string.r, R.string.hold),
        intArrayOf(R.id.ll_once_r, R.id.tv_once_r, R.id.tv_once_tip_r, R.string.r, R.string.tap_once),
        intArrayOf(R.id.ll_once_l, R.id.tv_once_l, R.id.tv_once_tip_l, R.string.l, R.string.tap_once),
        intArrayOf(R.id.ll_three_r, R.id.tv_three_r, R.id.tv_three_tip_r, R.string.r, R.string.three_tap),
        intArrayOf(R.id.ll_three_l, R.id.tv_three_l, R.id.tv_three_tip_l, R.string.l, R.string.three_tap),
        intArrayOf(R.id.ll_once_and_r, R.id.tv_once_and_r, R.id.tv_once_and_tip_r, R.string.r, R.string.tap_once_and)
    )

    /**
     * The factory action for each slot, in the same order as slots; the reset dialog uses it, and
     * so does the switch when it turns a slot back on.
     */
    private val defaults = arrayOf(
        DEFAULT_APOLLO_ONCE_AND_L, DEFAULT_APOLLO_DOUBLE_L, DEFAULT_APOLLO_DOUBLE_R, DEFAULT_APOLLO_HOLD_L,
        DEFAULT_APOLLO_HOLD_R, DEFAULT_APOLLO_ONCE_R, DEFAULT_APOLLO_ONCE_L, DEFAULT_APOLLO_THREE_R,
        DEFAULT_APOLLO_THREE_L, DEFAULT_APOLLO_ONCE_AND_R
    )

    /**
     * Per action: code, row, check mark, icon, label, icon, selected icon, disabled icon, name, tip (0 = none).
     */
    private val actions = arrayOf(
        arrayOf<Any>(APOLLO_KEY_PAY, R.id.ll_play, R.id.iv_play, R.id.iv_play_icon, R.id.tv_play,
            R.drawable.icon_play, R.drawable.icon_play_select, R.drawable.icon_play_disable, R.string.play_pause, R.string.tip_pay),
        arrayOf<Any>(APOLLO_KEY_VOLUME_DOWN, R.id.ll_volume_down, R.id.iv_volume_down, R.id.iv_volume_down_icon, R.id.tv_volume_down,
            R.drawable.icon_volume_down, R.drawable.icon_volume_down_select, R.drawable.icon_volume_down_disable, R.string.volume_down, R.string.volume_need),
        arrayOf<Any>(APOLLO_KEY_VOLUME_UP, R.id.ll_volume_up, R.id.iv_volume_up, R.id.iv_volume_up_icon, R.id.tv_volume_up,
            R.drawable.icon_volume_up, R.drawable.icon_volume_up_select, R.drawable.icon_volume_up_disable, R.string.volume_up, R.string.volume_need),
        arrayOf<Any>(APOLLO_KEY_NEXT, R.id.ll_next, R.id.iv_next, R.id.iv_next_icon, R.id.tv_next,
            R.drawable.icon_next, R.drawable.icon_next_select, R.drawable.icon_next_disable, R.string.next, R.string.playing_next),
        arrayOf<Any>(APOLLO_KEY_PREVIOUS, R.id.ll_previous, R.id.iv_previous, R.id.iv_previous_icon, R.id.tv_previous,
            R.drawable.icon_previous, R.drawable.icon_previous_select, R.drawable.icon_previous_disable, R.string.previous, R.string.playing_previous),
        arrayOf<Any>(APOLLO_KEY_VOICE, R.id.ll_voice, R.id.iv_voice, R.id.iv_voice_icon, R.id.tv_voice,
            R.drawable.icon_voice, R.drawable.icon_voice_select, R.drawable.icon_voice_disable, R.string.voice_assistant, R.string.trigger_voice),
        arrayOf<Any>(APOLLO_KEY_REJECT, R.id.ll_call, R.id.iv_call, R.id.iv_call_icon, R.id.tv_call,
            R.drawable.ic_call, R.drawable.ic_call_select, R.drawable.ic_call_disable, R.string.reject_call, 0),
        arrayOf<Any>(APOLLO_KEY_TRIGGER, R.id.ll_trigger, R.id.iv_trigger, R.id.iv_trigger_icon, R.id.tv_trigger,
            R.drawable.ic_anc, R.drawable.ic_anc_select, R.drawable.ic_anc_disable, R.string.trigger_anc, 0)
    )

    /** Action code of each slot; APOLLO_KEY_NO until the device answers. */
    private val codes = Array(slots.size) { APOLLO_KEY_NO }
    /**
     * Index into slots, codes and defaults; set by tapping a gesture row and read by every change
     * made in the selection panel.
     */
    private var selectedSlot = APOLLO_DOUBLE_L
    /**
     * Cleared only once GET_KEY has actually been sent, so a page shown before the host set the
     * Gaia manager asks again on a later showing.
     */
    private var firstVisible = true

    companion object {
        fun newInstance() = ControllerFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Paired with the unregister in onDestroyView, so a recreated view registers again.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        // Unregistered before super clears the base's view, so no event arrives after the view is
        // gone.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The GET_KEY read happens on the first visible showing only; later showings reuse codes.
        if (isUiVisible && firstVisible && gaiaManager() != null) {
            gaiaManager()?.sendCommands(GET_KEY)
            firstVisible = false
        }
    }

    /**
     * Back closes the selection panel first. True when it did.
     */
    fun canGoBack(): Boolean {
        // With no view, or with the panel already hidden, nothing changes and false is returned;
        // otherwise the panel gives way to the list again.
        val root = view ?: return false
        if (root.findViewById<ScrollView>(R.id.sv_select).visibility != View.VISIBLE) return false
        root.findViewById<ScrollView>(R.id.sv_select).visibility = View.GONE
        root.findViewById<ScrollView>(R.id.sv_old_apollo).visibility = View.VISIBLE
        return true
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // A gesture row tap makes that row's index the selected slot, and the panel header shows
        // the slot's ear and gesture.
        val slot = slots.indexOfFirst { it[0] == v.id }
        if (slot >= 0) {
            selectedSlot = slot
            requireView().findViewById<TextView>(R.id.tv_ear_icon).setText(slots[slot][3])
            requireView().findViewById<TextView>(R.id.tv_model).setText(slots[slot][4])
            showSelector()
            return
        }
        // Matched by the row id stored at index 1 of each action.
        val action = actions.firstOrNull { it[1] == v.id }
        when {
            // Stores the action's code for the selected slot, closes the panel and sends the
            // table.
            action != null -> saveSelection(action[0] as String)
            // Toggles the slot off, or back to its default action.
            v.id == R.id.ll_enable -> saveSelection(
                if (codes[selectedSlot] == APOLLO_KEY_NO) defaults[selectedSlot] else APOLLO_KEY_NO
            )
            // Tapping the background closes the panel.
            v.id == R.id.ll_bg -> canGoBack()
            // Only the confirm button resets: every slot takes its default and the full table goes
            // out at once, with codes changed before any answer comes.
            v.id == R.id.btn_connect -> DialogUtils.create(
                requireActivity(),
                content = getString(R.string.reset_key),
                onConfirm = {
                    defaults.copyInto(codes)
                    sendKeys()
                },
                showCancel = true,
                confirmText = getString(R.string.ok)
            ).show()
        }
    }

    private fun saveSelection(code: String) {
        // codes changes at once, before the device answers, so the panel shows this choice next
        // time even if SET_KEY fails; the list labels wait for the answer.
        codes[selectedSlot] = code
        canGoBack()
        sendKeys()
    }

    private fun sendKeys() {
        // With one byte per slot, the ten codes join into 20 hex characters and become ten bytes
        // in slot order; without a Gaia manager nothing is sent.
        gaiaManager()?.sendCommands(SET_KEY, ByteUtils.hexToByteArray(codes.joinToString("")))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: ApolloEvent) {
        // Failed answers change nothing; a null view means there is no layout to update.
        if (!event.state || view == null) return
        when (event.commands) {
            // The acknowledgement redraws the labels from codes as the tap already stored them.
            SET_KEY -> refreshItemViews()
            // One byte per slot; a longer answer carries them at its end.
            GET_KEY -> if (event.data.size >= slots.size) {
                // Reached only with at least ten bytes; shorter answers leave codes as they were.
                val hex = ByteUtils.bytes2HexString(event.data)
                Logger.log(tag, "key 的状态是 $hex")
                for (i in slots.indices) {
                    // Counts back from the end: with a 12-byte answer (24 hex characters), slot 0
                    // starts at 24 - 20 = 4 and slot 9 at 22, so the first two bytes are skipped.
                    val at = hex.length - (slots.size - i) * 2
                    codes[i] = hex.substring(at, at + 2)
                }
                refreshItemViews()
            }
        }
    }

    private fun refreshItemViews() {
        for (i in slots.indices) {
            // A code that matches no action shows the disable label and hides the tip.
            val action = actions.firstOrNull { it[0] == codes[i] }
            requireView().findViewById<TextView>(slots[i][1]).text =
                getString(if (action == null) R.string.disable else action[8] as Int)
            val tip = requireView().findViewById<TextView>(slots[i][2])
            // A tip of 0 in the actions table, or no matching action, hides the tip view.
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
        root.findViewById<ScrollView>(R.id.sv_old_apollo).visibility = View.GONE
        // A slot is on unless its code is APOLLO_KEY_NO; this picks the switch image and the text
        // colour for every action.
        val enabled = codes[selectedSlot] != APOLLO_KEY_NO
        root.findViewById<ImageView>(R.id.iv_switch)
            .setImageResource(if (enabled) R.drawable.icon_turn_on else R.drawable.icon_turn_off)
        val color = resources.getColor(if (enabled) R.color.text_content_color else R.color.text_disable_color)
        for (action in actions) {
            val selected = action[0] == codes[selectedSlot]
            root.findViewById<ImageView>(action[2] as Int).apply {
                // Every check mark uses icon_select; only the current action's mark is visible,
                // and the rest keep their space as INVISIBLE.
                setImageResource(R.drawable.icon_select)
                visibility = if (selected) View.VISIBLE else View.INVISIBLE
            }
            // Icon choice: the disabled icon when the slot is off, else the selected icon for the
            // current action, else the normal icon (table indices 7, 6 and 5).
            root.findViewById<ImageView>(action[3] as Int).setImageResource(
                (if (!enabled) action[7] else if (selected) action[6] else action[5]) as Int
            )
            // The current action's label always takes text_account; the others take the on or off
            // colour.
            root.findViewById<TextView>(action[4] as Int).setTextColor(
                if (selected) resources.getColor(R.color.text_account) else color
            )
        }
    }
}
