package com.brivaza.bfsdk.service

internal fun VCloudPlayerService.runStopService() {
    // release() runs before onDestroy(); keep this order when adding steps.
    release()
    onDestroy()
}
