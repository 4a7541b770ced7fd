// Stand-in for the GAIA Client core library's subscription basics: a subscriber, the filter naming the kind
// of publication it takes, and the thread publications run on (always the main thread here).
package com.qualcomm.qti.gaiaclient.core.publications.core

interface Subscriber {
    fun getFilter(): SubscriptionFilter
    fun getExecutionType(): ExecutionType
}

class SubscriptionFilter(val kind: Class<out Subscriber>)

enum class ExecutionType { UI_THREAD }

object PublicationDefaults {
    fun executionType(subscriber: Subscriber) = ExecutionType.UI_THREAD
}
