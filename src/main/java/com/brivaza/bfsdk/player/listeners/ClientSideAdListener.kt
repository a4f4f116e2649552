package com.brivaza.bfsdk.player.listeners

/**
 * Listener for starting and stopping a client-side-ad request.
 */
interface ClientSideAdListener {

    /**
     * Called when the player starts a client-side-ad request.
     *
     * @param vastTagUrl The VAST tag XML URL to be used for the client-side-ad request.
     */
    fun onRequestAd(vastTagUrl: String)

    /**
     * Called when the player wants to stop a client-side-ad request.
     */
    fun onRequestAdStop()
}
