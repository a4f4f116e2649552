package com.elritec.jarvis.brownfield

import java.util.HashSet

/**
 * Utility class to manage multiple subscriptions in a given BrownfieldView. Anything added
 * to this class will be cleared when [clear] is called.
 */
class CompositeResolverSubscription: ResolverSubscription {
    /**
     * A set, so adding the same subscription twice keeps it once and clears it once.
     */
    private val subscriptions = HashSet<ResolverSubscription>()

    fun add(subscription: ResolverSubscription) {
        subscriptions.add(subscription)
    }

    override fun clear() {
        subscriptions.forEach { it.clear() }
        subscriptions.clear()
    }
}
