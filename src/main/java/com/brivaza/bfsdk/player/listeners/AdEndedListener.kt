package com.brivaza.bfsdk.player.listeners

/**
 * Listener for handling the Ad ended event.
 */
abstract class AdEndedListener {
    /**
     * Called when the ad has ended.
     */
    abstract fun onEnded()
}
