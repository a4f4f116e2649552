package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.StateMachine

/**
 * While polling, an M3U8 response decides whether the broadcast can start playing.
 */
internal class PollingM3u8ResponseTransition(
    private val machine: LivePlayerStateMachine,
    private val thisState: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<LiveStateMachineState.PollingForBroadcastStart>
) : (
    LiveStateMachineState.PollingForBroadcastStart,
    LiveStateMachineEvent.FetchedResponse.M3U8
) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
    override fun invoke(
        acc: LiveStateMachineState.PollingForBroadcastStart,
        eve: LiveStateMachineEvent.FetchedResponse.M3U8
    ): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        // Playback starts only when the playlist exists. The wait message is shown before the move
        // to streaming.
        return if (eve.exists) {
            machine.showBroadcastHasBegunPleaseWait()
            thisState.transitionTo(
                state = acc,
                to = LiveStateMachineState.BroadcastStreaming()
            )
        } else {
            // If the playlist is missing, polling starts over from the VMAP with the same 10000
            // delay used for an invalid URI.
            thisState.transitionTo(
                state = acc,
                to = acc.copy(0L, 0L),
                sideEffect = LiveStateMachineSideEffect.Request.Delayed.Vmap(10000L)
            )
        }
    }
}
