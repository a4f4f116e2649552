package com.elritec.jarvis.playback

/**
 * LoopPlayable repeats the current playable; PlayAll plays through the playables once.
 */
enum class PlaybackMode {
    LoopPlayable,
    PlayAll
}

/**
 * Used until the playbackMode prop is set; any value other than "loop-playable" also maps to PlayAll.
 */
val DEFAULT_PLAYBACK_MODE = PlaybackMode.PlayAll
