/*
 * Configures the live player's state machine graph on the builder it is given. It sets the
 * starting state first, then asks the owning machine to define each state in turn: Uninitialized,
 * PollingForBroadcastStart, BroadcastStreaming, BroadcastNoLongerStreaming, UserAtEndOfStream and
 * PlayerInError. Finally it calls onLiveStateMachineTransition with the same builder.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine

internal class LiveStateMachineGraphSetup (
    private val startingState: LiveStateMachineState,
    private val machine: LivePlayerStateMachine
) : (StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>) -> Unit {

    override fun invoke(graphBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>): Unit = with (graphBuilder) {
        // The starting state comes from the constructor, so the graph is not tied to beginning in
        // Uninitialized.
        initialState(initialState = startingState)
        machine.uninitializedStateBuilder(builder = graphBuilder)
        machine.pollingForBroadcastStartStateBuilder(builder = graphBuilder)
        machine.broadcastStreamingStateBuilder(builder = graphBuilder)
        machine.broadcastNoLongerStreamingStateBuilder(builder = graphBuilder)
        machine.userAtEndOfStreamStateBuilder(builder = graphBuilder)
        machine.playerInErrorStateBuilder(builder = graphBuilder)
        machine.onLiveStateMachineTransition(builder = graphBuilder)
    }
}
