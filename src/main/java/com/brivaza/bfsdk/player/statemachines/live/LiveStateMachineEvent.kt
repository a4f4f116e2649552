package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.vmap.VMAP as VmapModel

/**
 * The events the live state machine reacts to: state entry, broadcast status changes, player
 * states, fetched responses and fetch or playback errors.
 */
sealed class LiveStateMachineEvent {
    /** Raised once after every transition into a different state. */
    object OnFirstEnterState : LiveStateMachineEvent()

    object BroadcastPendingStart : LiveStateMachineEvent()
    data class BroadcastStreaming(val status: BFBroadcastEnums.Status) : LiveStateMachineEvent()
    object BroadcastTransitionToEnd : LiveStateMachineEvent()

    data class PlaybackStateEvent(val playbackState: PlaybackState) : LiveStateMachineEvent()

    sealed class FetchedResponse : LiveStateMachineEvent() {
        class VMAP(val vmap: VmapModel) : FetchedResponse()
        /** exists is true only for a 200 answer from the stream URL. */
        data class M3U8(val exists: Boolean) : FetchedResponse()
        data class StateFile(val broadcastStatus: BFBroadcastEnums.Status) : FetchedResponse()
    }

    sealed class Error : LiveStateMachineEvent() {
        data class VMAPFetchError(val code: Int, val message: String) : Error()
        object GeneralStateFileFetchError : Error()
        /** The state file answered 403 or 404. */
        object StateFileNotFoundOrForbidden : Error()
        data class PlaybackError(val alertCode: BFAlertCode) : Error()
    }
}
