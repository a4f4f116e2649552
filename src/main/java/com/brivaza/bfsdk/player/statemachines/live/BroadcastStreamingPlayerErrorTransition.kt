/*
 * Builds the transition taken when playback fails during BroadcastStreaming, moving the machine to
 * a PlayerInErrorState that carries the event's alert code.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine

internal class BroadcastStreamingPlayerErrorTransition(
    val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<LiveStateMachineState.BroadcastStreaming>
) : (LiveStateMachineState.BroadcastStreaming, LiveStateMachineEvent.Error.PlaybackError) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(
        state: LiveStateMachineState.BroadcastStreaming,
        event: LiveStateMachineEvent.Error.PlaybackError
    ): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> =
        stateBuilder.transitionTo(state, LiveStateMachineState.PlayerInErrorState(event.alertCode))
}
