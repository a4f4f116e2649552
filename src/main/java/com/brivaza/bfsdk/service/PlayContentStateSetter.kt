/*
 * Wraps a BFForwardingPlayer, not the service, as a callback that applies each PlaybackState
 * through setState.
 */
package com.brivaza.bfsdk.service

import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.player.forwardingplayer.BFForwardingPlayer

internal class PlayContentStateSetter(private val player: BFForwardingPlayer) :
    (PlaybackState) -> Unit {
    override fun invoke(state: PlaybackState) {
        player.setState(state)
    }
}
