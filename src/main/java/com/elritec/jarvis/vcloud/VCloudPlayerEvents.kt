/*
 * Defines the JavaScript event names used by the player views and two MapBuilder helpers that
 * register events as bubbling or direct. It also defines pooled React Native events for text
 * tracks, alerts, overlay state and playback progress. Each event class has a private constructor,
 * so obtain is the only way to get one. obtain takes an instance from that class's synchronized
 * pool, or builds one if the pool is empty, calls init with the view tag and overwrites every
 * payload field. getEventData copies the fields into a fresh WritableMap, and onDispose puts the
 * instance back in the pool, so the same object is reused after dispatch.
 */
package com.elritec.jarvis.vcloud

import androidx.core.util.Pools
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.events.Event

/**
 * Each event class keeps at most this many released instances; once the pool is full, further
 * releases are not kept, and releasing an instance that is already pooled throws.
 */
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
 * A direct event has only a registrationName and no bubbling phases; for example,
 * putDirectEvent("onPlayerAlert") maps onPlayerAlert to {registrationName: "onPlayerAlert"}.
 */
fun MapBuilder.Builder<String, Any>.putDirectEvent(eventName: String): MapBuilder.Builder<String, Any> =
  put(
    eventName,
    MapBuilder.of("registrationName", eventName)
  )

/**
 * The player events below are pooled: obtain reuses a released instance and dispatching
 * releases it again.
 */
class OnTextTracksChangeEvent private constructor() : Event<OnTextTracksChangeEvent>() {
  /**
   * label is never null; language is the track's language code, if any.
   */
  data class Track(val id: String, val isSelected: Boolean, val label: String, val language: String?)

  private var textTracks = listOf<Track>()

  override fun getEventName() = EVENT_ON_TEXT_TRACKS_CHANGE

  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    putArray("textTracks", Arguments.createArray().apply {
      textTracks.forEach { track ->
        pushMap(Arguments.createMap().apply {
          putString("id", track.id)
          putBoolean("isSelected", track.isSelected)
          putString("label", track.label)
          // A null language is sent as an explicit JavaScript null.
          putString("language", track.language)
        })
      }
    })
  }

  override fun onDispose() {
    pool.release(this)
  }

  companion object {
    private val pool = Pools.SynchronizedPool<OnTextTracksChangeEvent>(PLAYER_EVENTS_POOL_SIZE)

    fun obtain(viewTag: Int, textTracks: List<Track>): OnTextTracksChangeEvent =
      (pool.acquire() ?: OnTextTracksChangeEvent()).apply {
        // Rebinds a possibly reused instance to the target view before its fields are overwritten.
        init(viewTag)
        this.textTracks = textTracks
      }
  }
}

class OnPlayerAlertEvent private constructor() : Event<OnPlayerAlertEvent>() {
  private var code = 0
  private var message = ""

  override fun getEventName() = EVENT_ON_PLAYER_ALERT

  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    putInt("code", code)
    putString("message", message)
  }

  override fun onDispose() {
    pool.release(this)
  }

  companion object {
    private val pool = Pools.SynchronizedPool<OnPlayerAlertEvent>(PLAYER_EVENTS_POOL_SIZE)

    fun obtain(viewTag: Int, code: Int, message: String): OnPlayerAlertEvent =
      (pool.acquire() ?: OnPlayerAlertEvent()).apply {
        init(viewTag)
        this.code = code
        this.message = message
      }
  }
}

class OnOverlayChangeEvent private constructor() : Event<OnOverlayChangeEvent>() {
  private var isLoading: Boolean? = null
  private var message: String? = null

  override fun getEventName() = EVENT_ON_OVERLAY_CHANGE

  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    // putBoolean cannot take null, so an unknown loading state is written as an explicit null
    // instead of being omitted.
    isLoading?.let { putBoolean("isLoading", it) } ?: putNull("isLoading")
    putString("message", message)
  }

  override fun onDispose() {
    pool.release(this)
  }

  companion object {
    private val pool = Pools.SynchronizedPool<OnOverlayChangeEvent>(PLAYER_EVENTS_POOL_SIZE)

    fun obtain(viewTag: Int, isLoading: Boolean?, message: String?): OnOverlayChangeEvent =
      (pool.acquire() ?: OnOverlayChangeEvent()).apply {
        init(viewTag)
        this.isLoading = isLoading
        this.message = message
      }
  }
}

class OnProgressEvent private constructor() : Event<OnProgressEvent>() {
  /**
   * Whole seconds are stored as Long and sent as doubles, because JavaScript numbers are doubles;
   * for example, 90L is sent as 90.0.
   */
  private var startPositionSeconds = 0L
  private var positionSeconds = 0L
  private var durationSeconds = 0L

  override fun getEventName() = EVENT_ON_PLAYBACK_PROGRESS

  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    putDouble("startPositionSeconds", startPositionSeconds.toDouble())
    putDouble("positionSeconds", positionSeconds.toDouble())
    putDouble("durationSeconds", durationSeconds.toDouble())
  }

  override fun onDispose() {
    pool.release(this)
  }

  companion object {
    private val pool = Pools.SynchronizedPool<OnProgressEvent>(PLAYER_EVENTS_POOL_SIZE)

    fun obtain(viewTag: Int, startPositionSeconds: Long, positionSeconds: Long, durationSeconds: Long): OnProgressEvent =
      (pool.acquire() ?: OnProgressEvent()).apply {
        init(viewTag)
        this.startPositionSeconds = startPositionSeconds
        this.positionSeconds = positionSeconds
        this.durationSeconds = durationSeconds
      }
  }
}
