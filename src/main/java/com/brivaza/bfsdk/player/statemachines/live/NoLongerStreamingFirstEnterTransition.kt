/*
 * Handles the first entry into the no-longer-streaming broadcast state. It keeps that state and
 * attaches a delayed state-file request as the side effect, so any later move out of the state
 * depends on events that follow.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineEvent.OnFirstEnterState
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastNoLongerStreaming

class NoLongerStreamingFirstEnterTransition(private val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<BroadcastNoLongerStreaming>) : (BroadcastNoLongerStreaming, OnFirstEnterState) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    /**
     * The event's contents are not read; the incoming state object is handed back unchanged along
     * with the side effect.
     */
    override fun invoke(state: BroadcastNoLongerStreaming, event: OnFirstEnterState): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        // re-check the state file after the default delay
        return stateBuilder.dontTransition(state, LiveStateMachineSideEffect.Request.Delayed.StateFile())
    }
}
