package com.brivaza.bfsdk.player.forwardingplayer

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.brivaza.bfsdk.BFAlertCode

/**
 * Registers itself as a listener on the ExoPlayer.
 * The forwarding logic is handled within BFForwardingPlayer.
 */

class ForwardingLocalPlayer(
    exoPlayer: ExoPlayer,
    onSavePlayerCurrentPosition: (posMs: Long) -> Unit = {},
    onPostAlert: (BFAlertCode) -> Unit
    )
    : BFForwardingPlayer(exoPlayer, onSavePlayerCurrentPosition, onPostAlert), Player.Listener {
    init {
        // Registers this instance as a listener during construction; without it, no ExoPlayer
        // events reach the forwarding logic.
        exoPlayer.addListener(this)
    }

}
