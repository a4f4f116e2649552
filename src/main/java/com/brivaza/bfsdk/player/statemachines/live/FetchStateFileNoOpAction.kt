/*
 * Stateless zero-argument action whose invoke does nothing, a no-op callback for state-file
 * fetching.
 */
package com.brivaza.bfsdk.player.statemachines.live

private object FetchStateFileNoOpAction : () -> Unit {
    override fun invoke() {}
}
