package com.elritec.jarvis.vcloud

import com.facebook.react.common.MapBuilder

private const val PLAYER_EVENTS_POOL_SIZE = 7

const val EVENT_ON_PLAYER_ALERT = "onPlayerAlert"
const val EVENT_ON_IS_PLAYING_CHANGE = "onIsPlayingChange"
const val EVENT_ON_PLAYBACK_STATE_CHANGE = "onPlaybackStateChange"
const val EVENT_ON_PLAYBACK_PROGRESS = "onPlaybackProgress"
const val EVENT_ON_OVERLAY_CHANGE = "onOverlayChange"
const val EVENT_ON_TEXT_TRACKS_CHANGE = "onTextTracksChange"
const val EVENT_ON_CASTING_CHANGE = "onCastingChange"


/**
 *
 * These helpers register events initiated in Kotlin/Java with React Native.
 *
 */
fun MapBuilder.Builder<String, Any>.putBubblingEvent(eventName: String): MapBuilder.Builder<String, Any> =
  put(
    eventName,
    MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", eventName))
  )

/**
 * A direct event reaches only the emitting view's prop named eventName and does not bubble.
 */
fun MapBuilder.Builder<String, Any>.putDirectEvent(eventName: String): MapBuilder.Builder<String, Any> =
  put(
    eventName,
    MapBuilder.of("registrationName", eventName)
  )
