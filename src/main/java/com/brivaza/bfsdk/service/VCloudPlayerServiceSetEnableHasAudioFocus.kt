/*
 * Pauses playback through the service's playerManager and changes nothing else.
 */
package com.brivaza.bfsdk.service

internal fun VCloudPlayerService.runSetEnableHasAudioFocus() {
    playerManager.pause()
}
