package com.brivaza.bfsdk.player.forwardingplayer

import androidx.media3.cast.CastPlayer

import com.brivaza.bfsdk.BFAlertCode

/**
 * Registers itself as a listener on the cast player.
 * The forwarding logic is handled within BFForwardingPlayer.
 */

class ForwardingCastPlayer(
    castPlayer: CastPlayer,
    onSavePlayerCurrentPosition: (posMs: Long) -> Unit = {},
    onPostAlert: (BFAlertCode) -> Unit
    )
    : BFForwardingPlayer(castPlayer, onSavePlayerCurrentPosition, onPostAlert) {
    init {
        // Attached during construction, so cast events reach the forwarding logic from the moment
        // the wrapper exists.
        castPlayer.addListener(this)
    }

}
