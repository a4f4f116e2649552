package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.models.general.BFBroadcastEnums

/**
 * callback for [BFBroadcastEnums.Status] changes that currently ignores the status it receives.
 */
internal object UpdateStateFileStatusListener : (BFBroadcastEnums.Status) -> Unit {

    /**
     * The status argument is dropped, so status changes reported here change nothing.
     */
    override fun invoke(status: BFBroadcastEnums.Status) {
        // intentionally does nothing
    }
}
