package com.brivaza.bfsdk.player.listeners

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.player.ui.OverlayData

/**
 * Listener for events posted by the player.
 */
interface PlayerEventListener {

    /**
     * Called upon an update of a boolean value by id.
     * @param forId [Int]
     * @param value [Boolean]
     */
    fun postValue(forId: Int, value: Boolean)

    /**
     * To receive possible alerts or Errors
     */
    fun postAlert(alert: BFAlertCode)

    /**
     * @param overlayData The overlay data to be shown, or hidden if null
     */
    fun postOverlayData(overlayData: OverlayData?)
}
