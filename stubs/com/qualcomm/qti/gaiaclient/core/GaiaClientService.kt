// Stand-in for the GAIA Client core library's service (Qualcomm GAIA Client, imported by the app also as
// com.vendor.gaia.client.core): prepared once by the app, it hands out the request and publication managers
// and closes the RFCOMM link to the earbuds when stopped.
package com.qualcomm.qti.gaiaclient.core

import android.content.Context
import com.qualcomm.qti.gaiaclient.core.publications.PublicationManager
import com.qualcomm.qti.gaiaclient.core.requests.RequestManager

object GaiaClientService {
    private lateinit var requestManager: RequestManager
    private lateinit var publicationManager: PublicationManager

    /**
     * Creates the managers; call from the Application before anything asks for them. A later start of the
     * app in the same process (as in tests) keeps the managers but begins without earlier subscribers and link.
     */
    fun prepare(context: Context) {
        if (::requestManager.isInitialized) {
            publicationManager.clear()
            stop()
            return
        }
        publicationManager = PublicationManager(context.mainLooper)
        requestManager = RequestManager()
    }

    fun getRequestManager(): RequestManager = requestManager

    fun getPublicationManager(): PublicationManager = publicationManager

    /** Closes the link after the requests already queued; a later request opens it again. */
    fun stop() {
        requestManager.post { GaiaLink.close() }
    }
}
