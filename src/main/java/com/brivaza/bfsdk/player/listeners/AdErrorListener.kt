package com.brivaza.bfsdk.player.listeners

/**
 * Listener for handling the Ad error event.
 */
abstract class AdErrorListener {
    /**
     * Called when an error occurs during ad playback.
     */
    abstract fun onError()
}
