/*
 * Shows a Media3 player inside a React Native view and reports its state back to JavaScript. The
 * player is not owned here: it is looked up on each access through the service connection
 * registered under `connectionID` in `ServiceConnectionManager`. Setting `connectionID` starts
 * observing that connection's binding LiveData. Once it reports bound, the SDK listeners are
 * installed and the player is attached to the `PlayerView`. SDK callbacks, Media3
 * `Player.Listener` callbacks and a 500 ms progress loop are all turned into React events through
 * the `UIManagerModule` event dispatcher. Seek, play, rate and text-track calls silently do
 * nothing until a player can be resolved.
 */
package com.elritec.jarvis.vcloud

import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.media3.common.C
import androidx.media3.common.C.TRACK_TYPE_TEXT
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.ui.PlayerView
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BFAlertCodes
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.player.PlayerState
import com.brivaza.bfsdk.player.listeners.PlayerEventListener
import com.brivaza.bfsdk.player.listeners.StateChangeListener
import com.brivaza.bfsdk.player.ui.OverlayData
import com.brivaza.bfsdk.service.BFPlayerServiceConnection
import com.brivaza.bfsdk.service.BindingInfo
import com.elritec.jarvis.playback.OnIsPlayingChangeEvent
import com.elritec.jarvis.playback.OnPlaybackStateChangeEvent
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule

/**
 * Delay in milliseconds between progress events while the loop in `updatePlaybackProgress(true)`
 * is running.
 */
const val PROGRESS_UPDATE_INTERVAL_MIL = 500L

class VCloudPlayerView(
    private val context: ThemedReactContext,
    private val lifecycleOwner: LifecycleOwner,
) : FrameLayout(context), LifecycleEventListener, Player.Listener {
    private val playerView = PlayerView(context)
    /**
     * Null when the UI manager module is not found, in which case every emit method below drops
     * its event because each uses `?.`.
     */
    private val eventDispatcher = context.getNativeModule(UIManagerModule::class.java)?.eventDispatcher
    private val stateChangeListener = object : StateChangeListener {
        override fun onStateChange(previousState: PlayerState, currentState: PlayerState) {
            // Only the new state is forwarded; the previous state is discarded.
            emitPlaybackStateEvent(currentState.playbackState)
        }
    }

    private val playerEventListener = object : PlayerEventListener {
        override fun postValue(forId: Int, value: Boolean) { }

        // The alert is formatted into text by the SDK and sent together with its numeric code.
        override fun postAlert(alert: BFAlertCode) {
            val alertMessage = BFAlertCodes.formatErrorMessage(alert, false)
            emitPlayerAlertEvent(alert, alertMessage)
        }

        override fun postOverlayData(overlayData: OverlayData?) {
            // A null `overlayData` still emits an event, with both fields null.
            emitOverlayEvent(isLoading = overlayData?.isLoading, message = overlayData?.message)
        }
    }
    /**
     * Kept in a field so `removeCallbacks` can match the same instance; it passes `repeat = true`,
     * so each run schedules the next one.
     */
    private val updatePlaybackProgressRunnable = Runnable { updatePlaybackProgress(true) }

    var connectionID: String? = null
        set(value) {
            field = value
            // Each assignment registers the observer again; nothing happens while the connection
            // cannot be found.
            configureServiceConnection()
        }
    var broadcastInfo: BroadcastInfo? = null
        set(value) {
            field = value
            // Only re-runs the connection setup; the value itself is not read elsewhere in this
            // class.
            configureServiceConnection()
        }

    var selectedTextTrackID: String? = null
        set(value) {
            field = value
            // The selection is reapplied right away, but it has no effect until a player exists.
            configureTextTrack()
        }
    /**
     * Only "off" and "on" are handled in `configureTextTrack`; any other value leaves the track
     * selection unchanged.
     */
    var textTrackBehavior: String = "off"
        set(value) {
            field = value
            configureTextTrack()
        }

    init {
        addView(playerView)
        // Gives the view host resume, pause and destroy callbacks; this is undone in
        // `onViewReleased`.
        context.addLifecycleEventListener(this)
    }

    private val player: Player?
        get() {
            // Resolved on every access, so it is null until `connectionID` maps to a connection
            // that has a media session.
            return serviceConnection()?.mediaSession?.player
        }

    private val observer = object : Observer<BindingInfo> {
        override fun onChanged(bindingInfo: BindingInfo) {
            val serviceConnection = serviceConnection() ?: return
            // An unbound update does nothing, so listeners installed by an earlier bind stay in
            // place.
            if (bindingInfo.isBound) {
                serviceConnection.setStateChangeListener(stateChangeListener)
                serviceConnection.setPlayerEventListener(playerEventListener)
                configurePlayer()
            }
        }
    }

    private fun configureServiceConnection() {
        val serviceConnection = serviceConnection() ?: return
        // LiveData delivers only while `lifecycleOwner` is at least started, and it sends the
        // current binding value when the observer becomes active.
        serviceConnection.serviceBindingInfoLiveData.observe(lifecycleOwner, observer)
    }

    private fun configurePlayer() {
        val player = player ?: return
        // Reassigning only on change avoids resetting the view when a repeated bind delivers the
        // same player.
        if (playerView.player != player) {
            playerView.player = player

            // Hide the built-in playback controls.
            playerView.useController = false
        }

        // Starts or restarts the progress loop as soon as a player is attached.
        updatePlaybackProgress(true)
        player.addListener(this)
    }

    private fun configureTextTrack() {
        val player = this.player ?: return
        when (textTrackBehavior) {
            "off" -> {
                // Disable text tracks.
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(TRACK_TYPE_TEXT, true)
                    .build()
            }

            "on" -> {
                // With "on" but no selected ID, the current selection is left as it is.
                val textTrackId = selectedTextTrackID ?: return
                val currentTextTrack =
                    player.currentTracks.groups.firstOrNull { group -> group.type == TRACK_TYPE_TEXT }
                val currentTextTrackId = currentTextTrack?.mediaTrackGroup?.id
                if (currentTextTrack != null && currentTextTrackId == textTrackId) {
                    // Enable text tracks.
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .addOverride(TrackSelectionOverride(currentTextTrack.mediaTrackGroup, 0))
                        .setTrackTypeDisabled(TRACK_TYPE_TEXT, false)
                        .build()
                }
            }
        }
    }

    fun seekTo(positionSeconds: Double) {
        val player = this.player ?: return

        // An unknown duration counts as 0, so any positive request then seeks to 0. With a 120 s
        // duration, 150.5 seeks to 120000 ms and 30.25 seeks to 30250 ms.
        val contentDuration = getContentDurationSec() ?: 0L
        if (positionSeconds > contentDuration) {
            player.seekTo(contentDuration * 1000)
        } else {
            player.seekTo((positionSeconds * 1000).toLong())
        }
    }

    fun setIsPlaying(isPlaying: Boolean) {
        if (isPlaying) {
            player?.play()
            player?.playWhenReady = true
        } else {
            player?.pause()
        }
    }

    fun setPlaybackRate(playbackRate: Float) {
        player?.setPlaybackSpeed(playbackRate)
    }

    /**
     * Registers the observer again in case it was removed, and resumes the progress loop that was
     * stopped on pause.
     */
    override fun onHostResume() {
        configureServiceConnection()
        updatePlaybackProgress(true)
    }

    override fun onHostPause() {
        // Stops the progress loop while the host is paused, so no events are posted in the
        // background.
        stopUpdatingPlaybackProgress()
    }

    override fun onHostDestroy() {
        stopUpdatingPlaybackProgress()

        val serviceConnection = serviceConnection() ?: return
        // Only the observer is removed here; the player and SDK listeners stay attached until
        // `onViewReleased`.
        serviceConnection.serviceBindingInfoLiveData.removeObserver(observer)
    }

    fun onViewReleased() {
        context.removeLifecycleEventListener(this)

        val serviceConnection = serviceConnection() ?: return
        serviceConnection.serviceBindingInfoLiveData.removeObserver(observer)
        // The player and the connection no longer report to a released view.
        serviceConnection.mediaSession?.player?.removeListener(this)
        serviceConnection.removeStateChangeListener(stateChangeListener)
        serviceConnection.removePlayerEventListener(playerEventListener)
    }

    private fun emitPlaybackStateEvent(playbackState: PlaybackState) {
        // Each event is addressed to this view's `id`, so JavaScript receives it on the matching
        // component.
        eventDispatcher?.dispatchEvent(OnPlaybackStateChangeEvent.obtain(id, playbackState.toReactState()))
    }

    private fun emitTextTracksEvent(selectableTracks: List<OnTextTracksChangeEvent.Track>) {
        eventDispatcher?.dispatchEvent(OnTextTracksChangeEvent.obtain(id, selectableTracks))
    }

    private fun emitPlayerAlertEvent(
        code: BFAlertCode,
        message: String,
    ) {
        eventDispatcher?.dispatchEvent(OnPlayerAlertEvent.obtain(id, code.code, message))
    }

    private fun emitIsPlayingEvent(isPlaying: Boolean) {
        eventDispatcher?.dispatchEvent(OnIsPlayingChangeEvent.obtain(id, isPlaying))
    }

    private fun emitOverlayEvent(
        isLoading: Boolean?,
        message: String?,
    ) {
        eventDispatcher?.dispatchEvent(OnOverlayChangeEvent.obtain(id, isLoading, message))
    }

    private fun emitPlaybackProgressEvent(
        startPositionSeconds: Long,
        positionSeconds: Long,
        durationSeconds: Long,
    ) {
        eventDispatcher?.dispatchEvent(
            OnProgressEvent.obtain(
                id,
                startPositionSeconds,
                positionSeconds,
                durationSeconds,
            ),
        )
    }

    private fun serviceConnection(): BFPlayerServiceConnection? {
        // Returns null without a `connectionID`; otherwise the result depends on the manager
        // having a connection registered under that ID.
        val connectionID = connectionID ?: return null
        return ServiceConnectionManager.getServiceConnection(connectionID)
    }

    private fun stopUpdatingPlaybackProgress() {
        removeCallbacks(updatePlaybackProgressRunnable)
    }

    private fun updatePlaybackProgress(repeat: Boolean = false) {
        // The next run is scheduled before the player is read, so the loop keeps polling even
        // while no player exists. Removing any pending run first stops the loops from stacking
        // when both resume and `configurePlayer` start one.
        if (repeat) {
            removeCallbacks(updatePlaybackProgressRunnable)
            postDelayed(
                updatePlaybackProgressRunnable,
                PROGRESS_UPDATE_INTERVAL_MIL,
            )
        }

        val player = this.player ?: return
        val positionMs = player.currentPosition
        // Truncates to whole seconds; for example, 12999 ms becomes 12.
        val positionSeconds = (positionMs / 1000f).toLong()

        val contentDurationSec = getContentDurationSec() ?: 0L
        // An empty timeline produces no progress event at all.
        if (player.currentTimeline.getFirstWindowIndex(false) != C.INDEX_UNSET) {
            val window = Timeline.Window()
            player.currentTimeline.getWindow(player.currentMediaItemIndex, window)
            emitPlaybackProgressEvent(
                startPositionSeconds = window.positionInFirstPeriodMs / 1000L,
                positionSeconds = positionSeconds,
                durationSeconds = contentDurationSec,
            )
        }
    }

    /**
     * Returns null when there is no player or the timeline is empty.
     */
    private fun getContentDurationSec(): Long? {
        val player = this.player ?: return null
        return if (player.currentTimeline.getFirstWindowIndex(false) != C.INDEX_UNSET) {
            val window = Timeline.Window()
            player.currentTimeline.getWindow(player.currentMediaItemIndex, window)

            // For live items, the window's default position is reported in seconds instead of a
            // duration.
            if (player.isCurrentMediaItemLive) {
                window.defaultPositionMs / 1000
            } else {
                // Media3 marks an unknown duration with a negative value, which is clamped to 0.
                // For example, 95400 ms becomes 95.
                window.durationMs.coerceAtLeast(0) / 1000
            }
        } else {
            null
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        super.onTracksChanged(tracks)
        // Each text group becomes one entry with its ID, selection flag and the language of its
        // first format. The first language field falls back to an empty string, and the second
        // stays nullable.
        emitTextTracksEvent(
            tracks.groups
                .filter { it.type == TRACK_TYPE_TEXT }
                .map { group ->
                    OnTextTracksChangeEvent.Track(
                        group.mediaTrackGroup.id,
                        group.isSelected,
                        group.getTrackFormat(0).language ?: "",
                        group.getTrackFormat(0).language,
                    )
                },
        )
    }

    override fun onTimelineChanged(
        timeline: Timeline,
        @Player.TimelineChangeReason reason: Int,
    ) {
        super.onTimelineChanged(timeline, reason)
        // Called without `repeat`, so it emits one extra progress event and leaves the polling
        // schedule unchanged.
        updatePlaybackProgress()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        emitIsPlayingEvent(isPlaying)
    }
}
