// Stand-in for the GAIA Client core library's publication manager: keeps the subscribers and hands each
// publication to those whose filter names its kind, on the app's main thread.
package com.qualcomm.qti.gaiaclient.core.publications

import android.os.Handler
import android.os.Looper
import com.qualcomm.qti.gaiaclient.core.publications.core.Subscriber
import java.util.concurrent.CopyOnWriteArrayList

class PublicationManager(looper: Looper) {
    private val subscribers = CopyOnWriteArrayList<Subscriber>()
    private val main = Handler(looper)

    fun subscribe(subscriber: Subscriber) {
        subscribers.addIfAbsent(subscriber)
    }

    fun unsubscribe(subscriber: Subscriber) {
        subscribers.remove(subscriber)
    }

    internal fun clear() = subscribers.clear()

    fun <S : Subscriber> publish(kind: Class<S>, action: (S) -> Unit) {
        for (subscriber in subscribers) {
            if (subscriber.getFilter().kind == kind) {
                main.post { action(kind.cast(subscriber)!!) }
            }
        }
    }
}
