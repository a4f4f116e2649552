/*
 * Handles the broadcast-end event while streaming by moving straight to the no-longer-streaming
 * state and scheduling a delayed VMAP request; the event's contents are not read.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineEvent.BroadcastTransitionToEnd
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastNoLongerStreaming
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastStreaming

class StreamingBroadcastEndTransition(private val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<BroadcastStreaming>) : (BroadcastStreaming, BroadcastTransitionToEnd) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(state: BroadcastStreaming, event: BroadcastTransitionToEnd): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        // In the no-longer-streaming state, a fetched VMAP either returns to streaming or
        // schedules another delayed VMAP, so this request starts that cycle.
        return stateBuilder.transitionTo(state, BroadcastNoLongerStreaming, LiveStateMachineSideEffect.Request.Delayed.Vmap())
    }
}
