/*
 * Wraps a Media3 player as a ForwardingPlayer and, through its Player.Listener callbacks, turns
 * playback-state, error, media-item and metadata events into a PlayerStateHandler state, which is
 * then passed on to the registered StateChangeListeners. Player events go into a
 * DefaultAnalyticsCollector, which feeds a PlaybackStatsListener; setPlayerAnalytics hands that
 * listener to a KinesisManager, which it creates once. Heartbeats come from a repeating Timer set
 * up by startAnalytics, and also on cleanup, on going inactive and on content completion. While
 * playback is active, a main-looper Handler reruns updateProgress every 500 ms to report playback
 * time and to save a resume position.
 */
package com.brivaza.bfsdk.player.forwardingplayer

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.cast.CastPlayer
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.Clock
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
import androidx.media3.extractor.metadata.id3.TextInformationFrame

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.adapters.Timer
import com.brivaza.bfsdk.clientapi.StatusCode
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.models.vmap.KinesisInfo
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.PlayerState
import com.brivaza.bfsdk.player.kinesis.v7.KinesisManager
import com.brivaza.bfsdk.player.listeners.StateChangeListener

import kotlin.math.max

/**
 * savePlayerCurrentPosition receives a resume position in ms, where 0 clears it; onPostAlert
 * receives the alert codes derived from HTTP 403 playback errors.
 */
open class BFForwardingPlayer(
    val player: Player,
    val savePlayerCurrentPosition: (current: Long) -> Unit = {},
    private val onPostAlert: (alert: BFAlertCode) -> Unit,
) : ForwardingPlayer(player), Player.Listener {

    // Heartbeat period of 60 s, used when there is no KinesisManager or it gives no interval.
    private val defaultAnalyticsHeartbeatIntervalInMs = 60_000L
    // Listeners are called in list order; addStateChangeListener inserts at index 0, so the most
    // recently added listener hears a change first.
    private val stateChangeListeners = ArrayList<StateChangeListener>()
    private val analyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)
    // Bound to the main looper, so the progress loop and its removal both run on the main thread.
    private val actionHandler = Handler(Looper.getMainLooper())
    private var analyticsHeartBeatTimer: Timer? = null
    // Set true by seekToDefaultPosition and set false by seekBack and pause.
    private var isAtLivePosition = false
    // Stays null until setPlayerAnalytics; every use is null-safe, so analytics calls do nothing
    // before then and after cleanup.
    private var kinesisManager: KinesisManager? = null
    // Created with history kept and no callback; it receives events only through
    // analyticsCollector.
    private val playbackStatsListener = PlaybackStatsListener(true, null)

    // Holds the state in force when an ad break began, so endLinearAdBreak can restore it.
    private var preAdState: PlaybackState? = null
    val playerType: String = if (this.player is CastPlayer) {
        "CastPlayer"
    } else {
        "ExoPlayer"
    }
    // Starting state: no media type and Idle playback, with the remaining fields given
    // positionally.
    internal val playerStateHandler: PlayerStateHandler =
        PlayerStateHandler(PlayerState(
            MediaType.Nothing,
            false,
            0L,
            false,
            true,
            PlaybackState.Idle,
            0,
            false,
            0.0f,
            0.0f,
            null,
        ))

    private var onMetaDataUpdate: (value: String) -> Unit = {}

    init {
        // The collector is bound to the player and its application looper, the stats listener
        // subscribes to it, and then it is registered on the player, so events flow player →
        // collector → stats listener.
        analyticsCollector.setPlayer(
            player,
            player.applicationLooper
        )
        analyticsCollector.addListener(playbackStatsListener)
        player.addListener(analyticsCollector)

        // Every state change recorded by the handler is relayed to each registered listener with
        // its old and new values.
        playerStateHandler.setOnStateChange { old, new ->
            for (listener in stateChangeListeners) {
                listener.onStateChange(old, new)
            }
        }
    }

    // stop runs first and also halts the timer; a final heartbeat goes out before the manager is
    // dropped, so the last interval is reported. Because kinesisManager becomes null, a later
    // setPlayerAnalytics can create a new one.
    fun cleanup() {
        this.stop()
        this.kinesisManager?.heartBeat()
        kinesisManager = null
        analyticsHeartBeatTimer?.stopTimer()
        analyticsHeartBeatTimer = null
        clearMediaItems()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        this.playerStateHandler.setIsCurrentlyPlaying(isPlaying)
        this.kinesisManager?.onIsPlayingChanged(isPlaying)
    }

    // Computed from the playback state, playWhenReady and the suppression reason, using the same
    // condition as the no-argument onIsPlayingChanged.
    override fun isPlaying(): Boolean {
        return (playbackState == STATE_READY
              && playWhenReady
              && playbackSuppressionReason == PLAYBACK_SUPPRESSION_REASON_NONE)
    }

    // Starts the 500 ms progress loop when playback becomes active and removes it otherwise, then
    // pushes the result to the state handler and analytics.
    fun onIsPlayingChanged() {
        val isCurrentlyPlaying =
            playbackState == STATE_READY
                    && playWhenReady
                    && playbackSuppressionReason == PLAYBACK_SUPPRESSION_REASON_NONE

        if (isCurrentlyPlaying) {
            actionHandler.postDelayed(updateProgressAction, 0)
        } else {
            actionHandler.removeCallbacks(updateProgressAction)
        }
        this.playerStateHandler.setIsCurrentlyPlaying(isCurrentlyPlaying)
        this.kinesisManager?.onIsPlayingChanged(isCurrentlyPlaying)
    }

    // The playing condition is recomputed only when the playback state or playWhenReady changed
    // within this batch of events.
    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)
        if (events.containsAny(
                Player.EVENT_PLAYBACK_STATE_CHANGED,
                Player.EVENT_PLAY_WHEN_READY_CHANGED,
            )
        ) {
            onIsPlayingChanged()
        }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super.onTimelineChanged(timeline, reason)
        updateFromTimeline(timeline)
    }

    // Stops heartbeats and progress updates and sends a final heartbeat, but keeps the manager so
    // that setPlayerIsActive can resume.
    fun setPlayerIsInActive() {
        analyticsHeartBeatTimer?.stopTimer()
        analyticsHeartBeatTimer = null
        actionHandler.removeCallbacks(updateProgressAction)
        kinesisManager?.heartBeat()
    }

    // Only Content restarts analytics; other media types leave the heartbeat timer stopped.
    fun setPlayerIsActive(playerState: PlayerState) {
        if (playerState.mediaType == MediaType.Content)
        {
            startAnalytics()
        }
    }

    fun setPlayerAnalytics(
        playerUUID: String,
        os: String,
        vmap: VMAP,
        broadcast: BroadcastInfo,
        limits: AppAuthLimits?,
        appName: String,
        appVersionName: String
    ) {
        // Runs at most once: later calls return here even when their arguments differ.
        if (kinesisManager != null)
        {
            return
        }
        kinesisManager = KinesisManager.createAnalytics(
            playerUUID, os, vmap, broadcast, limits, playbackStatsListener, appName, appVersionName
        )
        kinesisManager?.playerLoaded()
        Log.e("PlayerManager", "Created analytics for ${this.playerType}: ${kinesisManager.toString()}")
    }

    fun updateKinesisInfo(kinesisInfo: KinesisInfo) {
        kinesisManager?.updateKinesisInfo(kinesisInfo)
    }

    private var updateProgressAction = Runnable { updateProgress() }

    // Each run reposts itself, so the loop continues until removeCallbacks. With duration 600000
    // and position 590000, remaining is 10000, which is under 20000, so 0 is saved and the next
    // start begins at the top. At position 300000, 300000 is saved.
    fun updateProgress() {
        val playerState = playerStateHandler.playerState
        updateFromTimeline()
        actionHandler.postDelayed(updateProgressAction, 500)

        if((currentPosition > 5) && (playerState.mediaType == MediaType.Content) && !this.isCurrentMediaItemLive) {
            val remaining = max(0L, duration - currentPosition)
            if (remaining < 20_000) {
                savePlayerCurrentPosition(0)
            } else {
                savePlayerCurrentPosition(currentPosition)
            }
        }
    }

    // Uses the supplied timeline or the player's current one, and skips an empty timeline.
    // Position is converted to seconds and truncated, so 12345 ms is reported as 12.
    private fun updateFromTimeline(timeline: Timeline? = null) {
        val currentTimeline = timeline ?: this.player.currentTimeline
        if (currentTimeline.isEmpty) {
            return
        }
        val progress = currentPosition / 1000.0f
        val playerState = playerStateHandler.playerState

        if(playerState.mediaType == MediaType.Content)
        {
            this.kinesisManager?.onPlaybackTimeChange(progress.toLong())
        }
    }

    // Returns early on an unchanged state, so listeners never receive a change with equal old and
    // new values.
    fun setState(newState: PlaybackState) {
        val playerState = this.playerStateHandler.playerState

        BFLog.debug("PlayerManager", "PlayerState Changed ${playerState.playbackState} -> $newState")

        if (newState == playerState.playbackState) {
            return
        }
        playerState.playbackState
        this.playerStateHandler.setPlaybackState(newState)

        // On completion of content, a heartbeat is sent and queued messages are flushed. The
        // resume position is cleared only when under 5 ms remain.
        if (newState == PlaybackState.Complete) {
            when (playerState.mediaType) {
                MediaType.Content -> {
                    this@BFForwardingPlayer.kinesisManager?.heartBeat()
                    this@BFForwardingPlayer.kinesisManager?.sendMessages()

                    val remaining = max(0L, this@BFForwardingPlayer.player.duration - this@BFForwardingPlayer.player.currentPosition)
                    if (remaining < 5) {
                        this.savePlayerCurrentPosition(0)
                    }
                }
                else -> {}
            }
        }
    }

    // Maps Media3 states onto PlaybackState.
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(this.playbackState)
        val playerState = this.playerStateHandler.playerState

        BFLog.debug("PlayerManager", "onPlaybackStateChanged $playbackState")
        when (playbackState) {
            Player.STATE_IDLE -> {
                // IDLE never overwrites Error or Blocked, so the failure state stays visible after
                // the player drops to idle; a CastPlayer's IDLE is ignored as well.
                if ((playerState.playbackState == PlaybackState.Error)
                    || (playerState.playbackState == PlaybackState.Blocked)) {
                    return
                }
                BFLog.debug("PlayerManager", "ExoPlayer state changed: IDLE")
                if (player is CastPlayer) {
                    return
                }
                this.setState(PlaybackState.Idle)
            }
            Player.STATE_BUFFERING -> {
                BFLog.debug("PlayerManager", "ExoPlayer state changed: BUFFERING")
                this.setState(PlaybackState.Buffering)
            }
            Player.STATE_READY -> {
                BFLog.debug("PlayerManager", "ExoPlayer state changed: READY (playWhenReady: $playWhenReady)")
                this.setState(PlaybackState.Playing)
            }
            Player.STATE_ENDED -> {
                BFLog.debug("PlayerManager", "ExoPlayer state changed: ENDED")
                // ENDED counts as Complete only while the playlist still has items.
                if (mediaItemCount > 0) {
                    this.setState(PlaybackState.Complete)
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)

        // The previous error text is cleared first; only HTTP 403 responses get a specific message
        // and alert, and every other error just becomes Error.
        this.playerStateHandler.setErrorMessage(null)

        val cause = error.cause
        if (cause is HttpDataSource.InvalidResponseCodeException) {
            val responseCode = cause.responseCode
            val errMsg = String(cause.responseBody, Charsets.UTF_8)

            Log.w("PlayerManager", errMsg)

            if(responseCode == StatusCode.FORBIDDEN) {
                // Order matters: a body that contains both "logged" and "PPV" yields the
                // not-logged-in alert. A 403 that matches no known text is reported as a geo
                // block.
                if( (errMsg == "You must be logged in to view PPV content.")
                    || errMsg.contains("logged")) {
                    this.onPostAlert(BFAlertCode.userCurrentlyNotLoggedIn)
                    this.playerStateHandler.setValues(errorMessage = "You must be logged in to view PPV content.", playbackState = PlaybackState.Error)
                }
                else if(errMsg.contains("PPV")) {
                    this.onPostAlert(BFAlertCode.userDoesNotHaveAccessToContent)
                    this.playerStateHandler.setValues(errorMessage = "User does not have access to this broadcast", playbackState = PlaybackState.Error)
                }
                else if(errMsg.contains("Signature invalid")) {
                    this.onPostAlert(BFAlertCode.signitureInvalid)
                    this.playerStateHandler.setValues(errorMessage = "Player error: Signature invalid", playbackState = PlaybackState.Error)
                }
                else {
                    this.onPostAlert(BFAlertCode.geoBlockFailedToGetM3U8)
                    this.playerStateHandler.setValues(errorMessage = "Sorry, but some regions have been blocked from being able to access this content.", playbackState = PlaybackState.Error)
                }
            }
        }

        // In the 403 branches, setValues has already written Error, so this call finds the state
        // unchanged and returns early.
        this.setState(PlaybackState.Error)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        super.onMediaItemTransition(mediaItem, reason)

        if (mediaItem == null) {
            return
        }

        // Items without a tag are ignored; the tag's string selects the phase of the stream.
        if (mediaItem.playbackProperties?.tag == null) {
            return
        }
        val playerState = this.playerStateHandler.playerState
        when(mediaItem.playbackProperties?.tag.toString()) {
            "network_id" -> {
                this.playerStateHandler.setValues(mediaType = MediaType.NetworkId, currentItemIndex = 0)
                Log.i("PlayerManager", "KEY_NETWORK_ID_TAG DETECTED")
            }

            "source_content" -> {
                this.startAnalytics()

                // With a real start position not yet applied, the player seeks once and
                // didSeekToStartPosition prevents a repeat. For example, 90000 means seek to 90 s
                // on the first transition only. A value of -1 goes to the default (live) position;
                // anything else just marks the item as Content.
                if((playerState.sourceStartPositionMs != C.TIME_UNSET) && (!playerState.didSeekToStartPosition) && (playerState.sourceStartPositionMs != -1L)) {
                    this.seekTo(playerState.sourceStartPositionMs)
                    this.playerStateHandler.setValues(mediaType = MediaType.Content, didSeekToStartPosition = true, currentItemIndex = 1)
                }
                else if(playerState.sourceStartPositionMs == -1L) {
                    this.seekToDefaultPosition()
                    this.playerStateHandler.setValues(mediaType = MediaType.Content, currentItemIndex = 1)
                }
                else {
                    this.playerStateHandler.setValues(mediaType = MediaType.Content, currentItemIndex = 1)
                }

                Log.i("PlayerManager", "KEY_SOURCE_CONTENT_TAG DETECTED")

            }
        }
    }

    override fun onMetadata(metadata: Metadata) {
        super.onMetadata(metadata)

        // Forwards the value of each ID3 text frame, in order; other entry types are skipped.
        for (i in 0 until metadata.length()) {
            val entry = metadata[i]
            if (entry is TextInformationFrame) {
                this.onMetaDataUpdate(entry.value)
            }
        }

    }

    // The heartbeat timer follows stop and prepare, so heartbeats pause while the player is
    // stopped.
    override fun stop() {
        super.stop()
        analyticsHeartBeatTimer?.stopTimer()
    }

    override fun prepare() {
        super.prepare()
        analyticsHeartBeatTimer?.startTimer()
    }

    fun beginLinearAdBreak() {
        // The guard keeps a repeated call from saving AdPlaying as the state to restore.
        if(this.playerStateHandler.playerState.playbackState != PlaybackState.AdPlaying) {
            preAdState = this.playerStateHandler.playerState.playbackState
            this.setState(PlaybackState.AdPlaying)
        }
    }

    fun endLinearAdBreak() {
        if(this.playerStateHandler.playerState.playbackState == PlaybackState.AdPlaying) {
            // Falls back to Unset when no state was saved before the break.
            this.setState(preAdState ?: PlaybackState.Unset)
        }
    }

    fun addStateChangeListener(listener: StateChangeListener) {
        // A listener already in the list is not added again.
        if(!stateChangeListeners.contains(listener)) {
            stateChangeListeners.add(0, listener)
        }
    }

    fun setOnMetaDataUpdate(onUpdate: (value: String) -> Unit = {}) {
        this.onMetaDataUpdate = onUpdate
    }

       // Informs the analytics collector after the seek is issued, so playback stats record it.
       override fun seekTo(positionMs: Long) {
        super.seekTo(positionMs)
        analyticsCollector.notifySeekStarted()
    }

    override fun seekToDefaultPosition() {
        super.seekToDefaultPosition()
        this.isAtLivePosition = true
    }

    override fun seekBack() {
        super.seekBack()
        this.isAtLivePosition = false
    }

    override fun pause() {
        super.pause()
        this.isAtLivePosition = false
    }

    // Private functions

    private fun startAnalytics() {
        // Flushes a heartbeat for the interval that is ending, then replaces the timer so that
        // only one repeats. The interval comes from the manager when one exists; otherwise it is
        // 60 s.
        kinesisManager?.heartBeat()
        analyticsHeartBeatTimer?.stopTimer()
        analyticsHeartBeatTimer = null

        val interval = kinesisManager?.heartBeatIntervalInMs?.toLong() ?: defaultAnalyticsHeartbeatIntervalInMs
        analyticsHeartBeatTimer = Timer(interval, Timer.INFINITE_DURATION, object : Timer.TimerCallback() {
            override fun onTick() {
                kinesisManager?.heartBeat()
            }
        }, false)
    }

}
