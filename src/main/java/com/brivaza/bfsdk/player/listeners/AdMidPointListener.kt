package com.brivaza.bfsdk.player.listeners

/**
 * Listener for handling the Ad midpoint event.
 */
abstract class AdMidPointListener {
    /**
     * Called when the ad has reached its midpoint.
     */
    abstract fun midPoint()
}
