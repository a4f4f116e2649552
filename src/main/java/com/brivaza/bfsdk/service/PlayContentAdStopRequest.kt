/*
 * Wraps the service as a no-argument callback that calls onRequestAdStop.
 */
package com.brivaza.bfsdk.service

internal class PlayContentAdStopRequest(private val service: VCloudPlayerService) : () -> Unit {

    override fun invoke() {
        service.onRequestAdStop()
    }
}
