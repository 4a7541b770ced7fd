/*
 * Lets the user map each earbud gesture to one of six actions and turn each gesture on or off,
 * keeping these choices in step with the connected device. The gestures are double tap and hold on
 * the left and right ear. When the page first becomes visible, loadKeys reads the current mapping
 * through getKey and draws the four labels, and tapping a gesture row stores its slot code in
 * selectedSlot and opens the action panel. Each pick goes through selectKey, which writes the
 * slot, action and status bytes with setKey and, on success, redraws through updateKeyIcon and
 * applyKeyValue on the UI thread. A volume pick on one ear is paired, through toggleVolume, with
 * the opposite volume action on the same gesture of the other ear, and autoSwitchKey undoes that
 * pairing when a gesture leaves volume. Opening the panel and every write need isDoubleConnect to
 * hold, otherwise a toast is shown instead.
 */
package com.renletra.tronsmart.ui.fragment.earphone.spunky

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.renletra.tronsmart.R.id.*
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.utils.log.Logger
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.ble.callback.BleCallback
import com.renletra.tronsmart.ble.callback.BleWriteCallback2
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.devicemanager.getKey
import com.renletra.tronsmart.ble.devicemanager.isDoubleConnect
import com.renletra.tronsmart.ble.devicemanager.setKey

/**
 * The layout comes first, then the view ids, and these are the same ids that onClick branches on.
 */
class SettingSpunkyFragment : BaseFragment(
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
) {
    /**
     * Tag for every Logger call on this page.
     */
    private val tag = "SettingFragment"

    private var selectedSlot =
        "0101" // 键位：01xx 左耳，02xx 右耳；xx01 双击，xx02 长按
    /**
     * The four action codes start at the values that the reset chain under btn_connect writes:
     * next on the left double tap, play/pause on the right double tap, and voice assistant on both
     * holds. They are replaced by what the device reports once loadKeys has drawn its labels.
     */
    private var doubleLeftValue = "02"
    private var doubleRightValue = "01"
    private var holdLeftValue = "04"
    private var holdRightValue = "04"
    /**
     * Per-gesture enabled flags. They decide the status byte of each write and whether the action
     * rows react, and loadKeys overwrites them from the device's enable bits.
     */
    private var doubleLeftEnabled = true
    private var doubleRightEnabled = true
    private var holdLeftEnabled = true
    private var holdRightEnabled = true
    /**
     * Whether the panel is drawn in its enabled state. setEnabledUi keeps it in step, and the
     * ll_enable row reads it to decide which way to toggle.
     */
    private var enabled = true
    /**
     * Lets setUserVisibleHint start loadKeys at most once. It stays true if that first attempt
     * throws, so the next visibility change tries again.
     */
    private var keyPending = true

    /**
     * Clears every check mark in the panel, then redraws the action icons and text colours for
     * whether the selected slot is enabled, so updateKeyIcon can start from a clean panel before
     * it marks one action.
     */
    private fun hideIcons() {
        requireView().findViewById<ImageView>(iv_play).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(iv_next).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(iv_previous).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(iv_voice).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(iv_volume_up).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(iv_volume_down).visibility = View.INVISIBLE
        setEnabledUi(isSelectedKeyEnabled())
    }

    /**
     * Status byte for a write to the slot: "01" when its gesture is enabled, "00" otherwise.
     */
    private fun getEarEnableCode(slot: String = selectedSlot): String {
        return toStatusCode(isSelectedKeyEnabled(slot))
    }

    /**
     * The stored action code of the selected slot, used when the ll_enable row rewrites the same
     * action with a new status byte. An unknown slot falls back to the left double tap value.
     */
    private fun getKeyValue(): String {
        return when (selectedSlot) {
            "0101" -> doubleLeftValue
            "0102" -> holdLeftValue
            "0201" -> doubleRightValue
            "0202" -> holdRightValue
            else -> doubleLeftValue
        }
    }

    private fun toStatusCode(isEnabled: Boolean): String {
        return if (isEnabled) "01" else "00"
    }

    /**
     * Reads the current mapping from the device and draws it. The reply is turned into a hex
     * string and cut by position, so it must hold at least seven bytes. The error callback does
     * nothing, so on failure nothing is redrawn and the fields keep their defaults.
     */
    private fun loadKeys() {
        getKey(
            getBluetoothService(),
            object : BleCallback {
                override fun onDataReceived(data: ByteArray) {
                    val keyString = ByteUtils.byteArrayToHex(data)
                    Logger.log(tag, "key 的状态是 $keyString")
                    // 0-2 位为左耳启用位，8-10 位为右耳启用位；bit0 双击，bit1 长按
                    val leftEnables = keyString.substring(0, 2)
                    val rightEnables = keyString.substring(8, 10)
                    // Each enable pair is parsed as a decimal number and then masked. "03" sets
                    // both the double tap and hold flags, "01" sets only double tap, "02" sets
                    // only hold and "00" sets neither.
                    doubleLeftEnabled = Integer.parseInt(leftEnables) and 0x01 == 0x01
                    holdLeftEnabled = Integer.parseInt(leftEnables) and 0x02 == 0x02
                    doubleRightEnabled = Integer.parseInt(rightEnables) and 0x01 == 0x01
                    holdRightEnabled = Integer.parseInt(rightEnables) and 0x02 == 0x02
                    // The action codes sit right after each ear's enable pair: bytes 1 and 2 for
                    // the left ear, and bytes 5 and 6 for the right ear.
                    val doubleLeft = keyString.substring(2, 4)
                    val holdLeft = keyString.substring(4, 6)
                    val doubleRight = keyString.substring(10, 12)
                    val holdRight = keyString.substring(12, 14)

                    // The enabled flags above were set on the callback thread. The value fields
                    // change only here, after the labels are drawn, and not once the page has
                    // left its activity or lost its view.
                    getActivity()?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        // The labels are drawn with the flags just parsed, so a disabled gesture
                        // shows the disable text whatever its action code.
                        updateKeyLabel(
                            doubleLeft,
                            requireView().findViewById(tv_double_l),
                            requireView().findViewById(tv_double_tip_l),
                            doubleLeftEnabled
                        )
                        updateKeyLabel(
                            doubleRight,
                            requireView().findViewById(tv_double_r),
                            requireView().findViewById(tv_double_tip_r),
                            doubleRightEnabled
                        )
                        updateKeyLabel(
                            holdLeft,
                            requireView().findViewById(tv_hold_l),
                            requireView().findViewById(tv_hold_tip_l),
                            holdLeftEnabled
                        )
                        updateKeyLabel(
                            holdRight,
                            requireView().findViewById(tv_hold_r),
                            requireView().findViewById(tv_hold_tip_r),
                            holdRightEnabled
                        )
                        doubleLeftValue = doubleLeft
                        doubleRightValue = doubleRight
                        holdLeftValue = holdLeft
                        holdRightValue = holdRight
                    }
                }

                // A failed read is ignored. setUserVisibleHint clears keyPending as soon as
                // loadKeys returns, so it does not retry the read.
                override fun onError() {

                }
            }
        )
    }

    /**
     * Same as isSelectedKeyActive, except that an unknown slot counts as enabled here. The slot
     * asked about is the selected one unless given.
     */
    private fun isSelectedKeyEnabled(slot: String = selectedSlot): Boolean {
        return when (slot) {
            "0101" -> doubleLeftEnabled
            "0102" -> holdLeftEnabled
            "0201" -> doubleRightEnabled
            "0202" -> holdRightEnabled
            else -> true
        }
    }

    /**
     * Gates the action rows in onClick, so a click on an action writes only when the selected
     * gesture is enabled.
     */
    private fun isSelectedKeyActive(): Boolean {
        return when (selectedSlot) {
            "0101" -> doubleLeftEnabled
            "0102" -> holdLeftEnabled
            "0201" -> doubleRightEnabled
            "0202" -> holdRightEnabled
            else -> false
        }
    }


    /**
     * Closes the action panel and shows the earbud view again. It returns true only when the panel
     * was open, so a caller can tell whether there was anything to close; the ll_bg branch ignores
     * the result.
     */
    fun hideSelectPanel(): Boolean {
        val svSelect = requireView().findViewById<ScrollView>(sv_select)
        return if (svSelect.visibility == View.VISIBLE) {
            svSelect.visibility = View.GONE
            requireView().findViewById<ScrollView>(ll_earbud).visibility = View.VISIBLE
            true
        } else {
            false
        }
    }

    /**
     * isVisibleToUser is not checked, so the first call made while the page is added starts the
     * load, even a call that hides the page. An exception from the load is caught and dropped,
     * which leaves keyPending true.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        try {
            if (isAdded && keyPending) {
                loadKeys()
                keyPending = false
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Switches the panel between its enabled and disabled look. The switch icon, the six action
     * icons and the six action text colours all follow the flag, and the enabled field is updated
     * to match. Check marks are left to hideIcons and updateKeyIcon.
     */
    private fun setEnabledUi(enabled: Boolean) {
        this.enabled = enabled
        var color = resources.getColor(R.color.text_content_color)
        if (enabled) {
            requireView().findViewById<ImageView>(iv_switch).setImageResource(R.drawable.icon_turn_on)
            requireView().findViewById<ImageView>(iv_play_icon).setImageResource(R.drawable.icon_play)
            requireView().findViewById<ImageView>(iv_next_icon).setImageResource(R.drawable.icon_next)
            requireView().findViewById<ImageView>(iv_previous_icon).setImageResource(R.drawable.icon_previous)
            requireView().findViewById<ImageView>(iv_voice_icon).setImageResource(R.drawable.icon_voice)
            requireView().findViewById<ImageView>(iv_volume_up_icon).setImageResource(R.drawable.icon_volume_up)
            requireView().findViewById<ImageView>(iv_volume_down_icon).setImageResource(R.drawable.icon_volume_down)
        } else {
            color = resources.getColor(R.color.text_disable_color)
            requireView().findViewById<ImageView>(iv_switch).setImageResource(R.drawable.icon_turn_off)
            requireView().findViewById<ImageView>(iv_play_icon).setImageResource(R.drawable.icon_play_disable)
            requireView().findViewById<ImageView>(iv_next_icon).setImageResource(R.drawable.icon_next_disable)
            requireView().findViewById<ImageView>(iv_previous_icon).setImageResource(R.drawable.icon_previous_disable)
            requireView().findViewById<ImageView>(iv_voice_icon).setImageResource(R.drawable.icon_voice_disable)
            requireView().findViewById<ImageView>(iv_volume_up_icon).setImageResource(R.drawable.icon_volume_up_disable)
            requireView().findViewById<ImageView>(iv_volume_down_icon).setImageResource(R.drawable.icon_volume_down_disable)
        }
        requireView().findViewById<TextView>(tv_play).setTextColor(color)
        requireView().findViewById<TextView>(tv_next).setTextColor(color)
        requireView().findViewById<TextView>(tv_previous).setTextColor(color)
        requireView().findViewById<TextView>(tv_voice).setTextColor(color)
        requireView().findViewById<TextView>(tv_volume_up).setTextColor(color)
        requireView().findViewById<TextView>(tv_volume_down).setTextColor(color)
    }

    /**
     * Changes only the selected slot's flag, and an unknown slot changes nothing. getEarEnableCode
     * reads the same flag when a payload is built, so this must run before the write that should
     * carry the new state.
     */
    private fun setSelectedKeyEnabled(isEnabled: Boolean) {
        when (selectedSlot) {
            "0101" -> doubleLeftEnabled = isEnabled
            "0102" -> holdLeftEnabled = isEnabled
            "0201" -> doubleRightEnabled = isEnabled
            "0202" -> holdRightEnabled = isEnabled
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            // Gesture rows store their slot first, because showSelectPanel, the action rows and
            // each write read selectedSlot.
            R.id.ll_double_l -> {
                selectedSlot = "0101"
                showSelectPanel(doubleLeftValue)
            }
            R.id.ll_double_r -> {
                selectedSlot = "0201"
                showSelectPanel(doubleRightValue)
            }
            R.id.ll_hold_l -> {
                selectedSlot = "0102"
                showSelectPanel(holdLeftValue)
            }
            R.id.ll_hold_r -> {
                selectedSlot = "0202"
                showSelectPanel(holdRightValue)
            }
            // Each action row writes its code to the selected slot, but only while that gesture is
            // enabled. In the disabled state the click is ignored.
            R.id.ll_play -> if (isSelectedKeyActive()) {
                selectKey(keyValue = "01")
            }
            // Flips the selected gesture's flag and rewrites its current action so the device gets
            // the new status byte. For example, disabling the right hold while it holds action
            // "04" writes "02020400".
            R.id.ll_enable ->
                if (enabled) {
                    setSelectedKeyEnabled(false)
                    selectKey(keyValue = getKeyValue())
                    setEnabledUi(false)
                } else {
                    setSelectedKeyEnabled(true)
                    setEnabledUi(true)
                    selectKey(keyValue = getKeyValue())
                }
            R.id.ll_next -> if (isSelectedKeyActive()) {
                selectKey(keyValue = "02")
            }
            R.id.ll_previous -> if (isSelectedKeyActive()) {
                selectKey(keyValue = "03")
            }
            R.id.ll_voice -> if (isSelectedKeyActive()) {
                selectKey(keyValue = "04")
            }
            // A volume pick first writes to the selected slot. The success callback of that write
            // then runs toggleVolume, which writes the opposite volume action to the same gesture
            // on the other ear.
            R.id.ll_volume_up -> if (isSelectedKeyActive()) {
                selectKey(keyValue = "05") {
                    toggleVolume("05")
                }
            }
            R.id.ll_volume_down -> if (isSelectedKeyActive()) {
                selectKey(keyValue = "06") {
                    toggleVolume("06")
                }
            }

            // Tapping the background closes the panel if it is open.
            R.id.ll_bg -> {
                hideSelectPanel()
            }
            R.id.btn_connect -> {
                // Writes the four defaults in turn, each one from the previous write's success
                // callback, so only one write is in flight at a time. selectedSlot is set before
                // each write because the slot written is read from it. All flags are true, so every
                // write carries "01". A failed write ends the chain, and selectedSlot is left at
                // the last slot reached.
                DialogUtils.showDialog(requireActivity(), content = v.context.getString(R.string.reset_key), onConfirm = {
                    selectedSlot = "0101"
                    doubleRightEnabled = true
                    doubleLeftEnabled = true
                    holdRightEnabled = true
                    holdLeftEnabled = true
                    selectKey(
                        keyValue = "02"
                    ) {
                        selectedSlot = "0201"
                        selectKey(
                            keyValue = "01"
                        ) {
                            selectedSlot = "0102"
                            selectKey(
                                keyValue = "04"
                            ) {
                                selectedSlot = "0202"
                                selectKey(
                                    keyValue = "04"
                                )
                            }
                        }
                    }
                }).show()
            }
        }
    }

    /**
     * Marks the given action as the current one. hideIcons runs first, so the old mark is gone and
     * the colours match the selected slot. An enabled gesture then gets the select mark, the
     * highlighted icon and the account text colour, and a disabled one gets only the unable mark.
     * A code outside "01" to "06" leaves no mark at all.
     */
    private fun updateKeyIcon(
        key: String,
        enabled: Boolean
    ) {
        val color = resources.getColor(R.color.text_account)
        hideIcons()
        when (key) {
            "01" -> if (!enabled) {
                requireView().findViewById<ImageView>(iv_play).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(iv_play).setImageResource(R.drawable.icon_select_unable)
            } else {
                requireView().findViewById<TextView>(tv_play).setTextColor(color)
                requireView().findViewById<ImageView>(iv_play).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(iv_play).setImageResource(R.drawable.icon_select)
                requireView().findViewById<ImageView>(iv_play_icon).setImageResource(R.drawable.icon_play_select)
            }

            "02" -> if (!enabled) {
                requireView().findViewById<ImageView>(iv_next).setImageResource(R.drawable.icon_select_unable)
                requireView().findViewById<ImageView>(iv_next).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(iv_next).setImageResource(R.drawable.icon_select)
                requireView().findViewById<TextView>(tv_next).setTextColor(color)
                requireView().findViewById<ImageView>(iv_next).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(iv_next_icon).setImageResource(R.drawable.icon_next_select)
            }


            "03" -> if (!enabled) {
                requireView().findViewById<ImageView>(iv_previous).setImageResource(R.drawable.icon_select_unable)
                requireView().findViewById<ImageView>(iv_previous).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(iv_previous).setImageResource(R.drawable.icon_select)
                requireView().findViewById<TextView>(tv_previous).setTextColor(color)
                requireView().findViewById<ImageView>(iv_previous).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(iv_previous_icon).setImageResource(R.drawable.icon_previous_select)
            }

            "04" -> if (!enabled) {
                requireView().findViewById<ImageView>(iv_voice).setImageResource(R.drawable.icon_select_unable)
                requireView().findViewById<ImageView>(iv_voice).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(iv_voice).setImageResource(R.drawable.icon_select)
                requireView().findViewById<TextView>(tv_voice).setTextColor(color)
                requireView().findViewById<ImageView>(iv_voice).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(iv_voice_icon).setImageResource(R.drawable.icon_voice_select)
            }
            "05" -> if (!enabled) {
                requireView().findViewById<ImageView>(iv_volume_up).setImageResource(R.drawable.icon_select_unable)
                requireView().findViewById<ImageView>(iv_volume_up).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(iv_volume_up).setImageResource(R.drawable.icon_select)
                requireView().findViewById<TextView>(tv_volume_up).setTextColor(color)
                requireView().findViewById<ImageView>(iv_volume_up).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(iv_volume_up_icon).setImageResource(R.drawable.icon_volume_up_select)
            }
            "06" -> if (!enabled) {
                requireView().findViewById<ImageView>(iv_volume_down).setImageResource(R.drawable.icon_select_unable)
                requireView().findViewById<ImageView>(iv_volume_down).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(iv_volume_down).setImageResource(R.drawable.icon_select)
                requireView().findViewById<TextView>(tv_volume_down).setTextColor(color)
                requireView().findViewById<ImageView>(iv_volume_down).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(iv_volume_down_icon).setImageResource(R.drawable.icon_volume_down_select)
            }
        }
    }

    /**
     * Opens the action panel for the selected slot, showing its ear letter and gesture name and
     * marking the given action. Without a double connection only a toast appears and the panel
     * stays shut.
     */
    private fun showSelectPanel(key: String) {
        if (!isDoubleConnect(getBluetoothService())) {
            ToastUtils.show(requireActivity(), R.string.connect_disable)
            return
        }
        requireView().findViewById<ScrollView>(sv_select).visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(ll_earbud).visibility = View.GONE
        requireView().findViewById<ImageView>(iv_switch).setImageResource(R.drawable.icon_turn_on)
        updateKeyIcon(key, isSelectedKeyEnabled())
        // hideIcons has already set enabled from the slot's flag. It is forced true here, and the
        // branches below call setEnabledUi(false) for a disabled gesture, so the field again
        // matches the slot. For an unknown slot it stays true.
        enabled = true
        when (selectedSlot) {
            "0101" -> {
                requireView().findViewById<TextView>(tv_ear_icon).setText(R.string.l)
                requireView().findViewById<TextView>(tv_model).setText(R.string.double_tap)
                if (!doubleLeftEnabled) {
                    setEnabledUi(false)
                }
            }
            "0102" -> {
                requireView().findViewById<TextView>(tv_ear_icon).setText(R.string.l)
                requireView().findViewById<TextView>(tv_model).setText(R.string.hold)
                if (!holdLeftEnabled) {
                    setEnabledUi(false)
                }
            }
            "0201" -> {
                requireView().findViewById<TextView>(tv_ear_icon).setText(R.string.r)
                requireView().findViewById<TextView>(tv_model).setText(R.string.double_tap)
                if (!doubleRightEnabled) {
                    setEnabledUi(false)
                }
            }
            "0202" -> {
                requireView().findViewById<TextView>(tv_ear_icon).setText(R.string.r)
                requireView().findViewById<TextView>(tv_model).setText(R.string.hold)
                if (!holdRightEnabled) {
                    setEnabledUi(false)
                }
            }
        }
    }

    /**
     * Mirrors a volume pick onto the same gesture of the other ear, with the opposite direction.
     * For example, volume up ("05") on the left double tap "0101" writes volume down ("06") to
     * "0201". That write ends in applyKeyValue for "0201", whose autoSwitchKey returns at once for
     * a volume code, so the chain stops there.
     */
    private fun toggleVolume(key: String) {
        val volumeSlot = when (selectedSlot) {
            "0101" -> "0201"
            "0102" -> "0202"
            "0201" -> "0101"
            "0202" -> "0102"
            else -> selectedSlot
        }
        if (key == "05") {
            selectKey(keyValue = "06", slot = volumeSlot)
        } else {
            selectKey(keyValue = "05", slot = volumeSlot)
        }
    }

    /**
     * Stores a written action in its slot's field and redraws that slot's label and tip. The label
     * and tip follow the slot's current flag, so a disabled slot shows the disable text with no
     * tip. An unknown slot changes nothing.
     */
    private fun applyKeyValue(
        keyValue: String,
        slot: String
    ) {
        when (slot) {
            "0101" -> {
                val name = getKeyLabel(keyValue, doubleLeftEnabled)
                val hint = getKeyLabelHint(keyValue, doubleLeftEnabled)
                // The stored value is what ends a mirror chain. The mirror write ends in
                // applyKeyValue for the other slot, whose autoSwitchKey sees a non-volume code
                // here and writes nothing back.
                doubleLeftValue = keyValue
                autoSwitchKey("0101", keyValue)
                requireView().findViewById<TextView>(tv_double_l).text = name
                if (hint.isEmpty()) {
                    requireView().findViewById<TextView>(tv_double_tip_l).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(tv_double_tip_l).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(tv_double_tip_l).text = hint
                }
            }
            "0102" -> {
                val name = getKeyLabel(keyValue, holdLeftEnabled)
                val hint = getKeyLabelHint(keyValue, holdLeftEnabled)
                holdLeftValue = keyValue
                autoSwitchKey("0102", keyValue)
                requireView().findViewById<TextView>(tv_hold_l).text = name
                if (hint.isEmpty()) {
                    requireView().findViewById<TextView>(tv_hold_tip_l).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(tv_hold_tip_l).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(tv_hold_tip_l).text = hint
                }
            }
            "0201" -> {
                val name = getKeyLabel(keyValue, doubleRightEnabled)
                val hint = getKeyLabelHint(keyValue, doubleRightEnabled)
                doubleRightValue = keyValue
                autoSwitchKey("0201", keyValue)
                requireView().findViewById<TextView>(tv_double_r).text = name
                if (hint.isEmpty()) {
                    requireView().findViewById<TextView>(tv_double_tip_r).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(tv_double_tip_r).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(tv_double_tip_r).text = hint
                }
            }
            "0202" -> {
                val name = getKeyLabel(keyValue, holdRightEnabled)
                val hint = getKeyLabelHint(keyValue, holdRightEnabled)
                holdRightValue = keyValue
                autoSwitchKey("0202", keyValue)
                requireView().findViewById<TextView>(tv_hold_r).text = name
                if (hint.isEmpty()) {
                    requireView().findViewById<TextView>(tv_hold_tip_r).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(tv_hold_tip_r).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(tv_hold_tip_r).text = hint
                }
            }
        }
    }

    /**
     * Sends one gesture setting to the device. Once the write succeeds, it redraws on the UI
     * thread and runs afterWrite. The slot defaults to selectedSlot, but mirror writes pass the
     * other ear's slot. onError does nothing, so a failed write skips afterWrite and ends any
     * chain built on it.
     */
    private fun selectKey(
        slot: String = selectedSlot,
        keyValue: String,
        afterWrite: () -> Unit = {}
    ) {
        if (isDoubleConnect(getBluetoothService())) {
            // The payload is slot + action + status byte in hex. For example, slot "0201", action
            // "01" and an enabled gesture give "02010101", which is four bytes. The status byte
            // comes from the written slot's own flag, so a mirror write keeps that gesture's state.
            setKey(
                getBluetoothService(),
                ByteUtils.hexToByteArray("$slot$keyValue${getEarEnableCode(slot)}"),
                object : BleWriteCallback2() {
                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                        // Nothing is drawn or chained once the page has left its activity or
                        // lost its view.
                        getActivity()?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            Logger.log(
                                tag,
                                "write success $keyValue name = ${getKeyLabelHint(keyValue, (enabled))}" + "操作的耳朵是 $slot"
                            )
                            // A mirror write for the other ear must not move the check marks of
                            // the panel that is showing the selected slot, though applyKeyValue
                            // still updates the written slot's label.
                            if (slot == selectedSlot) {
                                updateKeyIcon(keyValue, enabled = (isSelectedKeyEnabled()))
                            }
                            applyKeyValue(keyValue, slot)
                            afterWrite()
                        }
                    }

                    override fun onError() {
                    }
                }
            )
        } else {
            requireActivity().runOnUiThread {
                ToastUtils.show(requireActivity(), R.string.connect_disable)
            }
        }
    }

    /**
     * Draws one gesture's label and tip from the data read by loadKeys. Only voice assistant and
     * the two volume actions show a tip. An enabled gesture with a code outside "01" to "06" keeps
     * whatever label and tip it already had.
     */
    private fun updateKeyLabel(
        key: String,
        tvKey: TextView,
        tvKeyTip: TextView,
        enabled: Boolean
    ) {
        if (enabled) {
            when (key) {
                "01" -> {
                    tvKey.setText(R.string.play_pause)
                    tvKeyTip.visibility = View.GONE
                }
                "02" -> {
                    tvKey.setText(R.string.next)
                    tvKeyTip.visibility = View.GONE
                }

                "03" -> {
                    tvKey.setText(R.string.previous)
                    tvKeyTip.visibility = View.GONE
                }

                "04" -> {
                    tvKey.setText(R.string.voice_assistant)
                    tvKeyTip.visibility = View.VISIBLE
                    tvKeyTip.text = getKeyLabelHint(key, enabled)
                }

                "05" -> {
                    tvKey.setText(R.string.volume_up)
                    Logger.log(tag, "设置声音加")
                    tvKeyTip.visibility = View.VISIBLE
                    tvKeyTip.text = getKeyLabelHint(key, enabled)
                }

                "06" -> {
                    tvKey.setText(R.string.volume_down)
                    Logger.log(tag, "设置声音减")
                    tvKeyTip.visibility = View.VISIBLE
                    tvKeyTip.text = getKeyLabelHint(key, enabled)
                }
            }
        } else {
            tvKey.setText(R.string.disable)
            tvKeyTip.visibility = View.GONE
        }
    }

    /**
     * Gives an action's name for a label. A disabled gesture gets the disable text, and so does an
     * enabled gesture whose code is outside "01" to "06", since that text is the starting value.
     */
    private fun getKeyLabel(
        key: String,
        enabled: Boolean
    ): String {
        var name = getString(R.string.disable)
        if (!enabled) {
            return name
        }
        when (key) {
            "01" -> name = getString(R.string.play_pause)
            "02" -> name = getString(R.string.next)
            "03" -> name = getString(R.string.previous)
            "04" -> name = getString(R.string.voice_assistant)
            "05" -> name = getString(R.string.volume_up)
            "06" -> name = getString(R.string.volume_down)
        }
        return name
    }

    /**
     * Picking a non-volume action on one slot resets the same gesture on the other ear if that
     * gesture still holds a volume code. It uses each slot's default: "01" for the right double
     * tap, "02" for the left double tap and "04" for either hold. For example, setting the left
     * double tap to "03" while the right double tap holds "06" writes "01" to "0201". A volume
     * pick returns at once, since toggleVolume handles that case.
     */
    private fun autoSwitchKey(
        triggerSlot: String,
        selectedKey: String
    ) {
        if (isVolumeKey(selectedKey)) {
            return
        }
        when (triggerSlot) {
            "0101" -> if (isVolumeKey(doubleRightValue)) {
                selectKey(slot = "0201", keyValue = "01")
            }

            "0102" -> if (isVolumeKey(holdRightValue)) {
                selectKey(slot = "0202", keyValue = "04")
            }

            "0201" -> if (isVolumeKey(doubleLeftValue)) {
                selectKey(slot = "0101", keyValue = "02")
            }

            "0202" -> if (isVolumeKey(holdLeftValue)) {
                selectKey(slot = "0102", keyValue = "04")
            }
        }
    }

    /**
     * Gives the tip text under a label, and only voice assistant and the two volume actions have
     * one. The empty result, returned for disabled gestures and for every other code, makes
     * applyKeyValue hide the tip.
     */
    private fun getKeyLabelHint(
        key: String,
        enabled: Boolean
    ): String {
        var hint = ""
        if (!enabled) {
            return hint
        }
        when (key) {
            "04" -> hint = getString(R.string.trigger_voice)
            "05" -> hint = getString(R.string.volume_need)
            "06" -> hint = getString(R.string.volume_need)
        }
        return hint
    }

    /**
     * Codes "05" and "06" are the two volume actions, and autoSwitchKey uses this check to tell
     * them from the rest.
     */
    private fun isVolumeKey(key: String): Boolean {
        return key == "05" || key == "06"
    }

    /**
     * Factory with no arguments. All state starts from the field defaults and is refreshed by
     * loadKeys.
     */
    companion object {
        fun create(): SettingSpunkyFragment {
            return SettingSpunkyFragment()
        }
    }

    /**
     * Left empty, so nothing is drawn here; the labels change only when loadKeys or a write draws
     * them.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
    }

    /**
     * The fields outlive the view, so they keep their values if the view is recreated, and
     * keyPending stays false, so setUserVisibleHint does not reload the mapping.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
