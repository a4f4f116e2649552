/*
 * Defines the player's React Native event names and the helpers that register them as bubbling or
 * direct event types. It also defines pooled Event subclasses that carry each payload. Each event
 * class hides its constructor. obtain takes an instance from that class's synchronized pool or
 * allocates a new one, calls init with the view tag and overwrites every payload field. onDispose
 * then returns the instance to the pool. getEventData builds a fresh WritableMap on each call, so
 * the payload maps are not shared between dispatches.
 */
package com.elritec.jarvis.playback

import androidx.core.util.Pools
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.events.Event

const val EVENT_ON_PLAYBACK_PROGRESS = "onPlaybackProgress"
const val EVENT_ON_PLAYBACK_STATE_CHANGE = "onPlaybackStateChange"
const val EVENT_ON_PLAYBACK_ERROR = "onPlaybackError"
const val EVENT_ON_PLAYABLE_CHANGE = "onPlayableChange"
const val EVENT_ON_STREAM_CHANGE = "onStreamChange"
const val EVENT_ON_PLAYER_WARNING = "onPlayerWarning"

const val EVENT_ON_VIDEO_SIZE_CHANGE = "onVideoSizeChanged"
const val EVENT_ON_IS_PLAYING_CHANGE = "onIsPlayingChange"


/**
 * This caps how many released instances each event class keeps for reuse. When a pool is empty,
 * obtain simply allocates a new instance.
 */
private const val PLAYER_EVENTS_POOL_SIZE = 7


/**
 * Registers the name under phasedRegistrationNames.bubbled, the shape React Native expects for
 * bubbling events. The JavaScript prop name equals the event name, for example onPlaybackProgress.
 */
fun MapBuilder.Builder<String, Any>.putBubblingEvent(eventName: String): MapBuilder.Builder<String, Any> {
    return put(eventName, MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", eventName)))
}

/**
 * Direct events map straight to a registrationName with no bubble phases, and again the prop name
 * equals the event name.
 */
fun MapBuilder.Builder<String, Any>.putDirectEvent(eventName: String): MapBuilder.Builder<String, Any> {
    return put(eventName, MapBuilder.of("registrationName", eventName))
}

/**
 * The player events below are pooled: obtain reuses a released instance and dispatching
 * releases it again.
 */
class OnPlayableChangeEvent private constructor() : Event<OnPlayableChangeEvent>() {
    private var playableIndex = 0

    override fun getEventName() = EVENT_ON_PLAYABLE_CHANGE

    override fun getEventData(): WritableMap = Arguments.createMap().apply {
        putInt("playableIndex", playableIndex)
    }

    override fun onDispose() {
        // Because a disposed instance is reused, any state left in its fields would leak into a
        // later event unless obtain overwrites it, which every obtain here does.
        pool.release(this)
    }

    companion object {
        /**
         * Each event class has its own pool, so instances of different event types never mix.
         */
        private val pool = Pools.SynchronizedPool<OnPlayableChangeEvent>(PLAYER_EVENTS_POOL_SIZE)

        fun obtain(viewTag: Int, playableIndex: Int): OnPlayableChangeEvent =
            (pool.acquire() ?: OnPlayableChangeEvent()).apply {
                // init runs on every reuse so the recycled instance is rebound to the current view
                // tag instead of keeping the previous one.
                init(viewTag)
                this.playableIndex = playableIndex
            }
    }
}

class OnStreamChangeEvent private constructor() : Event<OnStreamChangeEvent>() {
    private var streamIndex = 0

    override fun getEventName() = EVENT_ON_STREAM_CHANGE

    override fun getEventData(): WritableMap = Arguments.createMap().apply {
        putInt("streamIndex", streamIndex)
    }

    override fun onDispose() {
        pool.release(this)
    }

    companion object {
        private val pool = Pools.SynchronizedPool<OnStreamChangeEvent>(PLAYER_EVENTS_POOL_SIZE)

        fun obtain(viewTag: Int, streamIndex: Int): OnStreamChangeEvent =
            (pool.acquire() ?: OnStreamChangeEvent()).apply {
                init(viewTag)
                this.streamIndex = streamIndex
            }
    }
}

class OnProgressEvent private constructor() : Event<OnProgressEvent>() {
    /**
     * Both values are sent exactly as given to obtain, with no unit conversion in the event
     * itself.
     */
    private var positionSeconds = 0.0
    private var durationSeconds = 0.0

    override fun getEventName() = EVENT_ON_PLAYBACK_PROGRESS

    override fun getEventData(): WritableMap = Arguments.createMap().apply {
        putDouble("positionSeconds", positionSeconds)
        putDouble("durationSeconds", durationSeconds)
    }

    override fun onDispose() {
        pool.release(this)
    }

    companion object {
        private val pool = Pools.SynchronizedPool<OnProgressEvent>(PLAYER_EVENTS_POOL_SIZE)

        fun obtain(viewTag: Int, positionSeconds: Double, durationSeconds: Double): OnProgressEvent =
            (pool.acquire() ?: OnProgressEvent()).apply {
                init(viewTag)
                this.positionSeconds = positionSeconds
                this.durationSeconds = durationSeconds
            }
    }
}

class OnIsPlayingChangeEvent private constructor() : Event<OnIsPlayingChangeEvent>() {
    private var isPlaying = false

    override fun getEventName() = EVENT_ON_IS_PLAYING_CHANGE

    override fun getEventData(): WritableMap = Arguments.createMap().apply {
        putBoolean("isPlaying", isPlaying)
    }

    override fun onDispose() {
        pool.release(this)
    }

    companion object {
        private val pool = Pools.SynchronizedPool<OnIsPlayingChangeEvent>(PLAYER_EVENTS_POOL_SIZE)

        fun obtain(viewTag: Int, isPlaying: Boolean): OnIsPlayingChangeEvent =
            (pool.acquire() ?: OnIsPlayingChangeEvent()).apply {
                init(viewTag)
                this.isPlaying = isPlaying
            }
    }
}

class OnPlaybackStateChangeEvent private constructor() : Event<OnPlaybackStateChangeEvent>() {
    /**
     * Holds the strings that reactStateFor returns: idle, ready, ended or buffering.
     */
    private var playbackState = ""

    override fun getEventName() = EVENT_ON_PLAYBACK_STATE_CHANGE

    override fun getEventData(): WritableMap = Arguments.createMap().apply {
        putString("playbackState", playbackState)
    }

    override fun onDispose() {
        pool.release(this)
    }

    companion object {
        private val pool = Pools.SynchronizedPool<OnPlaybackStateChangeEvent>(PLAYER_EVENTS_POOL_SIZE)

        fun obtain(viewTag: Int, playbackState: String): OnPlaybackStateChangeEvent =
            (pool.acquire() ?: OnPlaybackStateChangeEvent()).apply {
                init(viewTag)
                this.playbackState = playbackState
            }
    }
}
