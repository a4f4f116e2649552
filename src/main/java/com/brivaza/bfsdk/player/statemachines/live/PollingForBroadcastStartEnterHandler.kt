/*
 * Enter handler for PollingForBroadcastStart that ignores its state and event and calls the
 * machine's pre-broadcast handling, as UninitializedEnterHandler does.
 */
package com.brivaza.bfsdk.player.statemachines.live

internal class PollingForBroadcastStartEnterHandler(
    private val machine: LivePlayerStateMachine
) : (LiveStateMachineState.PollingForBroadcastStart, LiveStateMachineEvent) -> Unit {
    override fun invoke(
        state: LiveStateMachineState.PollingForBroadcastStart,
        event: LiveStateMachineEvent
    ) {
        machine.handlePreBroadcastState()
    }
}
