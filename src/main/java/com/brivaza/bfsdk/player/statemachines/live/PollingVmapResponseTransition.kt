/*
 * Handles a VMAP fetch result while polling for the broadcast to start. After the machine's
 * pre-broadcast handling, it checks whether the VMAP content URI parses as an HTTP URL: if so it
 * requests that M3U8, otherwise it schedules another VMAP fetch after 10000 ms.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class PollingVmapResponseTransition(
    val machine: LivePlayerStateMachine,
    val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<LiveStateMachineState.PollingForBroadcastStart>
) : (
    LiveStateMachineState.PollingForBroadcastStart,
    LiveStateMachineEvent.FetchedResponse.VMAP
) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
    override fun invoke(
        state: LiveStateMachineState.PollingForBroadcastStart,
        event: LiveStateMachineEvent.FetchedResponse.VMAP
    ): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        machine.handlePreBroadcastState()
        // toHttpUrlOrNull returns null for anything that is not a well-formed http or https URL,
        // such as a relative path, which sends the machine back to delayed polling.
        return when (event.vmap.contentUri.toHttpUrlOrNull()) {
            // Both branches target state.copy(0L, 0L), so the machine stays in
            // PollingForBroadcastStart with two values reset; only the side effect differs.
            null -> stateBuilder.transitionTo(
                state = state,
                to = state.copy(0L, 0L),
                sideEffect = LiveStateMachineSideEffect.Request.Delayed.Vmap(10000L)
            )
            else -> stateBuilder.transitionTo(
                state = state,
                to = state.copy(0L, 0L),
                sideEffect = LiveStateMachineSideEffect.Request.M3U8(
                    url = event.vmap.contentUri
                )
            )
        }
    }
}
