// Stand-in for the GAIA Client core library's request manager: runs requests one after another on a worker
// thread, so a request that talks to the earbuds may wait for their answer.
package com.qualcomm.qti.gaiaclient.core.requests

import android.content.Context
import com.qualcomm.qti.gaiaclient.core.requests.core.Request
import java.util.concurrent.Executors

class RequestManager {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "gaia-requests").apply { isDaemon = true } }

    fun execute(context: Context, request: Request) = post { request.run(context.applicationContext) }

    internal fun post(job: () -> Unit) = worker.execute(job)
}
