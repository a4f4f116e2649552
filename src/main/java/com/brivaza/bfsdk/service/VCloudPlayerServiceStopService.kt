package com.brivaza.bfsdk.service

internal fun VCloudPlayerService.runStopService() {
    // onDestroy() releases the player once the service stops.
    stopSelf()
}
