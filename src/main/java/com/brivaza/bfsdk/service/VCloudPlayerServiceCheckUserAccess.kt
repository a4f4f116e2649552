package com.brivaza.bfsdk.service

import android.content.Context

import com.brivaza.bfsdk.access.AccessCheckListener
import com.brivaza.bfsdk.access.authentication.UserAuthenticationInfo
import com.brivaza.bfsdk.models.general.BroadcastInfo

internal fun VCloudPlayerService.runCheckUserAccess(
    broadcast:BroadcastInfo,
    signingKey:String,
    user:UserAuthenticationInfo,
    callBack: AccessCheckListener) {

    // The service itself is passed as the Context; the cast throws at runtime if it is not one.
    checkUserAccess(broadcast,
        this as Context,
        signingKey,
        user,callBack)
}
