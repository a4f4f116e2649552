package com.brivaza.bfsdk.player.statemachines.live

/**
 * represents an [OnEnterAction()] that is called when the state machine enters
 * [LiveStateMachineState.UserAtEndOfStream]. It will call [LivePlayerStateMachine.showStreamHasEnded].
 */
internal class UserAtEndOfStreamEnterAction(
    private val machine: LivePlayerStateMachine
) : (LiveStateMachineState.UserAtEndOfStream, LiveStateMachineEvent) -> Unit {

    override fun invoke(state: LiveStateMachineState.UserAtEndOfStream, event: LiveStateMachineEvent) {
        // Reads the broadcast state at entry time, so the message reflects whichever status was
        // last set.
        machine.showStreamHasEnded(machine.currentBroadcastState)
    }
}
