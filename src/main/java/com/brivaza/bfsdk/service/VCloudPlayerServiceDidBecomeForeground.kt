/*
 * Forwards to the service's didBecomeForeground handler.
 */
package com.brivaza.bfsdk.service

internal fun VCloudPlayerService.runDidBecomeForeground() {
    didBecomeForeground()
}
