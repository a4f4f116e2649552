package com.brivaza.bfsdk.player.ui

/**
 * Stores base playback info
 */
data class PlaybackInfo(
    val contentStartInSec: Long,
    val currentPlayHeadPositionInSec: Long,
    val contentDurationInSec: Long,
    val defaultPositionInSec: Long,
    val isAtLivePosition: Boolean
)
