package com.brivaza.bfsdk.models.general

import com.brivaza.bfsdk.models.api.BFBroadcast

/**
 * Display and access details of a broadcast.
 */

data class BroadcastInfo(
    val id: Long,
    val broadcastTitle: String,
    val siteTitle: String,
    val domain: String,
    val requireLogin: BFBroadcast.BFRequireLogin,
    val nowPlayingPosterImageURL: String,
    val posterImageURL: String,
    val isRegionBlocking: Boolean,
    val isLiveBroadcast: Boolean
)
