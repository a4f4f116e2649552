/*
 * Registers `VCloudPlayerView` with React Native and creates each instance with the current
 * activity as its lifecycle owner. Each JavaScript prop is passed to the matching view setter or
 * method. The player alert is exported as a direct event and every other event as a bubbling one.
 * When React drops a view, its listeners are released before the base class cleans up.
 */
package com.elritec.jarvis.vcloud

import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class VCloudPlayerViewManager : ViewGroupManager<VCloudPlayerView>() {
    override fun getName(): String = "VCloudPlayerView"

    override fun createViewInstance(reactContext: ThemedReactContext): VCloudPlayerView {
        // This cast throws if there is no current activity or if it is not an `AppCompatActivity`.
        val lifecycleOwner = reactContext.currentActivity as AppCompatActivity
        return VCloudPlayerView(reactContext, lifecycleOwner)
    }

    override fun onDropViewInstance(view: VCloudPlayerView) {
        // Detaches the view from the player and the service connection before React discards it.
        view.onViewReleased()
        super.onDropViewInstance(view)
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        // The alert event is delivered only to the view that raised it.
        return MapBuilder.builder<String, Any>()
            .putDirectEvent(EVENT_ON_PLAYER_ALERT)
            .build()
    }

    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> {
        // These events bubble up through the JavaScript component tree.
        return MapBuilder.builder<String, Any>()
            .putBubblingEvent(EVENT_ON_PLAYBACK_PROGRESS)
            .putBubblingEvent(EVENT_ON_PLAYBACK_STATE_CHANGE)
            .putBubblingEvent(EVENT_ON_IS_PLAYING_CHANGE)
            .putBubblingEvent(EVENT_ON_CASTING_CHANGE)
            .putBubblingEvent(EVENT_ON_TEXT_TRACKS_CHANGE)
            .putBubblingEvent(EVENT_ON_OVERLAY_CHANGE)
            .build()
    }

    @ReactProp(name = "connectionID")
    fun setConnectionID(view: VCloudPlayerView, connectionID: String) {
        view.connectionID = connectionID
    }

    @ReactProp(name = "broadcastInfo")
    @Throws(InvalidPropertyTypeException::class, MissingPropertyException::class)
    fun setBroadcastInfo(view: VCloudPlayerView, broadcastInfo: ReadableMap) {
        // If parsing throws, the exception propagates and the view keeps its previous
        // `broadcastInfo`.
        val vcloudBroadcastInfo = parseBroadcastInfo(broadcastInfo)
        view.broadcastInfo = vcloudBroadcastInfo
    }

    @ReactProp(name = "isPlaying")
    fun setIsPlaying(view: VCloudPlayerView, isPlaying: Boolean) {
        view.setIsPlaying(isPlaying)
    }

    @ReactProp(name = "playbackRate")
    fun setPlaybackRate(view: VCloudPlayerView, playbackRate: Double) {
        view.setPlaybackRate(playbackRate.toFloat())
    }

    @ReactProp(name = "seekTo")
    fun setSeekTo(view: VCloudPlayerView, positionSeconds: Double) {
        // Negative positions are clamped to 0; every change to this prop triggers a seek.
        view.seekTo(positionSeconds.coerceAtLeast(0.0))
    }

    @ReactProp(name = "selectedTextTrackID")
    fun setSelectedTextTrackID(view: VCloudPlayerView, selectedTextTrackID: String?) {
        // A null value clears the selected ID, after which "on" leaves the track selection
        // unchanged.
        view.selectedTextTrackID = selectedTextTrackID
    }

    @ReactProp(name = "textTrackBehavior")
    fun setTextTrackBehavior(view: VCloudPlayerView, textTrackBehavior: String) {
        view.textTrackBehavior = textTrackBehavior
    }
}
