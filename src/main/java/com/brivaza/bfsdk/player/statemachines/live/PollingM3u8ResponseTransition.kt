/*
 * Handles an M3U8 fetch result while polling for the broadcast to start. If the playlist exists,
 * it shows the broadcast-has-begun message and moves to a new BroadcastStreaming state; otherwise
 * it stays in polling and schedules another Vmap request after 10000 ms.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine

internal class PollingM3u8ResponseTransition(
    private val machine: LivePlayerStateMachine,
    private val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<LiveStateMachineState.PollingForBroadcastStart>
) : (
    LiveStateMachineState.PollingForBroadcastStart,
    LiveStateMachineEvent.FetchedResponse.M3U8
) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
    override fun invoke(
        state: LiveStateMachineState.PollingForBroadcastStart,
        event: LiveStateMachineEvent.FetchedResponse.M3U8
    ): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        return if (event.exists) {
            machine.showBroadcastHasBegunPleaseWait()
            stateBuilder.transitionTo(
                state = state,
                to = LiveStateMachineState.BroadcastStreaming()
            )
        } else {
            stateBuilder.transitionTo(
                state = state,
                to = state.copy(0L, 0L),
                sideEffect = LiveStateMachineSideEffect.Request.Delayed.Vmap(10000L)
            )
        }
    }
}
