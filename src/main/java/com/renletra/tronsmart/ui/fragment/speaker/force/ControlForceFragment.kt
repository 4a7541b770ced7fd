/*
 * Offers only power-off for a Force 2 speaker, on the speaker control layout shared with the
 * Studio page. After the confirmation, the dialog's callback calls force2POWER_OFF; nothing is
 * read back from the speaker.
 */
package com.renletra.tronsmart.ui.fragment.speaker.force

import android.os.Bundle
import android.view.View
import com.renletra.tronsmart.ui.fragment.base.BaseFragment
import com.renletra.tronsmart.view.dialog.DialogUtils
import com.renletra.tronsmart.R
import com.renletra.tronsmart.ble.force2POWER_OFF

/**
 * Force 2 controls: the button turns the speaker off (FFA6) after a confirmation. The speaker has
 * no sound switch, so that row is hidden.
 */
class ControlForceFragment : BaseFragment(R.layout.fragment_speaker_control, R.id.btn_connect) {

    companion object {
        fun newInstance() = ControlForceFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The row stays in the layout but takes no space.
        view.findViewById<View>(R.id.ll_enable).visibility = View.GONE
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.btn_connect) {
            DialogUtils.showDialog(requireActivity(), content = getString(R.string.power_off_tip), onConfirm = {
                force2POWER_OFF()
            }).show()
        }
    }
}
