/*
 * Lets the user assign an action code to each of ten earbud touch gestures (single, double and
 * triple tap, the onceAnd gesture and hold, each for left and right) and keeps those choices in
 * step with the device. Each slot holds a two-character hex code. Tapping a slot row records it in
 * selectedIndex and opens the action panel. Tapping an action then writes the code into that slot
 * and sends all slots as one 24-character string through setTouchMode. Device replies arrive as
 * AirEvent posts on EventBus: a successful read is split back into the slot fields, and a
 * successful write refreshes the row labels.
 */
package com.renletra.tronsmart.ui.fragment.earphone.air

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.ToastUtils
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.AIR_GET_TOUCH_MODEL
import com.renletra.tronsmart.ble.AIR_SET_TOUCH_MODEL
import com.renletra.tronsmart.ble.commons.AirEvent
import com.renletra.tronsmart.ble.gaia.GaiaBleController
import com.renletra.tronsmart.ble.getTouchMode
import com.renletra.tronsmart.ble.setTouchMode
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The layout comes first; the ids after it are the rows and buttons that onClick switches on: each
 * slot row, each action row, the enable row, the reset button and the panel background.
 */
class SettingAirFragmentNew : BaseFragment(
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

    /**
     * Keys for the ten gesture slots, compared only in the when branches of selectedCode,
     * selectedEmpty and saveSelection; they are not offsets into the touch string. They must stay
     * distinct, because with two equal keys the first matching branch would win and the later slot
     * could never be chosen.
     */
    private val onceLeftIndex = 1
    private val onceRightIndex = 2
    private val doubleLeftIndex = 3
    private val doubleRightIndex = 4
    private val threeLeftIndex = 5
    private val threeRightIndex = 6
    private val onceAndLeftIndex = 16
    private val onceAndRightIndex = 9
    private val holdLeftIndex = 17
    private val holdRightIndex = 18

    // default handler code  ===============================================================
    private val defaultOnceLeft = "02"
    private val defaultOnceRight = "03"
    private val defaultDoubleLeft = "01"
    private val defaultDoubleRight = "01"
    private val defaultThreeLeft = "07"
    private val defaultThreeRight = "07"
    private val defaultOnceAndLeft = "06"
    private val defaultOnceAndRight = "06"
    private val defaultHoldLeft = "05"
    private val defaultHoldRight = "04"
    /**
     * The page never changes these two; buildTouchCode always writes them at characters 12 to 15
     * of the touch string.
     */
    private val defaultSecondaryLeft = "08"
    private val defaultSecondaryRight = "08"

    //handler code
    companion object {
        /**
         * Action codes as two-character strings, matched by plain string equality against the hex
         * pairs read from the device; CODE_NONE marks a slot as switched off.
         */
        private const val CODE_NONE = "00"
        private const val CODE_PLAY = "01"                    // play or pause
        private const val CODE_VOLUME_DOWN = "02"         // volume down
        private const val CODE_VOLUME_UP = "03"               // volume up
        private const val CODE_NEXT = "04"                    // next
        private const val CODE_PREVIOUS = "05"              // previous
        private const val CODE_VOICE = "06"                 // trigger voice
        private const val CODE_CALL = "08"                  // call
        private const val CODE_TRIGGER = "07"
        /**
         * Builds a fresh instance with no arguments; all slot state starts from the field
         * initialisers.
         */
        fun create(): SettingAirFragmentNew {
            return SettingAirFragmentNew()
        }
    }

    /**
     * Default code of the slot in selectedIndex, used by the enable row to switch an empty slot
     * back on; for example, with selectedIndex at doubleLeftIndex it yields "01", the same string
     * as CODE_PLAY. Any key not listed gives CODE_NONE.
     */
    private val selectedCode: String
        get() = when (selectedIndex) {
            onceLeftIndex -> defaultOnceLeft
            onceRightIndex -> defaultOnceRight
            doubleLeftIndex -> defaultDoubleLeft
            doubleRightIndex -> defaultDoubleRight
            threeLeftIndex -> defaultThreeLeft
            threeRightIndex -> defaultThreeRight
            onceAndLeftIndex -> defaultOnceAndLeft
            onceAndRightIndex -> defaultOnceAndRight
            holdLeftIndex -> defaultHoldLeft
            holdRightIndex -> defaultHoldRight
            else -> CODE_NONE
        }

    /**
     * True when the selected slot currently holds CODE_NONE; an unknown key counts as not empty,
     * so the enable row would then store CODE_NONE.
     */
    private val selectedEmpty: Boolean
        get() = when (selectedIndex) {
            onceLeftIndex -> onceLeftCode == CODE_NONE
            onceRightIndex -> onceRightCode == CODE_NONE
            doubleLeftIndex -> doubleLeftCode == CODE_NONE
            doubleRightIndex -> doubleRightCode == CODE_NONE
            threeLeftIndex -> threeLeftCode == CODE_NONE
            threeRightIndex -> threeRightCode == CODE_NONE
            onceAndLeftIndex -> onceAndLeftCode == CODE_NONE
            onceAndRightIndex -> onceAndRightCode == CODE_NONE
            holdLeftIndex -> holdLeftCode == CODE_NONE
            holdRightIndex -> holdRightCode == CODE_NONE
            else -> false
        }

    /**
     * Slot that the next saveSelection writes to; it starts at onceLeftIndex, so a save before any
     * slot row is tapped goes to the single-tap left slot.
     */
    private var selectedIndex = onceLeftIndex

    /**
     * Current code of each slot. They start as CODE_NONE and are filled from the device only when
     * a successful AIR_GET_TOUCH_MODEL reply arrives, so a save before that sends "00" for every
     * slot not set in the meantime.
     */
    private var onceLeftCode = CODE_NONE
    private var onceRightCode = CODE_NONE
    private var doubleLeftCode = CODE_NONE
    private var doubleRightCode = CODE_NONE
    private var threeLeftCode = CODE_NONE
    private var threeRightCode = CODE_NONE
    private var onceAndLeftCode = CODE_NONE
    private var onceAndRightCode = CODE_NONE
    private var holdLeftCode = CODE_NONE
    private var holdRightCode = CODE_NONE


    /**
     * This registration pairs with the unregister in onDestroyView; AirEvent updates arrive only
     * between the two, while the page has its view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The reset button asks for confirmation first; only the dialog's confirm action
            // replaces the slots with their defaults. With no attached activity the tap does
            // nothing.
            R.id.btn_connect -> activity?.let { fragmentActivity ->
                DialogUtils.create(
                    fragmentActivity,
                    content = getString(R.string.reset_key),
                    onConfirm = {
                        resetToDefaults()
                    },
                    showCancel = true,
                    confirmText = getString(R.string.ok)
                ).show()
            }

            R.id.ll_play -> saveSelection(CODE_PLAY)
            // The enable row toggles the selected slot: a slot holding a code is set to CODE_NONE,
            // and an empty one gets its default back. For example, with the single-tap right slot
            // at "00", this stores defaultOnceRight, "03".
            R.id.ll_enable -> if (!selectedEmpty) {
                saveSelection(CODE_NONE)
            } else {
                saveSelection(selectedCode)
            }
            // Each slot row follows the same steps: record the slot key, set the ear label and
            // gesture name at the top of the panel, then open the panel showing that slot's
            // current code. The key must be set here because the following action tap relies on it
            // to choose the slot it saves into.
            R.id.ll_once_l -> {
                selectedIndex = onceLeftIndex
                val tvEarIcon =
                    requireView().findViewById<TextView>(R.id.tv_ear_icon)
                tvEarIcon.setText(R.string.l)
                val tvModel = requireView().findViewById<TextView>(R.id.tv_model)
                tvModel.setText(R.string.tap_once)
                showSelector(onceLeftCode)
            }
            R.id.ll_once_r -> {
                selectedIndex = onceRightIndex
                val tvEarIcon =
                    requireView().findViewById<TextView>(R.id.tv_ear_icon)
                tvEarIcon.setText(R.string.r)
                val tvModel = requireView().findViewById<TextView>(R.id.tv_model)
                tvModel.setText(R.string.tap_once)
                showSelector(onceRightCode)
            }
            R.id.ll_double_l -> {
                selectedIndex = doubleLeftIndex
                val tvEarIcon =
                    requireView().findViewById<TextView>(R.id.tv_ear_icon)
                tvEarIcon.setText(R.string.l)
                val tvModel = requireView().findViewById<TextView>(R.id.tv_model)
                tvModel.setText(R.string.double_tap)
                showSelector(doubleLeftCode)
            }
            R.id.ll_double_r -> {
                selectedIndex = doubleRightIndex
                val tvEarIcon =
                    requireView().findViewById<TextView>(R.id.tv_ear_icon)
                tvEarIcon.setText(R.string.r)
                val tvModel = requireView().findViewById<TextView>(R.id.tv_model)
                tvModel.setText(R.string.double_tap)
                showSelector(doubleRightCode)
            }
            R.id.ll_three_l -> {
                selectedIndex = threeLeftIndex
                val tvEarIcon =
                    requireView().findViewById<TextView>(R.id.tv_ear_icon)
                tvEarIcon.setText(R.string.l)
                val tvModel = requireView().findViewById<TextView>(R.id.tv_model)
                tvModel.setText(R.string.three_tap)
                showSelector(threeLeftCode)
            }
            R.id.ll_three_r -> {
                selectedIndex = threeRightIndex
                val tvEarIcon =
                    requireView().findViewById<TextView>(R.id.tv_ear_icon)
                tvEarIcon.setText(R.string.r)
                val tvModel = requireView().findViewById<TextView>(R.id.tv_model)
                tvModel.setText(R.string.three_tap)
                showSelector(threeRightCode)
            }
            R.id.ll_once_and_l -> {
                selectedIndex = onceAndLeftIndex
                val tvEarIcon =
                    requireView().findViewById<TextView>(R.id.tv_ear_icon)
                tvEarIcon.setText(R.string.l)
                val tvModel = requireView().findViewById<TextView>(R.id.tv_model)
                tvModel.setText(R.string.tap_once_and)
                showSelector(onceAndLeftCode)
            }
            R.id.ll_once_and_r -> {
                selectedIndex = onceAndRightIndex
                val tvEarIcon =
                    requireView().findViewById<TextView>(R.id.tv_ear_icon)
                tvEarIcon.setText(R.string.r)
                val tvModel = requireView().findViewById<TextView>(R.id.tv_model)
                tvModel.setText(R.string.tap_once_and)
                showSelector(onceAndRightCode)
            }
            R.id.ll_hold_l -> {
                selectedIndex = holdLeftIndex
                val tvEarIcon =
                    requireView().findViewById<TextView>(R.id.tv_ear_icon)
                tvEarIcon.setText(R.string.l)
                val tvModel = requireView().findViewById<TextView>(R.id.tv_model)
                tvModel.setText(R.string.hold)
                showSelector(holdLeftCode)
            }
            R.id.ll_hold_r -> {
                selectedIndex = holdRightIndex
                val tvEarIcon =
                    requireView().findViewById<TextView>(R.id.tv_ear_icon)
                tvEarIcon.setText(R.string.r)
                val tvModel = requireView().findViewById<TextView>(R.id.tv_model)
                tvModel.setText(R.string.hold)
                showSelector(holdRightCode)
            }
            R.id.ll_next -> saveSelection(CODE_NEXT)
            R.id.ll_previous -> saveSelection(CODE_PREVIOUS)
            R.id.ll_voice -> saveSelection(CODE_VOICE)
            R.id.ll_volume_up -> saveSelection(CODE_VOLUME_UP)
            R.id.ll_volume_down -> saveSelection(CODE_VOLUME_DOWN)
            R.id.ll_trigger -> saveSelection(CODE_TRIGGER)
            R.id.ll_call -> saveSelection(CODE_CALL)
            // Tapping the background only closes the panel; no slot is changed and nothing is
            // sent.
            R.id.ll_bg -> collapseSelectPanel()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Calls getTouchMode each time the pager shows or hides the page while attached. Any exception it throws is
        // caught and dropped here.
        try {
            if (isAdded) {
                getTouchMode()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Swaps back from the action panel to the slot list, returning true only when the panel was
     * visible; when it is already hidden nothing changes and the result is false.
     */
    private fun collapseSelectPanel(): Boolean {
        val svSelect = requireView().findViewById<ScrollView>(R.id.sv_select)
        if (svSelect.visibility == View.VISIBLE) {
            val svSelectHide = requireView().findViewById<ScrollView>(R.id.sv_select)
            svSelectHide.visibility = View.GONE
            val svOldApollo = requireView().findViewById<ScrollView>(R.id.sv_old_apollo)
            svOldApollo.visibility = View.VISIBLE
            return true
        }
        return false
    }

    /**
     * Lets a host ask the page to close its panel on back; the result is true only when an open
     * panel was closed.
     */
    fun handleBackPressed(): Boolean = collapseSelectPanel()

    /**
     * Puts each editable slot back to its default and sends the full set at once. The labels
     * change only later, when the device confirms the write with a successful AIR_SET_TOUCH_MODEL
     * event.
     */
    private fun resetToDefaults() {
        onceLeftCode = defaultOnceLeft
        onceRightCode = defaultOnceRight
        doubleLeftCode = defaultDoubleLeft
        doubleRightCode = defaultDoubleRight
        threeLeftCode = defaultThreeLeft
        threeRightCode = defaultThreeRight
        onceAndLeftCode = defaultOnceAndLeft
        onceAndRightCode = defaultOnceAndRight
        holdLeftCode = defaultHoldLeft
        holdRightCode = defaultHoldRight
        applyTouchMode()
    }

    /**
     * Sends the current slots only when GaiaBleController.instance.isDouble is true; otherwise it
     * shows the connect_disable toast and nothing is sent. The slot fields keep the values the
     * caller already wrote, so page and device can differ until the next read.
     */
    private fun applyTouchMode() {
        if (GaiaBleController.instance.isDouble) {
            setTouchMode(buildTouchCode())
        } else {
            ToastUtils.show(requireContext(), R.string.connect_disable)
        }
    }

    /**
     * Joins twelve two-character codes into one 24-character string, in the order parseTouchData
     * reads back. With all defaults it gives "020301010707080806060504": single tap 02/03, double
     * tap 01/01, triple tap 07/07, the fixed 08/08 pair, onceAnd 06/06 and hold 05/04.
     */
    private fun buildTouchCode(): String = buildString {
            append(onceLeftCode)
            append(onceRightCode)
            append(doubleLeftCode)
            append(doubleRightCode)
            append(threeLeftCode)
            append(threeRightCode)
            append(defaultSecondaryLeft)
            append(defaultSecondaryRight)
            append(onceAndLeftCode)
            append(onceAndRightCode)
            append(holdLeftCode)
            append(holdRightCode)
        }

    /**
     * Without this unregister, the next onViewCreated would register the same object again, which
     * EventBus rejects with an exception. Events could also reach the fragment while it has no
     * view, where requireView throws.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so views can be changed directly. Only TOUCH feature events
     * with state true are acted on; failed replies and other commands leave slots and labels
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun apolloData(event: AirEvent) {
        if (QTILFeature.TOUCH == event.feature) {
            // 3 refreshes the labels, 4 carries the touch codes as hex
            when (event.commands) {
                AIR_SET_TOUCH_MODEL -> if (event.state) {
                    refreshItemViews()
                }
                AIR_GET_TOUCH_MODEL -> if (event.state) {
                    parseTouchData(ByteUtils.bytesToHex(event.data))
                }
                else -> {
                }
            }
        }
    }

    /**
     * Rewrites the title and tip of all ten slot rows from the slot fields. It runs after a parsed
     * read and after a confirmed write, and it is the only place these row labels are set.
     */
    private fun refreshItemViews() {
        var tvTitle = requireView().findViewById<TextView>(R.id.tv_once_l)
        var tvTip = requireView().findViewById<TextView>(R.id.tv_once_tip_l)
        bindItem(tvTitle, tvTip, onceLeftCode)
        tvTitle = requireView().findViewById<TextView>(R.id.tv_once_r)
        tvTip = requireView().findViewById<TextView>(R.id.tv_once_tip_r)
        bindItem(tvTitle, tvTip, onceRightCode)
        tvTitle = requireView().findViewById<TextView>(R.id.tv_double_l)
        tvTip = requireView().findViewById<TextView>(R.id.tv_double_tip_l)
        bindItem(tvTitle, tvTip, doubleLeftCode)
        tvTitle = requireView().findViewById<TextView>(R.id.tv_double_r)
        tvTip = requireView().findViewById<TextView>(R.id.tv_double_tip_r)
        bindItem(tvTitle, tvTip, doubleRightCode)
        tvTitle = requireView().findViewById<TextView>(R.id.tv_three_l)
        tvTip = requireView().findViewById<TextView>(R.id.tv_three_tip_l)
        bindItem(tvTitle, tvTip, threeLeftCode)
        tvTitle = requireView().findViewById<TextView>(R.id.tv_three_r)
        tvTip = requireView().findViewById<TextView>(R.id.tv_three_tip_r)
        bindItem(tvTitle, tvTip, threeRightCode)
        tvTitle = requireView().findViewById<TextView>(R.id.tv_once_and_l)
        tvTip = requireView().findViewById<TextView>(R.id.tv_once_and_tip_l)
        bindItem(tvTitle, tvTip, onceAndLeftCode)
        tvTitle = requireView().findViewById<TextView>(R.id.tv_once_and_r)
        tvTip = requireView().findViewById<TextView>(R.id.tv_once_and_tip_r)
        bindItem(tvTitle, tvTip, onceAndRightCode)
        tvTitle = requireView().findViewById<TextView>(R.id.tv_hold_l)
        tvTip = requireView().findViewById<TextView>(R.id.tv_hold_tip_l)
        bindItem(tvTitle, tvTip, holdLeftCode)
        tvTitle = requireView().findViewById<TextView>(R.id.tv_hold_r)
        tvTip = requireView().findViewById<TextView>(R.id.tv_hold_tip_r)
        bindItem(tvTitle, tvTip, holdRightCode)
    }

    /**
     * Sets one row's tip and name from its code. For example, "05" shows previous with the
     * playing_previous tip, while "07", "08", "00" or an unknown code give an empty tip, so the
     * tip view is hidden.
     */
    private fun bindItem(tvName: TextView, tvTip: TextView, code: String) {
        setTextOrHide(tvTip, getTipText(code))
        setTextView(tvName, getOptionName(code))
    }

    /**
     * Any code not listed, CODE_NONE included, is named with the disable string, so an
     * unrecognised code from the device reads as disabled.
     */
    private fun getOptionName(code: String): String = when (code) {
        CODE_PLAY -> getString(R.string.play_pause)
        CODE_NEXT -> getString(R.string.next)
        CODE_PREVIOUS -> getString(R.string.previous)
        CODE_VOICE -> getString(R.string.voice_assistant)
        CODE_VOLUME_UP -> getString(R.string.volume_up)
        CODE_VOLUME_DOWN -> getString(R.string.volume_down)
        CODE_TRIGGER -> getString(R.string.trigger_anc)
        CODE_CALL -> getString(R.string.reject_call)
        else -> getString(R.string.disable)
    }

    /**
     * The empty string tells setTextOrHide to hide the tip; both volume codes share one tip text.
     */
    private fun getTipText(code: String): String = when (code) {
        CODE_PLAY -> getString(R.string.tip_pay)
        CODE_NEXT -> getString(R.string.playing_next)
        CODE_PREVIOUS -> getString(R.string.playing_previous)
        CODE_VOICE -> getString(R.string.trigger_voice)
        CODE_VOLUME_UP, CODE_VOLUME_DOWN -> getString(R.string.volume_need)
        else -> ""
    }

    /**
     * Opens the action panel for one slot. updateSwitchState runs before highlightOption because
     * it resets every action label to the normal or disabled color, and highlightOption then
     * recolors only the chosen one; in the other order the highlight would be overwritten. With
     * CODE_NONE the switch shows off, all rows grey out and no check mark appears.
     */
    private fun showSelector(code: String) {
        var svSelect = requireView().findViewById<ScrollView>(R.id.sv_select)
        svSelect.visibility = View.VISIBLE
        svSelect = requireView().findViewById<ScrollView>(R.id.sv_old_apollo)
        svSelect.visibility = View.GONE
        val ivSwitch = requireView().findViewById<ImageView>(R.id.iv_switch)
        ivSwitch.setImageResource(R.drawable.icon_turn_on)
        updateSwitchState(code != CODE_NONE)
        highlightOption(code)
    }

    /**
     * Hides every check mark first, then for a matching code shows that row's mark, colors its
     * label text_account and swaps in its selected icon. Label colors are not reset here; this
     * relies on updateSwitchState running just before. A code matching none of the eight actions
     * leaves no row marked.
     */
    private fun highlightOption(code: String) {
        val ivPlay = requireView().findViewById<ImageView>(R.id.iv_play)
        ivPlay.visibility = View.INVISIBLE
        var ivNext = requireView().findViewById<ImageView>(R.id.iv_next)
        ivNext.visibility = View.INVISIBLE
        var ivPrevious = requireView().findViewById<ImageView>(R.id.iv_previous)
        ivPrevious.visibility = View.INVISIBLE
        var ivVoice = requireView().findViewById<ImageView>(R.id.iv_voice)
        ivVoice.visibility = View.INVISIBLE
        var ivVolumeUp =
            requireView().findViewById<ImageView>(R.id.iv_volume_up)
        ivVolumeUp.visibility = View.INVISIBLE
        var ivVolumeDown =
            requireView().findViewById<ImageView>(R.id.iv_volume_down)
        ivVolumeDown.visibility = View.INVISIBLE
        var ivCall = requireView().findViewById<ImageView>(R.id.iv_call)
        ivCall.visibility = View.INVISIBLE
        var ivTrigger = requireView().findViewById<ImageView>(R.id.iv_trigger)
        ivTrigger.visibility = View.INVISIBLE

        val color = resources.getColor(R.color.text_account)
        if (code == CODE_PLAY) {
            val tvPlay = requireView().findViewById<TextView>(R.id.tv_play)
            tvPlay.setTextColor(color)
            val ivPlayImage = requireView().findViewById<ImageView>(R.id.iv_play)
            ivPlayImage.visibility = View.VISIBLE
            ivPlayImage.setImageResource(R.drawable.icon_select)
            val ivPlayIcon = requireView().findViewById<ImageView>(R.id.iv_play_icon)
            ivPlayIcon.setImageResource(R.drawable.icon_play_select)
        } else if (code == CODE_NEXT) {
            ivNext = requireView().findViewById(R.id.iv_next)
            ivNext.setImageResource(R.drawable.icon_select)
            val tvNext = requireView().findViewById<TextView>(R.id.tv_next)
            tvNext.setTextColor(color)
            val ivNextImage = requireView().findViewById<ImageView>(R.id.iv_next)
            ivNextImage.visibility = View.VISIBLE
            ivNext = requireView().findViewById(R.id.iv_next_icon)
            ivNext.setImageResource(R.drawable.icon_next_select)
        } else if (code == CODE_PREVIOUS) {
            ivPrevious = requireView().findViewById(R.id.iv_previous)
            ivPrevious.setImageResource(R.drawable.icon_select)
            val tvPrevious = requireView().findViewById<TextView>(R.id.tv_previous)
            tvPrevious.setTextColor(color)
            val ivPreviousImage =
                requireView().findViewById<ImageView>(R.id.iv_previous)
            ivPreviousImage.visibility = View.VISIBLE
            ivPrevious = requireView().findViewById(R.id.iv_previous_icon)
            ivPrevious.setImageResource(R.drawable.icon_previous_select)
        } else if (code == CODE_VOICE) {
            ivVoice = requireView().findViewById(R.id.iv_voice)
            ivVoice.setImageResource(R.drawable.icon_select)
            val tvVoice = requireView().findViewById<TextView>(R.id.tv_voice)
            tvVoice.setTextColor(color)
            val ivVoiceImage = requireView().findViewById<ImageView>(R.id.iv_voice)
            ivVoiceImage.visibility = View.VISIBLE
            ivVoice = requireView().findViewById(R.id.iv_voice_icon)
            ivVoice.setImageResource(R.drawable.icon_voice_select)
        } else if (code == CODE_VOLUME_UP) {
            ivVolumeUp = requireView().findViewById(R.id.iv_volume_up)
            ivVolumeUp.setImageResource(R.drawable.icon_select)
            val tvVolumeUp = requireView().findViewById<TextView>(R.id.tv_volume_up)
            tvVolumeUp.setTextColor(color)
            val ivVolumeUpImage =
                requireView().findViewById<ImageView>(R.id.iv_volume_up)
            ivVolumeUpImage.visibility = View.VISIBLE
            ivVolumeUp = requireView().findViewById(R.id.iv_volume_up_icon)
            ivVolumeUp.setImageResource(R.drawable.icon_volume_up_select)
        } else if (code == CODE_VOLUME_DOWN) {
            ivVolumeDown = requireView().findViewById(R.id.iv_volume_down)
            ivVolumeDown.setImageResource(R.drawable.icon_select)
            val tvVolumeDown =
                requireView().findViewById<TextView>(R.id.tv_volume_down)
            tvVolumeDown.setTextColor(color)
            val ivVolumeDownImage =
                requireView().findViewById<ImageView>(R.id.iv_volume_down)
            ivVolumeDownImage.visibility = View.VISIBLE
            ivVolumeDown =
                requireView().findViewById(R.id.iv_volume_down_icon)
            ivVolumeDown.setImageResource(R.drawable.icon_volume_down_select)
        } else if (code == CODE_CALL) {
            ivCall = requireView().findViewById(R.id.iv_call)
            ivCall.setImageResource(R.drawable.icon_select)
            val tvCall = requireView().findViewById<TextView>(R.id.tv_call)
            tvCall.setTextColor(color)
            val ivCallImage = requireView().findViewById<ImageView>(R.id.iv_call)
            ivCallImage.visibility = View.VISIBLE
            ivCall = requireView().findViewById(R.id.iv_call_icon)
            ivCall.setImageResource(R.drawable.ic_call_select)
        } else if (code == CODE_TRIGGER) {
            ivTrigger = requireView().findViewById(R.id.iv_trigger)
            ivTrigger.setImageResource(R.drawable.icon_select)
            val tvTrigger = requireView().findViewById<TextView>(R.id.tv_trigger)
            tvTrigger.setTextColor(color)
            val ivTriggerImage =
                requireView().findViewById<ImageView>(R.id.iv_trigger)
            ivTriggerImage.visibility = View.VISIBLE
            ivTrigger = requireView().findViewById(R.id.iv_trigger_icon)
            ivTrigger.setImageResource(R.drawable.ic_anc_select)
        }
    }

    /**
     * Splits the hex reply into slots two characters at a time, in the layout buildTouchCode
     * writes, then redraws the row labels. The reply needs at least 24 characters, or substring
     * throws before any label is refreshed.
     */
    private fun parseTouchData(code: String) {
        onceLeftCode = code.substring(0, 2)
        onceRightCode = code.substring(2, 4)
        doubleLeftCode = code.substring(4, 6)
        doubleRightCode = code.substring(6, 8)
        threeLeftCode = code.substring(8, 10)
        threeRightCode = code.substring(10, 12)
        // Characters 12 to 15 are not read back; buildTouchCode always fills them with
        // defaultSecondaryLeft and defaultSecondaryRight.
        onceAndLeftCode = code.substring(16, 18)
        onceAndRightCode = code.substring(18, 20)
        holdLeftCode = code.substring(20, 22)
        holdRightCode = code.substring(22, 24)
        refreshItemViews()
    }

    /**
     * Stores an action code in the selected slot, closes the panel and sends the whole set. An
     * unknown selectedIndex changes no slot, but the set is still sent. Row labels are not updated
     * here; they change when the device confirms with a successful AIR_SET_TOUCH_MODEL event.
     */
    private fun saveSelection(code: String) {
        when (selectedIndex) {
            onceLeftIndex -> onceLeftCode = code
            onceRightIndex -> onceRightCode = code
            doubleLeftIndex -> doubleLeftCode = code
            doubleRightIndex -> doubleRightCode = code
            threeLeftIndex -> threeLeftCode = code
            threeRightIndex -> threeRightCode = code
            onceAndLeftIndex -> onceAndLeftCode = code
            onceAndRightIndex -> onceAndRightCode = code
            holdLeftIndex -> holdLeftCode = code
            holdRightIndex -> holdRightCode = code
            else -> {
            }
        }
        var panel = requireView().findViewById<ScrollView>(R.id.sv_old_apollo)
        panel.visibility = View.VISIBLE
        panel = requireView().findViewById(R.id.sv_select)
        panel.visibility = View.GONE
        applyTouchMode()
    }

    /**
     * Shows whether the open slot is on. When enabled, the switch shows on and all eight action
     * icons use their normal images. Otherwise the switch shows off and each icon uses its disable
     * image. One color, text_content_color or text_disable_color, then goes to all eight action
     * labels, which also clears a highlight left from a previously opened slot.
     */
    private fun updateSwitchState(enabled: Boolean) {
        val ivSwitch = requireView().findViewById<ImageView>(R.id.iv_switch)
        val color: Int
        if (enabled) {
            ivSwitch.setImageResource(R.drawable.icon_turn_on)
            color = resources.getColor(R.color.text_content_color)
            val ivPlayIcon = requireView().findViewById<ImageView>(R.id.iv_play_icon)
            ivPlayIcon.setImageResource(R.drawable.icon_play)
            val ivNextIcon = requireView().findViewById<ImageView>(R.id.iv_next_icon)
            ivNextIcon.setImageResource(R.drawable.icon_next)
            val ivPreviousIcon =
                requireView().findViewById<ImageView>(R.id.iv_previous_icon)
            ivPreviousIcon.setImageResource(R.drawable.icon_previous)
            val ivVoiceIcon = requireView().findViewById<ImageView>(R.id.iv_voice_icon)
            ivVoiceIcon.setImageResource(R.drawable.icon_voice)
            val ivVolumeUpIcon =
                requireView().findViewById<ImageView>(R.id.iv_volume_up_icon)
            ivVolumeUpIcon.setImageResource(R.drawable.icon_volume_up)
            val ivVolumeDownIcon =
                requireView().findViewById<ImageView>(R.id.iv_volume_down_icon)
            ivVolumeDownIcon.setImageResource(R.drawable.icon_volume_down)
            val ivCallIcon =
                requireView().findViewById<ImageView>(R.id.iv_call_icon)
            ivCallIcon.setImageResource(R.drawable.ic_call)
            val ivTriggerIcon =
                requireView().findViewById<ImageView>(R.id.iv_trigger_icon)
            ivTriggerIcon.setImageResource(R.drawable.ic_anc)
        } else {
            color = resources.getColor(R.color.text_disable_color)
            ivSwitch.setImageResource(R.drawable.icon_turn_off)
            var icon =
                requireView().findViewById<ImageView>(R.id.iv_play_icon)
            icon.setImageResource(R.drawable.icon_play_disable)
            icon = requireView().findViewById(R.id.iv_next_icon)
            icon.setImageResource(R.drawable.icon_next_disable)
            icon = requireView().findViewById(R.id.iv_previous_icon)
            icon.setImageResource(R.drawable.icon_previous_disable)
            icon = requireView().findViewById(R.id.iv_voice_icon)
            icon.setImageResource(R.drawable.icon_voice_disable)
            icon = requireView().findViewById(R.id.iv_volume_up_icon)
            icon.setImageResource(R.drawable.icon_volume_up_disable)
            icon = requireView().findViewById(R.id.iv_volume_down_icon)
            icon.setImageResource(R.drawable.icon_volume_down_disable)
            icon = requireView().findViewById(R.id.iv_call_icon)
            icon.setImageResource(R.drawable.ic_call_disable)
            icon = requireView().findViewById(R.id.iv_trigger_icon)
            icon.setImageResource(R.drawable.ic_anc_disable)
        }
        val tvPlay = requireView().findViewById<TextView>(R.id.tv_play)
        tvPlay.setTextColor(color)
        val tvNext = requireView().findViewById<TextView>(R.id.tv_next)
        tvNext.setTextColor(color)
        val tvPrevious = requireView().findViewById<TextView>(R.id.tv_previous)
        tvPrevious.setTextColor(color)
        val tvVoice = requireView().findViewById<TextView>(R.id.tv_voice)
        tvVoice.setTextColor(color)
        val tvVolumeUp =
            requireView().findViewById<TextView>(R.id.tv_volume_up)
        tvVolumeUp.setTextColor(color)
        val tvVolumeDown =
            requireView().findViewById<TextView>(R.id.tv_volume_down)
        tvVolumeDown.setTextColor(color)
        val tvCall = requireView().findViewById<TextView>(R.id.tv_call)
        tvCall.setTextColor(color)
        val tvTrigger = requireView().findViewById<TextView>(R.id.tv_trigger)
        tvTrigger.setTextColor(color)
    }

    /**
     * An empty text hides the tip with GONE so it takes no space; otherwise the text is set and
     * the view is shown.
     */
    private fun setTextOrHide(tvTip: TextView, text: String) {
        if (TextUtils.isEmpty(text)) {
            tvTip.visibility = View.GONE
        } else {
            tvTip.text = text
            tvTip.visibility = View.VISIBLE
        }
    }

    private fun setTextView(tvName: TextView, text: String) {
        tvName.text = text
    }
}
