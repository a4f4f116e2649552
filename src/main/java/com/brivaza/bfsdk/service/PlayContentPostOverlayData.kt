/*
 * Wraps the service as a callback that passes overlay data, null included, straight to
 * postOverlayData.
 */
package com.brivaza.bfsdk.service

import com.brivaza.bfsdk.player.ui.OverlayData

internal class PlayContentPostOverlayData(private val service: VCloudPlayerService) : (OverlayData?) -> Unit {
    override fun invoke(data: OverlayData?) {
        service.postOverlayData(data)
    }
}
