/*
 * Reacts to a fetched VMAP while the user is at the end of the stream. It stores any status the
 * VMAP carries, refreshes the ended-stream display, then chooses the next step from the current
 * status. Streaming moves to a fresh BroadcastStreaming state. Deleted or Archived stay put with
 * nothing more requested. Any other status stays put and asks for another VMAP after a delay of
 * 10000.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.models.general.BFBroadcastEnums.Status
import com.brivaza.bfsdk.player.statemachines.StateMachine.Graph
import com.brivaza.bfsdk.player.statemachines.StateMachine.GraphBuilder

/**
 * represents an [OnTransition()] that occurs when a [LiveStateMachineEvent.FetchedResponse.VMAP]
 * is received.
 */
internal class UserAtEndOfStreamVmapTransition(
    private val machine: LivePlayerStateMachine,
    private val stateBuilder: GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<LiveStateMachineState.UserAtEndOfStream>
) : (LiveStateMachineState.UserAtEndOfStream, LiveStateMachineEvent.FetchedResponse.VMAP) -> Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(
        state: LiveStateMachineState.UserAtEndOfStream,
        event: LiveStateMachineEvent.FetchedResponse.VMAP
    ): Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        // update the current broadcast state if applicable
        event.vmap.broadcastStatus?.let(machine::setBroadcastState)

        // This runs before the status check, so it happens even when the broadcast is about to
        // resume streaming.
        machine.showStreamHasEnded(machine.currentBroadcastState)

        return with(stateBuilder) {
            // A VMAP with no status keeps the earlier value; for example, a prior Archived status
            // still ends in dontTransition().
            when (machine.currentBroadcastState) {
                Status.Streaming -> {
                    state.transitionTo(
                        LiveStateMachineState.BroadcastStreaming()
                    )
                }
                Status.Deleted,
                Status.Archived -> {
                    state.dontTransition()
                }
                else -> {
                    state.dontTransition(
                        LiveStateMachineSideEffect.Request.Delayed.Vmap(10000)
                    )
                }
            }
        }
    }
}
