package com.brivaza.bfsdk.player.statemachines.ondemand

import androidx.media3.common.Player

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.VMAPContainer
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.statemachines.PlayerStateMachine
import com.brivaza.bfsdk.player.ui.OverlayData

import okhttp3.OkHttpClient

/**
 * This class is responsible for coordinating the on-demand state of the Blueframe player UI, based on
 * the incoming player playback state.
 *
 * The player overlay, poster, buffering indicator and controls are shown or hidden based on the current state.
 */
internal abstract class OnDemandPlayerStateMachine(
    vmapContainer: VMAPContainer,
    httpClient: OkHttpClient,
    onSetState: (PlaybackState) -> Unit = {},
    currentMediaType: (() -> MediaType)? = null,
    playerDuration: () -> Float = { -1.0f },
    playerCurrentTime: () -> Float = { -1.0f },
    playerErrorMessage: () -> String? = { null },
    onPostAlert: (BFAlertCode) -> Unit,
    onPostValue: (Int, Boolean) -> Unit,
    postOverlayData: (OverlayData?) -> Unit,
    player: Player
) : PlayerStateMachine(
    vmapContainer,
    httpClient,
    onSetState,
    player,
    onPostAlert,
    onPostValue,
    postOverlayData,
    currentMediaType,
    playerDuration,
    playerCurrentTime,
    playerErrorMessage
    ) {

    private var playbackHasStarted: Boolean = false
    private var wasUserBlocked: Boolean = false
    private val TAG = "OnDemandPlayerStateMachine"

    /**
     * Updates the player UI for a playback state change. Ignored when the state is unchanged or
     * the user has been blocked.
     *
     * @param incomingPlaybackState current playback state of the media player
     */
    override fun setPlaybackState(incomingPlaybackState: PlaybackState) {
        // A Blocked state sets wasUserBlocked and nothing here clears it. After a block, every
        // later state is dropped, including Error.
        if (this.currentPlaybackState == incomingPlaybackState || wasUserBlocked) return

        BFLog.debug(TAG, "==== PLAYER STATE UPDATE ====")
        BFLog.debug(TAG, "From State ${this.currentPlaybackState} -> $incomingPlaybackState")
        BFLog.debug(TAG, "==== PLAYER STATE UPDATE ====")

        // Stored before the switch, so a repeat of the same state returns early at the guard
        // above.
        this.currentPlaybackState = incomingPlaybackState

        when (incomingPlaybackState) {
            PlaybackState.Unset -> {
                hidePlayerUiBuffering()
                hidePlayerUiOverlay()
            }
            PlaybackState.Idle -> {
                // Only the first Idle before content has finished starts the next assets.
                // playbackHasStarted is never reset, so later Idle states do nothing.
                if (!contentReachedEndOfPlayback && !playbackHasStarted) {
                    onPlayNextAssets()
                    playbackHasStarted = true
                }
            }
            PlaybackState.Buffering -> {
                showPlayerUiBuffering()
            }
            PlaybackState.Stalled -> {
                showPlayerUiBuffering()
            }
            PlaybackState.Playing -> {
                hidePlayerUiOverlay()

                hidePlayerUiBuffering()
                hidePlayerUiPoster()
                hidePlayerUiBuffering()
                enablePlayerUiControls()
            }
            PlaybackState.Complete -> {
                if (mediaType == MediaType.Content) {
                    // Marks content as finished, so a following Idle does not start the assets
                    // again.
                    contentReachedEndOfPlayback = true
                    hidePlayerUiOverlay()
                    hidePlayerUiPoster()
                    hidePlayerUiBuffering()
                } else if (mediaType == MediaType.NetworkId) { // a network ad played to the end, so play the next assets
                    onPlayNextAssets()
                    hidePlayerUiOverlay()
                    hidePlayerUiPoster()
                    hidePlayerUiBuffering()
                }
                // other media types do nothing on completion here

            }
            PlaybackState.Error -> {
                // Falls back to a generic message when the player reports none.
                setPlayerUiOverlayMessage(errorMessage ?: "Player Error.\nPlease try again later.", false)
            }
            PlaybackState.AdPlaying -> {
                hidePlayerUiOverlay()
                showPlayerUiBuffering()
                // Controls stay disabled until playback reaches Playing again.
                disablePlayerUiControls()
            }
            PlaybackState.Blocked -> {
                // Set before the alert is posted, so any state arriving afterwards is ignored.
                wasUserBlocked = true
                // Falls back to geoBlockUnset when no block reason has been set.
                onPostAlert.invoke(blockReason ?: BFAlertCode.geoBlockUnset)
                hidePlayerUiBuffering()
            }
        }
    }

    // region Template Method Implementations

    override fun setBroadcastState(incomingBroadcastState: BFBroadcastEnums.Status) { // presently not needed for this state machine
    }

    override fun dispose() {
    }

    override fun onVMAPRefreshed(vmap: VMAP?, statusCode: Int?, error: APIError?) { // presently not needed for this state machine
    }

    //endregion
}
