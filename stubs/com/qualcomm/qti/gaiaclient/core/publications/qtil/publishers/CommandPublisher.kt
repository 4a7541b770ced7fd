// Stand-in for the vendor command publisher of the GAIA Client core library: takes command subscribers and
// publishes to them what the earbuds answer or notify for a vendor feature.
package com.qualcomm.qti.gaiaclient.core.publications.qtil.publishers

import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.CommandSubscriber

object CommandPublisher {
    fun getInstance() = this

    fun subscribe(subscriber: CommandSubscriber) = GaiaClientService.getPublicationManager().subscribe(subscriber)
}
