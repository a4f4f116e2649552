/*
 * Runs on entering PlayerInErrorState: it disables the player UI controls and the machine's
 * controls, hides buffering, then posts the state's alert code if an alert callback is set.
 */
package com.brivaza.bfsdk.player.statemachines.live

internal class PlayerInErrorEnterHandler(
    private val machine: LivePlayerStateMachine
) : (LiveStateMachineState.PlayerInErrorState, LiveStateMachineEvent) -> Unit {

    override fun invoke(
        state: LiveStateMachineState.PlayerInErrorState,
        event: LiveStateMachineEvent
    ) {
        machine.disablePlayerUiControls()
        machine.disableControls()
        machine.hidePlayerUiBuffering()
        machine.onPostAlert?.invoke(state.alertCode)
    }
}
