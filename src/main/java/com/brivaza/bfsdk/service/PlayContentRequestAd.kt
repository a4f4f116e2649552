/*
 * Wraps the service as a callback that passes its String argument to onRequestAd.
 */
package com.brivaza.bfsdk.service

internal class PlayContentRequestAd(private val service: VCloudPlayerService) : (String) -> Unit {

    override fun invoke(type: String) {
        service.onRequestAd(type)
    }
}
