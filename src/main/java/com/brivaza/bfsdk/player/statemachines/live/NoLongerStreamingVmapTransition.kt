/*
 * Handles a fetched VMAP while the broadcast is no longer streaming. Any broadcast status the VMAP
 * carries is pushed to the player. A streaming status sends the machine back to a fresh streaming
 * state, while any other status stays here and schedules another delayed VMAP request, which forms
 * a polling loop.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.player.statemachines.StateMachine
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineEvent.FetchedResponse
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastNoLongerStreaming
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastStreaming

class NoLongerStreamingVmapTransition(private val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<BroadcastNoLongerStreaming>, private val player: LivePlayerStateMachine) : (BroadcastNoLongerStreaming, FetchedResponse.VMAP) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(state: BroadcastNoLongerStreaming, event: FetchedResponse.VMAP): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        // always take the broadcast state from the vmap
        event.vmap.broadcastStatus?.let { player.setBroadcastState(it) }

        // A null status also falls through to the else branch, so a missing status keeps polling
        // without updating the player's broadcast state.
        return when (event.vmap.broadcastStatus) {
            BFBroadcastEnums.Status.Streaming -> {
                stateBuilder.transitionTo(state, BroadcastStreaming())
            }
            // otherwise re-check the vmap after the default delay
            else -> {
                stateBuilder.dontTransition(state, LiveStateMachineSideEffect.Request.Delayed.Vmap())
            }
        }
    }
}
