package com.elritec.jarvis.playback

import com.facebook.react.common.MapBuilder

const val EVENT_ON_PLAYBACK_PROGRESS = "onPlaybackProgress"
const val EVENT_ON_PLAYBACK_STATE_CHANGE = "onPlaybackStateChange"
const val EVENT_ON_PLAYBACK_ERROR = "onPlaybackError"
const val EVENT_ON_PLAYABLE_CHANGE = "onPlayableChange"
const val EVENT_ON_STREAM_CHANGE = "onStreamChange"
const val EVENT_ON_PLAYER_WARNING = "onPlayerWarning"

const val EVENT_ON_VIDEO_SIZE_CHANGE = "onVideoSizeChanged"
const val EVENT_ON_IS_PLAYING_CHANGE = "onIsPlayingChange"


private const val PLAYER_EVENTS_POOL_SIZE = 7


/**
 * Bubbling events register under phasedRegistrationNames.bubbled, and the JS prop name is the
 * event name itself.
 */
fun MapBuilder.Builder<String, Any>.putBubblingEvent(eventName: String): MapBuilder.Builder<String, Any> {
    return put(eventName, MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", eventName)))
}

/**
 * Direct events map to a JS prop with the same name as the event.
 */
fun MapBuilder.Builder<String, Any>.putDirectEvent(eventName: String): MapBuilder.Builder<String, Any> {
    return put(eventName, MapBuilder.of("registrationName", eventName))
}
