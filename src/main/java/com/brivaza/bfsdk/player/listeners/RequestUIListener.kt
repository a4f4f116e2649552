package com.brivaza.bfsdk.player.listeners

/**
 * Listener for requests for UI pertaining to the ad state.
 */
abstract class RequestUIListener {

    /**
     * Called when the ad UI is requested.
     */
    abstract fun RequestUI()
}
