/*
 * Decides where the live machine goes from Uninitialized once a VMAP arrives. It always runs the
 * pre-broadcast handling first, then checks whether the stream should be shown as ended, and
 * otherwise branches on the broadcast status: a missing status retries in place, non-live statuses
 * start polling, and Streaming goes straight to BroadcastStreaming.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.player.statemachines.StateMachine

internal class UninitializedVmapResponseTransition(
    private val machine: LivePlayerStateMachine,
    private val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<LiveStateMachineState.Uninitialized>
) : (LiveStateMachineState.Uninitialized, LiveStateMachineEvent.FetchedResponse.VMAP) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(
        state: LiveStateMachineState.Uninitialized,
        event: LiveStateMachineEvent.FetchedResponse.VMAP
    ): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        machine.handlePreBroadcastState()
        // This check comes before the status switch and wins over it: a status that would
        // otherwise start polling leads to UserAtEndOfStream whenever shouldShowStreamHasEnded
        // returns true for it.
        if (machine.shouldShowStreamHasEnded( event.vmap.broadcastStatus )) {
            return stateBuilder.transitionTo(state = state, to = LiveStateMachineState.UserAtEndOfStream)
        }
        return when(event.vmap.broadcastStatus) {
            // With no status the machine stays Uninitialized and retries the VMAP after 15000 ms,
            // longer than the 10000 ms used below.
            null -> stateBuilder.dontTransition(
                state = state,
                sideEffect = LiveStateMachineSideEffect.Request.Delayed.Vmap(15000L)
            )
            // These statuses start polling with a fixed 10000 ms delay before the next VMAP
            // request.
            BFBroadcastEnums.Status.Unset, BFBroadcastEnums.Status.Adhoc, BFBroadcastEnums.Status.Unknown,
            BFBroadcastEnums.Status.Stopped, BFBroadcastEnums.Status.Archiving, BFBroadcastEnums.Status.Archived,
            BFBroadcastEnums.Status.Deleted ->  stateBuilder.transitionTo(
                state = state,
                to = LiveStateMachineState.PollingForBroadcastStart(),
                sideEffect = LiveStateMachineSideEffect.Request.Delayed.Vmap(10000L)
            )
            // Upcoming and test broadcasts also start polling, but with the machine's default
            // request delay.
            BFBroadcastEnums.Status.Upcoming, BFBroadcastEnums.Status.Testing, BFBroadcastEnums.Status.Test -> stateBuilder.transitionTo(
                state = state,
                to = LiveStateMachineState.PollingForBroadcastStart(),
                sideEffect = LiveStateMachineSideEffect.Request.Delayed.Vmap(LivePlayerStateMachine.DEFAULT_REQUEST_DELAY_TIME_IN_MIL)
            )
            // Already streaming, so polling is skipped; entering BroadcastStreaming starts playback.
            BFBroadcastEnums.Status.Streaming -> {
                machine.showBroadcastHasBegunPleaseWait()
                stateBuilder.transitionTo(
                    state = state,
                    to = LiveStateMachineState.BroadcastStreaming()
                )
            }
        }
    }
}
