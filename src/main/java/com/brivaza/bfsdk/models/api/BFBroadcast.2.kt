package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.general.BroadcastInfo

/**
 * Throws on a null domain; a null requireLogin becomes PPV; the last flag is true for Streaming or
 * Upcoming.
 */
fun BFBroadcast.toBroadcastInfo() = BroadcastInfo(
    id,
    title,
    siteTitle,
    domain!!,
    requireLogin ?: BFBroadcast.BFRequireLogin.PPV,
    largeImage.toString(),
    largeImage.toString(),
    isRegionBlocking,
    (status == BFBroadcastEnums.Status.Streaming) || (status == BFBroadcastEnums.Status.Upcoming))
