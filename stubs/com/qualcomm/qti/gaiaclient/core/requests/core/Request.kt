// Stand-in for the GAIA Client core library's request base: one job the request manager runs in turn.
package com.qualcomm.qti.gaiaclient.core.requests.core

import android.content.Context

abstract class Request {
    abstract fun run(context: Context)
}
