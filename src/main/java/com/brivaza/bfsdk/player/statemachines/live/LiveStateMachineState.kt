/*
 * Defines the closed set of states a live player can be in; the three pre-ended states each carry
 * two Long failure counters that start at zero, and the error state carries an alert code.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.BFAlertCode

sealed class LiveStateMachineState {
    data class Uninitialized(
        val vmapFetchFailureCount: Long = 0,
        val stateFileFetchFailureCount: Long = 0
    ) : LiveStateMachineState()

    data class PollingForBroadcastStart(
        val vmapFetchFailureCount: Long = 0,
        val stateFileFetchFailureCount: Long = 0
    ) : LiveStateMachineState()

    data class BroadcastStreaming(
        val vmapFetchFailureCount: Long = 0,
        val stateFileFetchFailureCount: Long = 0
    ) : LiveStateMachineState()

    /**
     * Being objects, these two states hold no data and each has a single shared instance.
     */
    object BroadcastNoLongerStreaming : LiveStateMachineState()
    object UserAtEndOfStream : LiveStateMachineState()

    data class PlayerInErrorState(val alertCode: BFAlertCode) : LiveStateMachineState()
}
