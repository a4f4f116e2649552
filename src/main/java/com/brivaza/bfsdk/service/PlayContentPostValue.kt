/*
 * Wraps the service as a two-argument callback that forwards an Int type and a playWhenReady flag
 * to postValue.
 */
package com.brivaza.bfsdk.service

internal class PlayContentPostValue(private val service: VCloudPlayerService) : Function2<Int,Boolean,Unit>{

    override fun invoke(type: Int, playWhenReady: Boolean) {
        service.postValue(type,playWhenReady)
    }
}
