/*
 * Hands the broadcast, optional override URL, signing key, user and start position in milliseconds
 * to playContentWhenReady in the same order.
 */
package com.brivaza.bfsdk.service

import com.brivaza.bfsdk.access.authentication.UserAuthenticationInfo
import com.brivaza.bfsdk.models.general.BroadcastInfo

internal fun VCloudPlayerService.runStartBroadcastWhenReady(
    broadcast: BroadcastInfo,
    overrideUrl: String?,
    signingKey: String,
    user: UserAuthenticationInfo,
    startPosInMs:Long
) {
   playContentWhenReady(broadcast,overrideUrl,signingKey,user,startPosInMs)
}
