/*
 * Starts playback by calling play on the service's playerManager.
 */
package com.brivaza.bfsdk.service

internal fun VCloudPlayerService.attemptPlay() {
    playerManager.play()
}
