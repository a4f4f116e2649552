/*
 * Entry action for the streaming state. It switches the player UI to its live-broadcast
 * presentation, whatever event caused the entry.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastStreaming

class StreamingEnterHandler(private val player: LivePlayerStateMachine) : (BroadcastStreaming, LiveStateMachineEvent) -> Unit {

    override fun invoke(state: BroadcastStreaming, event: LiveStateMachineEvent) {
        player.setPlayerUiAsLiveBroadcast()
    }
}
