package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine

/**
 * From BroadcastStreaming, a playback error moves the player to PlayerInErrorState, carrying the
 * event's alert code so the error state can show it on entry.
 */
internal class BroadcastStreamingPlayerErrorTransition(
    val thisState: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<LiveStateMachineState.BroadcastStreaming>
) : (LiveStateMachineState.BroadcastStreaming, LiveStateMachineEvent.Error.PlaybackError) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(
        acc: LiveStateMachineState.BroadcastStreaming,
        eve: LiveStateMachineEvent.Error.PlaybackError
    ): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> =
        thisState.transitionTo(acc, LiveStateMachineState.PlayerInErrorState(eve.alertCode))
}
