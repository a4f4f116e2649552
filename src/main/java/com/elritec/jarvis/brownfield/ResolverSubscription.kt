package com.elritec.jarvis.brownfield

/**
 * Returned by a registration; holding it keeps the registration alive until [clear] is called.
 */
interface ResolverSubscription {
    fun clear()
}
