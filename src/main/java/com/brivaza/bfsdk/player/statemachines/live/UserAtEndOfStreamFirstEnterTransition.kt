package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine.Graph
import com.brivaza.bfsdk.player.statemachines.StateMachine.GraphBuilder

/**
 * represents an [OnFirstEnterTransition()]. When the user reaches the end of the broadcast,
 * the state machine plays the next assets and stays in the current state while requesting
 * another VMAP from the api.
 */
internal class UserAtEndOfStreamFirstEnterTransition(
    private val machine: LivePlayerStateMachine,
    private val stateBuilder: GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<LiveStateMachineState.UserAtEndOfStream>
) : (LiveStateMachineState.UserAtEndOfStream, LiveStateMachineEvent.OnFirstEnterState) -> Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(
        state: LiveStateMachineState.UserAtEndOfStream,
        event: LiveStateMachineEvent.OnFirstEnterState
    ): Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        if (machine.hasPlaybackStarted) {
            machine.onPlayNextAssets()
        } else {
            machine.onPlayNextAssets()
        }
        // dontTransition keeps the machine in UserAtEndOfStream, and the Vmap side effect asks for
        // a fresh VMAP so a later VMAP response or VMAPFetchError can be matched against this
        // state.
        return with(stateBuilder) { state.dontTransition(sideEffect = LiveStateMachineSideEffect.Request.Vmap) }
    }
}
