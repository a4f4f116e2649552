package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine

/**
 * Builds the live graph: it sets the starting state, then each state's definition comes from the
 * machine.
 */
internal class LiveStateMachineGraphSetup (
    private val startingState: LiveStateMachineState,
    private val machine: LivePlayerStateMachine
) : (StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>) -> Unit {

    override fun invoke(graphBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>): Unit = with (graphBuilder) {
        // The initial state is set before any state definition is added.
        initialState(initialState = startingState)
        machine.uninitializedStateBuilder(graphBuilder = graphBuilder)
        machine.pollingForBroadcastStartStateBuilder(graphBuilder = graphBuilder)
        machine.broadcastStreamingStateBuilder(graphBuilder = graphBuilder)
        machine.broadcastNoLongerStreamingStateBuilder(graphBuilder = graphBuilder)
        machine.userAtEndOfStreamStateBuilder(graphBuilder = graphBuilder)
        machine.playerInErrorStateBuilder(graphBuilder = graphBuilder)
        // The transition listener is attached last, after all six state builders.
        machine.onLiveStateMachineTransition(graphBuilder = graphBuilder)
    }
}
