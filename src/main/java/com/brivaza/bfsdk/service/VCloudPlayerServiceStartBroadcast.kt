/*
 * Starts a broadcast according to the service's current start status. It plays at once, waits for
 * the VMAP to finish loading, or resets access and shows a status message.
 */
package com.brivaza.bfsdk.service

import com.brivaza.bfsdk.models.enums.BroadcastStartStatus

internal fun VCloudPlayerService.runStartBroadcast(overrideUrl: String?, startPosInMs: Long) {
    // The status is read once and bound, so the else branch shows the same value that it matched.
    when (val broadcastStartStatus = broadcastStartStatus()) {
        BroadcastStartStatus.ReadyToPlay -> {
            playContent(overrideUrl, startPosInMs)
        }
        BroadcastStartStatus.LoadingVmap -> {
            // Playback starts once the VMAP has loaded
            attemptedAutoPlay = true
            // The qualified this writes the service property, because the overrideUrl parameter
            // shadows it.
            this@runStartBroadcast.overrideUrl = overrideUrl
        }
        else -> {
            // Any other status clears access before it shows the message for that status.
            resetAccess()
            showBroadcastStartStatusMessage(broadcastStartStatus)
        }
    }
}
