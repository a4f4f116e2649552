package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.BFAlertCode

/**
 * The three data states carry fetch failure counts that start at zero. The object states carry
 * none, so moving to one of them drops the counts.
 */
internal sealed class LiveStateMachineState {
    internal data class Uninitialized(
        val vmapFetchFailureCount: Long = 0,
        val stateFileFetchFailureCount: Long = 0
    ) : LiveStateMachineState()

    internal data class PollingForBroadcastStart(
        val vmapFetchFailureCount: Long = 0,
        val stateFileFetchFailureCount: Long = 0
    ) : LiveStateMachineState()

    internal data class BroadcastStreaming(
        val vmapFetchFailureCount: Long = 0,
        val stateFileFetchFailureCount: Long = 0
    ) : LiveStateMachineState()

    internal object BroadcastNoLongerStreaming : LiveStateMachineState()
    internal object UserAtEndOfStream : LiveStateMachineState()

    internal data class PlayerInErrorState(val alertCode: BFAlertCode) : LiveStateMachineState()
}
