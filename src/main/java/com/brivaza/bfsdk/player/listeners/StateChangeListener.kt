package com.brivaza.bfsdk.player.listeners

import com.brivaza.bfsdk.player.PlayerState

/**
 * Receives each player state transition with both the previous and the new state.
 */
interface StateChangeListener {
    /**
     * Called when the state of the player changes.
     *
     * @param previousState The previous state of the player.
     * @param currentState The new state of the player.
     */
    fun onStateChange(previousState: PlayerState, currentState: PlayerState)
}
