/*
 * Stateless callback that takes a broadcast status and discards it, so a state-file fetch status
 * is ignored.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.models.general.BFBroadcastEnums

private object FetchStateFileStatusIgnorer :  (BFBroadcastEnums.Status) -> Unit {
    override fun invoke(status: BFBroadcastEnums.Status) {}
}
