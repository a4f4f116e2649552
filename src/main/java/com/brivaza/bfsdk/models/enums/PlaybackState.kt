/*
 * Player states from unset through playing, ads, completion, error and blocked.
 */
package com.brivaza.bfsdk.models.enums

enum class PlaybackState {
    Unset,
    Idle,
    Buffering,
    Playing,
    Stalled,
    Complete,
    AdPlaying,
    Error,
    Blocked
}
