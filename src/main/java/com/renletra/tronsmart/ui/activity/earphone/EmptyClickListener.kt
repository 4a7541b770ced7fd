/*
 * Click listener whose onClick does nothing, for required listener parameters.
 */
package com.renletra.tronsmart.ui.activity.earphone

import android.view.View

object EmptyClickListener : View.OnClickListener {

    override fun onClick(v: View?) {

    }
}
