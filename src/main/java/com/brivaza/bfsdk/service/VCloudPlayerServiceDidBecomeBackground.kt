/*
 * Forwards to the service's didBecomeBackground handler.
 */
package com.brivaza.bfsdk.service

internal fun VCloudPlayerService.runDidBecomeBackground() {
    didBecomeBackground()
}
