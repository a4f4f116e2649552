/*
 * On first entering the streaming state, this calls the player's next-assets step. It then keeps
 * the same state and schedules a delayed state-file request.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineEvent.OnFirstEnterState
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastStreaming

class StreamingFirstEnterTransition(
    private val player: LivePlayerStateMachine,
    private val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<BroadcastStreaming>,
) : (BroadcastStreaming, OnFirstEnterState) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(state: BroadcastStreaming, event: OnFirstEnterState): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        // The asset step runs before the transition is built, so it takes effect even though the
        // returned transition keeps the same state.
        player.onPlayNextAssets()

        // re-check the state file after the default delay as soon as we enter streaming
        return stateBuilder.dontTransition(state, LiveStateMachineSideEffect.Request.Delayed.StateFile())
    }

}
