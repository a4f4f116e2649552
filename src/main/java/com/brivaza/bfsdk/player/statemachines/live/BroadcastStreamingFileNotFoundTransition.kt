/*
 * Turns a StateFileNotFoundOrForbidden error received during BroadcastStreaming into a transition
 * to BroadcastNoLongerStreaming, built through the state definition builder passed in at
 * construction.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine

internal class BroadcastStreamingFileNotFoundTransition(
    val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<LiveStateMachineState.BroadcastStreaming>
) : (LiveStateMachineState.BroadcastStreaming, LiveStateMachineEvent.Error.StateFileNotFoundOrForbidden) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(
        state: LiveStateMachineState.BroadcastStreaming,
        event: LiveStateMachineEvent.Error.StateFileNotFoundOrForbidden
    ): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> =
        stateBuilder.transitionTo(
            state = state,
            to = LiveStateMachineState.BroadcastNoLongerStreaming,
            sideEffect = LiveStateMachineSideEffect.Request.Vmap
        )
}
