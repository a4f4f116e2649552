/*
 * Enter handler for Uninitialized that ignores its state and event and only calls the machine's
 * pre-broadcast handling.
 */
package com.brivaza.bfsdk.player.statemachines.live

internal class UninitializedEnterHandler(
    private val machine: LivePlayerStateMachine
) : (LiveStateMachineState.Uninitialized, LiveStateMachineEvent) -> Unit {
    override fun invoke(
        state: LiveStateMachineState.Uninitialized,
        event: LiveStateMachineEvent
    ) {
        machine.handlePreBroadcastState()
    }
}
