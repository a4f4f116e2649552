/*
 * Wraps the service as a (Boolean) -> Unit callback that forwards each casting flag unchanged to
 * onMediaRouteChangeToCasting.
 */
package com.brivaza.bfsdk.service

internal class MediaRouteCastingListener(private val service: VCloudPlayerService) :
    Function1<Boolean, Unit> {

    override fun invoke(isCasting: Boolean) {
        service.onMediaRouteChangeToCasting(isCasting)
    }
}
