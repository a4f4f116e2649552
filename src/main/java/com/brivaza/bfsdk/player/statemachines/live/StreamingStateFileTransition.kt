/*
 * Handles a fetched state file while streaming. The broadcast status decides between signalling
 * that the stream has ended and scheduling the next poll. In both cases the state is replaced by a
 * copy with its fetch-failure counter reset to zero, because a response did arrive.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.player.statemachines.StateMachine
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineEvent.FetchedResponse
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastStreaming

class StreamingStateFileTransition(private val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<BroadcastStreaming>) : (BroadcastStreaming, FetchedResponse.StateFile) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(state: BroadcastStreaming, event: FetchedResponse.StateFile): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        return when (event.broadcastStatus) {
            BFBroadcastEnums.Status.Deleted, BFBroadcastEnums.Status.Archiving, BFBroadcastEnums.Status.Archived, BFBroadcastEnums.Status.Stopped -> {
                // The deleted, archiving, archived and stopped statuses all count as ended. The
                // state type stays streaming and the end is reported only through the side effect,
                // so leaving the state relies on a later event.
                stateBuilder.transitionTo(state, state.copy(stateFileFetchFailureCount = 0), LiveStateMachineSideEffect.SignalStreamHasEnded)
            }
            else -> {
                // Any other status polls again after 20000L. Both branches reset the state-file
                // failure count.
                stateBuilder.transitionTo(state, state.copy(stateFileFetchFailureCount = 0), LiveStateMachineSideEffect.Request.Delayed.StateFile(20000L))
            }
        }
    }
}
