/*
 * Runs the access check for a broadcast, signing key and user, and reports the outcome to the
 * given AccessCheckListener through checkUserAccess.
 */
package com.brivaza.bfsdk.service

import com.brivaza.bfsdk.access.AccessCheckListener
import com.brivaza.bfsdk.access.authentication.UserAuthenticationInfo
import com.brivaza.bfsdk.models.general.BroadcastInfo

internal fun VCloudPlayerService.runCheckUserAccess(
    broadcast:BroadcastInfo,
    signingKey:String,
    user:UserAuthenticationInfo,
    callBack: AccessCheckListener) {

    // The service itself is passed as the Context.
    checkUserAccess(broadcast,
        this,
        signingKey,
        user,callBack)
}
