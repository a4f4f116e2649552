/*
 * Maps each playback state reported while the broadcast is no longer streaming to a transition and
 * to player UI updates. Buffering near the end of the duration, or any error, moves to the
 * end-of-stream state, and a block that the geo check does not confirm moves to an error state.
 * Every other case stays put. The player is both read here (times, media type, block reason) and
 * changed here (UI, controls, started flag, assets).
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.player.statemachines.StateMachine
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineEvent.PlaybackStateEvent
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastNoLongerStreaming
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.PlayerInErrorState
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.UserAtEndOfStream

class NoLongerStreamingPlaybackTransition(private val player: LivePlayerStateMachine, private val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<BroadcastNoLongerStreaming>) : (BroadcastNoLongerStreaming, PlaybackStateEvent) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {

    override fun invoke(state: BroadcastNoLongerStreaming, event: PlaybackStateEvent): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        return when (event.playbackState) {
            PlaybackState.Buffering, PlaybackState.Stalled -> {
                player.showPlayerUiBuffering()

                // Remaining time is duration minus position, so 600 minus 580 gives 20, which is
                // at most 30 and ends the stream for the user; 600 minus 500 gives 100 and keeps
                // the state.
                if ((player.duration - player.currentTime) <= 30) {
                    stateBuilder.transitionTo(state, UserAtEndOfStream)
                } else {
                    stateBuilder.dontTransition(state)
                }
            }
            PlaybackState.AdPlaying -> {
                player.showPlayerUiBuffering()

                stateBuilder.dontTransition(state)
            }
            PlaybackState.Playing -> {
                // The started flag is set before any UI change, and only content media gets its
                // controls enabled.
                player.hasPlaybackStarted = true

                when (player.mediaType) {
                    MediaType.Content -> {
                        player.enableControls()
                    }
                    else -> {
                    }
                }

                player.hidePlayerUiBuffering()
                player.hidePlayerUiPoster()
                player.hidePlayerUiOverlay()

                stateBuilder.dontTransition(state)
            }
            PlaybackState.Complete -> {
                when (player.mediaType) {
                    MediaType.Content -> {
                        // Content completion only shows the stream-ended message when the player
                        // decides it applies to the current broadcast state, and the state itself
                        // never changes here.
                        if (player.shouldShowStreamHasEnded(player.currentBroadcastState)) {
                            player.showStreamHasEnded(player.currentBroadcastState)
                        }
                    }
                    MediaType.NetworkId -> {
                        // Network-id media moves on to the next asset and clears the buffering,
                        // poster and overlay UI instead.
                        player.onPlayNextAssets()
                        player.hidePlayerUiBuffering()
                        player.hidePlayerUiPoster()
                        player.hidePlayerUiOverlay()
                    }
                    else -> {
                    }
                }

                stateBuilder.dontTransition(state)
            }
            PlaybackState.Blocked -> {
                // double check alerts and shift to next asset
                if (player.isActuallyGeoBlocked()) {
                    player.onPlayNextAssets()

                    stateBuilder.dontTransition(state)
                } else {
                    // When the geo check is not confirmed, the error state carries the player's
                    // block reason, or the unset geo-block code when that reason is null.
                    stateBuilder.transitionTo(state, PlayerInErrorState(player.blockReason ?: BFAlertCode.geoBlockUnset))
                }
            }
            PlaybackState.Error -> {
                // a playback error is treated as reaching the end of the stream
                stateBuilder.transitionTo(state, UserAtEndOfStream)
            }
            else -> {
                stateBuilder.dontTransition(state)
            }
        }
    }
}
