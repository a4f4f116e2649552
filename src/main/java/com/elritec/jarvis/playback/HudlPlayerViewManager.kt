/*
 * Registers the HudlPlayerView native component with React Native. It creates and releases views
 * and declares which player events JavaScript can subscribe to. Each React prop maps onto a view
 * property or method, and each setter only converts the JavaScript value before handing it to the
 * view. The conversions are Double to Int or Float, strings to PlaybackMode, and maps to
 * ComplexPlayable or PlayerPlugins.
 */
package com.elritec.jarvis.playback

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class HudlPlayerViewManager : SimpleViewManager<HudlPlayerView>() {
    override fun getName() = "HudlPlayerView"

    override fun createViewInstance(reactContext: ThemedReactContext): HudlPlayerView {
        return HudlPlayerView(reactContext)
    }

    override fun onDropViewInstance(view: HudlPlayerView) {
        // release runs before super so the view does its own cleanup before the framework drops
        // the instance.
        view.release()
        super.onDropViewInstance(view)
    }

    /**
     * Error and warning events are direct, so only the player view's own handler receives them.
     * The events in the bubbling map below also propagate to ancestors.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return MapBuilder.builder<String, Any>()
                .putDirectEvent(EVENT_ON_PLAYBACK_ERROR)
                .putDirectEvent(EVENT_ON_PLAYER_WARNING)
                .build()
    }

    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any>? {
        return MapBuilder.builder<String, Any>()
                .putBubblingEvent(EVENT_ON_PLAYBACK_PROGRESS)
                .putBubblingEvent(EVENT_ON_PLAYBACK_STATE_CHANGE)
                .putBubblingEvent(EVENT_ON_PLAYABLE_CHANGE)
                .putBubblingEvent(EVENT_ON_STREAM_CHANGE)
                .putBubblingEvent(EVENT_ON_VIDEO_SIZE_CHANGE)
                .putBubblingEvent(EVENT_ON_IS_PLAYING_CHANGE)
                .build()
    }

    /**
     * Sets a map containing a key "playables", which is an array of complex playables, and
     * "defaultPlayableIndex", which is the index of the default playable.
     */
    @ReactProp(name = "playables")
    fun setPlayables(view: HudlPlayerView, playablesWithMeta: ReadableMap) {
        // A map without a playables array changes nothing on the view, including the default
        // index.
        val playables = playablesWithMeta.getArray("playables") ?: return
        val defaultPlayableIndex = playablesWithMeta.getInt("defaultPlayableIndex")

        val complexPlayables = ComplexPlayable.from(playables)

        view.defaultPlayableIndex = defaultPlayableIndex
        // An empty parse result becomes null, for example when every playable lacked streams, so
        // the view never receives an empty list.
        view.playables = complexPlayables.ifEmpty { null }
    }

    /**
     * Sets the native plugins to load up PlayerView with.
     */
    @ReactProp(name = "nativePlugins")
    fun setNativePlugins(view: HudlPlayerView, plugins: ReadableMap) {
        // toHashMap turns the ReadableMap into plain Kotlin values before PlayerPlugins.from reads
        // them.
        val additionalPlugins = PlayerPlugins.from(plugins.toHashMap())
        view.plugins = additionalPlugins
    }

    @ReactProp(name = "isPlaying")
    fun setIsPlaying(view: HudlPlayerView, isPlaying: Boolean) {
        view.isPlaying = isPlaying
    }

    @ReactProp(name = "isMuted")
    fun setIsMuted(view: HudlPlayerView, isMuted: Boolean) {
        view.isMuted = isMuted
    }

    @ReactProp(name = "playbackRate")
    fun setPlaybackRate(view: HudlPlayerView, playbackRate: Double) {
        view.playbackRate = playbackRate.toFloat()
    }

    @ReactProp(name = "positionUpdatesPerSecond")
    fun setPositionUpdatesPerSecond(view: HudlPlayerView, positionUpdatesPerSecond: Double) {
        // The fractional part is truncated, so 2.9 updates per second becomes 2.
        view.positionUpdatesPerSecond = positionUpdatesPerSecond.toInt()
    }

    @ReactProp(name = "playbackMode")
    fun setPlaybackMode(view: HudlPlayerView, playbackMode: String) {
        // Only the exact string loop-playable selects LoopPlayable, and any other value, including
        // a typo, means PlayAll.
        val playbackMode = when (playbackMode) {
            "loop-playable" -> PlaybackMode.LoopPlayable
            else -> PlaybackMode.PlayAll
        }
        view.playbackMode = playbackMode
    }

    /**
     * Seeks to the given position in seconds, clamped to be non-negative.
     */
    @ReactProp(name = "seekTo")
    fun setSeekTo(view: HudlPlayerView, positionSeconds: Double) {
        view.seekTo(positionSeconds.coerceAtLeast(0.0))
    }

    @ReactProp(name = "activePlayableIndex")
    fun setActivePlayableIndex(view: HudlPlayerView, activePlayableIndex: Double) {
        // JavaScript numbers arrive as Double and are truncated toward zero, so 1.7 selects index
        // 1.
        view.setActivePlayableIndex(activePlayableIndex.toInt())
    }

    @ReactProp(name = "activeStreamIndex")
    fun setActiveStreamIndex(view: HudlPlayerView, activeStreamIndex: Double) {
        view.setActiveStreamIndex(activeStreamIndex.toInt())
    }

    @ReactProp(name = "audioRenderingEnabledAndroid")
    fun setAudioRenderingEnabled(view: HudlPlayerView, enabled: Boolean) {
        view.audioRenderingEnabled = enabled
    }

    @ReactProp(name = "nativeDebugLoggingEnabled")
    fun setNativeDebugLoggingEnabled(view: HudlPlayerView, enable: Boolean) {
        view.nativeDebugLoggingEnabled = enable
    }
}
