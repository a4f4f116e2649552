/*
 * Ignores the status it receives and posts failedToLoadStateFile through the machine's optional
 * alert callback; nothing happens when that callback is null.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.models.general.BFBroadcastEnums

private class OnStateFileFailedAlertHandler(
    val machine: LivePlayerStateMachine
) : (BFBroadcastEnums.Status) -> Unit {

    override fun invoke(status: BFBroadcastEnums.Status) {
        machine.onPostAlert?.invoke(BFAlertCode.failedToLoadStateFile)
    }
}
