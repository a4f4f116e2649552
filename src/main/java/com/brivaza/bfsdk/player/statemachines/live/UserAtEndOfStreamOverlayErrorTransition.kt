/*
 * Handles a failed VMAP fetch while the user is at the end of the stream. It puts a fixed notice
 * on the player overlay and keeps the current state.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine.Graph
import com.brivaza.bfsdk.player.statemachines.StateMachine.GraphBuilder

/**
 * represents an [OnTransition()] that occurs when [LiveStateMachineEvent.Error.VMAPFetchError]
 * is emitted.
 */
internal class UserAtEndOfStreamOverlayErrorTransition(
    private val machine: LivePlayerStateMachine,
    private val stateBuilder: GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<LiveStateMachineState.UserAtEndOfStream>
) : (LiveStateMachineState.UserAtEndOfStream, LiveStateMachineEvent.Error.VMAPFetchError) -> Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(
        state: LiveStateMachineState.UserAtEndOfStream,
        event: LiveStateMachineEvent.Error.VMAPFetchError
    ): Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        // display a message to user
        machine.setPlayerUiOverlayMessage("Broadcast has been made unavailable.\nPlease contact the broadcaster for more information.", false)
        // No side effect is attached, so this path asks for no further VMAP, unlike the
        // first-enter and VMAP handlers. The state then holds until another event arrives.
        return with(stateBuilder) { state.dontTransition() }
    }
}
