/*
 * A playback-state callback that accepts any state and does nothing.
 */
package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.models.enums.PlaybackState

object NoOpPlaybackStateHandler : (PlaybackState) -> Unit {
    override fun invoke(state: PlaybackState) {}
}
