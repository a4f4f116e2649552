/*
 * Maps playback states reported during a live broadcast to transitions and UI updates. Stalls and
 * errors keep the streaming state but trigger state-file checks. Content completion moves to the
 * no-longer-streaming state with an immediate VMAP request, and a block that the geo check does
 * not confirm moves to an error state.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.player.statemachines.StateMachine
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineEvent.PlaybackStateEvent
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastNoLongerStreaming
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.BroadcastStreaming
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineState.PlayerInErrorState

class StreamingPlaybackTransition(private val player: LivePlayerStateMachine, private val stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<BroadcastStreaming>) : (BroadcastStreaming, PlaybackStateEvent) -> StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
    override fun invoke(state: BroadcastStreaming, event: PlaybackStateEvent): StateMachine.Graph.State.TransitionTo<LiveStateMachineState, LiveStateMachineSideEffect> {
        // This delay goes to the stall-triggered state-file request, which is shorter than the
        // 20000L passed by the regular state-file poll.
        val buffer = 2000L
        return when (event.playbackState) {
            PlaybackState.Buffering, PlaybackState.Stalled -> {
                player.showPlayerUiBuffering()

                // A stall only schedules a new state-file request when no fetch is in flight, so
                // repeated buffering events do not stack duplicate requests.
                if (!player.isFetchingStateFile) {
                    // check the state file again after a short delay
                    stateBuilder.dontTransition(state, LiveStateMachineSideEffect.Request.Delayed.StateFile(buffer))
                } else {
                    stateBuilder.dontTransition(state)
                }
            }
            PlaybackState.Playing -> {
                // Only content media gets its controls enabled, but the buffering, poster and
                // overlay UI are hidden for every media type.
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
            PlaybackState.AdPlaying -> {
                player.showPlayerUiBuffering()

                stateBuilder.dontTransition(state)
            }
            PlaybackState.Complete -> {
                when (player.mediaType) {
                    MediaType.Content -> {
                        // Content completion leaves streaming and requests the VMAP without a
                        // delay, so the no-longer-streaming state can check the broadcast status.
                        stateBuilder.transitionTo(state, BroadcastNoLongerStreaming, LiveStateMachineSideEffect.Request.Vmap)
                    }
                    MediaType.NetworkId -> {
                        // shift to the next asset in the list
                        player.onPlayNextAssets()
                        player.hidePlayerUiBuffering()
                        player.hidePlayerUiPoster()
                        player.hidePlayerUiOverlay()

                        stateBuilder.dontTransition(state)
                    }
                    else -> {
                        stateBuilder.dontTransition(state)
                    }
                }
            }
            PlaybackState.Blocked -> {
                // double check alerts and shift to next asset
                if (player.isActuallyGeoBlocked()) {
                    player.onPlayNextAssets()

                    stateBuilder.dontTransition(state)
                } else {
                    // An unconfirmed block becomes an error state carrying the player's block
                    // reason, or the unset geo-block code when that reason is null.
                    stateBuilder.transitionTo(state, PlayerInErrorState(player.blockReason ?: BFAlertCode.geoBlockUnset))
                }
            }
            PlaybackState.Error -> {
                // make sure an error triggers a state file check
                player.showPlayerUiBuffering()
                // The side effect carries the player's error message, or the fixed fallback text
                // when that message is null, while the UI shows buffering.
                stateBuilder.dontTransition(state, LiveStateMachineSideEffect.CheckStateFileAfterError(player.errorMessage ?: "Player Error.\nPlease try again later."))
            }
            else -> {
                // Any other playback state keeps streaming with no side effect.
                stateBuilder.dontTransition(state)
            }
        }
    }
}
