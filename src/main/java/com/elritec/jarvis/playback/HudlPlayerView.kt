/*
 * Wraps an ExoPlayer in a React Native view that plays a list of playables, each with several
 * alternative streams, and reports its state back to JavaScript as events. Each prop setter stores
 * its value and calls configurePlayer. Changing the playables, plugins or audio setting tears down
 * and rebuilds the player; the other props only re-apply settings to the existing one. Two
 * disposable groups hold timers: one emits progress while playing and the other polls for a
 * duration while paused. play and pause each clear the other group. Stream and playable lookups
 * depend on each media item carrying its playable index as an Int tag.
 */
package com.elritec.jarvis.playback

import android.os.Handler
import android.util.Log
import android.view.SurfaceView
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.video.VideoSize
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * Registers itself as a host lifecycle listener in init, and as the player's listener each time
 * createPlayer builds a player.
 */
class HudlPlayerView(context: ThemedReactContext) : FrameLayout(context), LifecycleEventListener, Player.Listener {
    private var player: SimpleExoPlayer? = null
    /**
     * Reset to 0 whenever the player is released, then set again by createPlayer, media item
     * transitions and setActivePlayableIndex.
     */
    private var currentPlayableIndex: Int = 0

    /**
     * Set only by onHostPause, so onHostResume restarts playback only after a real pause and not
     * on the first resume.
     */
    private var didHostPause = false
    private val eventEmitter = context.getJSModule<RCTEventEmitter>(RCTEventEmitter::class.java)
    /**
     * When UIManagerModule is absent this is null, and the dispatcher-based events are dropped
     * while the eventEmitter ones are still sent.
     */
    private val eventDispatcher = (context.getNativeModule(UIManagerModule::class.java))?.eventDispatcher

    /**
     * Holds the progress ticker created by play.
     */
    private val whilePlayingDisposables = CompositeDisposable()
    /**
     * Holds the duration poll created by emitVideoDurationOnceItExists.
     */
    private val whilePausedDisposables = CompositeDisposable()

    private val surface = SurfaceView(context)
    /**
     * Captured right after each player is built, so unmuting restores the player's own starting
     * volume rather than a fixed level.
     */
    private var originalVolume : Float = 1.0f

    var playables : List<ComplexPlayable>? = null
        set(value) {
            field = value
            log("setPlayables $value")
            configurePlayer(true)
        }

    var plugins : List<HudlPlayerPlugin> = listOf()
        set(value) {
            field = value
            log("setPlugins $value")
            configurePlayer(true)
        }

    var audioRenderingEnabled: Boolean? = null
        set(value) {
            field = value
            log("setAudioRenderingEnabled $value")
            // The renderers factory is only chosen inside createPlayer, so a changed setting needs
            // a fresh player.
            configurePlayer(true)
        }

    var isMuted: Boolean = false
        set(newIsMuted) {
            field = newIsMuted
            log("setIsMuted $newIsMuted")
            configurePlayer()
        }

    var isPlaying: Boolean = true
        set(newIsPlaying) {
            field = newIsPlaying
            log("setIsPlaying $newIsPlaying")
            configurePlayer()
        }

    var playbackRate = 1f
        set(newPlaybackRate) {
            field = newPlaybackRate
            log("setPlaybackRate $newPlaybackRate")
            configurePlayer()
        }

    /**
     * Read only inside createPlayer, so a new value takes effect only when the player is next
     * recreated.
     */
    var defaultPlayableIndex: Int = 0
        set(newIndex) {
            field = newIndex
        }

    var positionUpdatesPerSecond = 8
        set(newUpdateSpeed) {
            field = newUpdateSpeed
            log("setPositionUpdatesPerSecond $newUpdateSpeed")
            // Clearing the ticker lets the next play() build a new interval with the new period,
            // because play skips setup while the group is non-empty.
            whilePlayingDisposables.clear()
            whilePausedDisposables.clear()
            configurePlayer()
        }

    var playbackMode = DEFAULT_PLAYBACK_MODE
        set(newPlaybackMode) {
            field = newPlaybackMode
            log("setPlaybackMode $newPlaybackMode")
            configurePlayer()
        }

    var nativeDebugLoggingEnabled = false

    init {
        context.addLifecycleEventListener(this)
        addView(surface)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The 1 ms post defers the initial playable, stream and zero-progress events until after
        // attachment. Handler() binds to the calling thread's looper.
        Handler().postDelayed(
            {
                emitPlayableChangeEvent(currentPlayableIndex)
                emitStreamChangeEvent(getActiveStreamIndex())
                emitProgressEvent(0.0, 0.0)
            },
            1
        )
    }

    private fun configurePlayer(forceRecreate: Boolean = false) {
        // Rebuilds when asked to, or when an earlier attempt produced no player. Until both
        // playables and audioRenderingEnabled are set, player stays null and the player calls
        // below do nothing.
        if (forceRecreate || player == null) {
            releasePlayer()
            createPlayer()
        }
        player?.volume = if (isMuted) 0.0f else originalVolume
        player?.setPlaybackSpeed(playbackRate)
        // Only LoopPlayable repeats, and it repeats the current item; every other mode plays
        // through once.
        player?.repeatMode = if (playbackMode == PlaybackMode.LoopPlayable) { Player.REPEAT_MODE_ONE } else { Player.REPEAT_MODE_OFF }
        if (isPlaying) {
            play()
        } else {
            pause()

            // If the video hasn't finished loading yet, try to grab its duration on an interval
            val currentPlayer = player
            // ExoPlayer reports an unknown duration as a non-positive value, so a paused player
            // that is still loading would otherwise never send JavaScript a duration.
            if (currentPlayer != null && currentPlayer.duration <= 0) {
                emitVideoDurationOnceItExists()
            }
        }
    }

    private fun createPlayer() {
        val playables = playables ?: return
        val audioRenderingEnabled = audioRenderingEnabled ?: return
        log("createPlayer")

        // Audio is disabled by building the player with a renderers factory that has no audio renderers.
        player = when(audioRenderingEnabled) {
            true -> SimpleExoPlayer.Builder(context).build()
            false -> SimpleExoPlayer.Builder(context, NoAudioRenderersFactory(context)).build()
        }

        player?.let {
            it.setVideoSurfaceView(surface)
            // Each playable contributes exactly one media item, its default stream, so the
            // player's item index equals the playable index.
            it.setMediaItems(playables.map { playable ->
                playable.streams[playable.defaultStreamIndex]
            })
            it.addListener(this)

            // Attach plugins to the exoplayer instance
            val reactContext = context as? ThemedReactContext
            // Plugins attach only when an activity is available; without one, the player is built
            // with no plugins.
            reactContext?.currentActivity?.let { activity ->
                plugins.forEach { plugin ->
                    plugin.attach(it, activity)
                }
            }

            // Preparing after the listener and plugins are attached means they see the first state
            // changes.
            it.prepare()
        }

        // Save our original player volume so we can return to it if mute is toggled
        originalVolume = player?.volume ?: 1.0f

        // Ensure we select the defaultPlayableIndex on player creation
        val maxPlayableIndex = playables.size - 1
        // Index 0 needs no seek because the player starts on the first item. An out-of-range value
        // falls back to 0; for example, 5 with three playables exceeds the maximum of 2.
        if(1 <= defaultPlayableIndex && defaultPlayableIndex <= maxPlayableIndex){
            player?.seekToDefaultPosition(defaultPlayableIndex)
            currentPlayableIndex = defaultPlayableIndex
        } else {
            currentPlayableIndex = 0
        }
    }

    private fun pause() {
        if (player != null) {
            log("pause")
        }
        // Stopping the ticker first prevents further progress events once paused.
        whilePlayingDisposables.clear()
        player?.pause()
    }

    private fun play() {
        if (player != null) {
            log("play")
        }
        player?.play()
        whilePausedDisposables.clear()

        // The size check keeps repeated play() calls from stacking several tickers.
        if (whilePlayingDisposables.size() == 0) {
            // Integer division sets the period: 8 updates per second gives 125 ms, and 3 gives 333
            // ms.
            whilePlayingDisposables.add(Observable.interval((1000 / positionUpdatesPerSecond).toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .takeWhile { isPlaying }
                .map { player?.currentPosition ?: 0 }
                .distinctUntilChanged()
                .subscribe {
                        emitProgressEvent(it.toSeconds(), player?.duration?.toSeconds() ?: 0.0)
                })
        }
    }

    private fun releasePlayer() {
        if (player != null) {
            log("releasePlayer")
        }
        // Both timer groups are cleared before release, so no callback reads a player that has
        // been released.
        whilePlayingDisposables.clear()
        whilePausedDisposables.clear()
        pause()
        currentPlayableIndex = 0
        player?.release()
        player = null
    }

    fun release() {
        log("release")

        // Stop listening to host lifecycle events and tear down the exoplayer instance.
        (context as? ThemedReactContext)?.removeLifecycleEventListener(this)
        releasePlayer()
    }

    fun seekTo(positionSeconds: Double) {
        player?.let {
            log("setSeekTo $positionSeconds")
            it.seekTo(positionSeconds.toMillis())
            // While playing, the ticker reports the new position; when paused, no ticker runs, so
            // the position is emitted here.
            if (!it.isPlaying) {
                emitProgressEvent(positionSeconds, it.duration.toSeconds())
            }
        } ?: run {
            emitWarningEvent("setSeekTo called before player has been initialized.")
        }
    }

    fun setActivePlayableIndex(activePlayableIndex: Int) {
        player?.let {
            log("setActivePlayableIndex $activePlayableIndex")
            currentPlayableIndex = activePlayableIndex
            // Progress is reset to 0 for the new item, because seekToDefaultPosition starts the
            // item at its default position.
            it.seekToDefaultPosition(activePlayableIndex)
            if (!it.isPlaying) {
                val duration = it.duration
                emitProgressEvent(0.0, duration.toSeconds())

                // If the video hasn't finished loading yet, try to grab its duration on an interval
                if (duration <= 0) {
                    emitVideoDurationOnceItExists()
                }
            }
        } ?: run {
            emitWarningEvent("setActivePlayableIndex called before player has been initialized.")
        }
    }

    fun setActiveStreamIndex(activeStreamIndex: Int) {
        val player = player ?: run {
            emitWarningEvent("setActiveStreamIndex called before player has been initialized.")
            return
        }

        log("setActiveStreamIndex $activeStreamIndex")
        val position = player.currentPosition
        val currentMediaItem = player.currentMediaItem
        // Without an Int tag on the current item, the method returns without changing anything or
        // emitting an event.
        val playableIndex = (currentMediaItem?.playbackProperties?.tag as? Int) ?: return
        val playables = playables ?: return
        // Only the current playable's item is swapped; the others are copied from the player by
        // index, which assumes the player holds one item per playable.
        val streams = (playables.mapIndexed { index, complexPlayable ->
            if (playableIndex == index) {
                // Attempt to find our stream at the activeStreamIndex. If it doesn't exist, revert to the default.
                complexPlayable.streams.getOrNull(activeStreamIndex)
                    ?: complexPlayable.streams[complexPlayable.defaultStreamIndex]
            } else {
                player.getMediaItemAt(index)
            }
        })
        // setMediaItems resets playback, so the saved item index and position are restored
        // straight after, continuing from the same moment on the new stream.
        player.setMediaItems(streams)
        player.seekTo(playableIndex, position)
        emitStreamChangeEvent(activeStreamIndex)
    }

    override fun onHostResume() {
        log("onHostResume")
        if (didHostPause) {
            if (isPlaying)
                play()
            didHostPause = false
        }
    }

    override fun onHostPause() {
        log("onHostPause")
        // Only the player is paused; the isPlaying prop is left unchanged, so onHostResume can
        // restore the earlier intent.
        pause()
        didHostPause = true
    }

    /**
     * Teardown is left to the explicit release() call.
     */
    override fun onHostDestroy() {}

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        emitIsPlayingChangedEvent(isPlaying)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        emitPlaybackStateEvent(playbackState)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        emitVideoSizeChangedEvent(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio)
    }

    override fun onPlayerError(error: PlaybackException) {
        // A failure is reported both as the "failed" playback state and as a separate error event
        // carrying the code and message.
        emitPlaybackStateEvent("failed")
        emitErrorEvent(error.errorCode, error.message ?: "")
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // An item without an Int tag, or a null item, is treated as playable 0.
        currentPlayableIndex = (mediaItem?.playbackProperties?.tag as? Int) ?: 0
        emitPlayableChangeEvent(currentPlayableIndex)
        emitStreamChangeEvent(getActiveStreamIndex())
    }

    private fun emitPlayableChangeEvent(playableIndex: Int) {
        log("emitPlayableChangeEvent Playable=$playableIndex")
        eventDispatcher?.dispatchEvent(
            OnPlayableChangeEvent.obtain(id, playableIndex)
        )
    }

    private fun emitStreamChangeEvent(streamIndex: Int) {
        log("emitStreamChangeEvent Stream=$streamIndex")
        eventDispatcher?.dispatchEvent(
            OnStreamChangeEvent.obtain(id, streamIndex)
        )
    }

    private fun emitProgressEvent(positionSeconds: Double, durationSeconds: Double) {
        log("emitProgressEvent Position=$positionSeconds, Duration=$durationSeconds")
        eventDispatcher?.dispatchEvent(
            OnProgressEvent.obtain(id, positionSeconds, durationSeconds)
        )
    }

    private fun emitIsPlayingChangedEvent(isPlaying: Boolean) {
        log("emitIsPlayingChangedEvent isPlaying=$isPlaying")
        eventDispatcher?.dispatchEvent(
                OnIsPlayingChangeEvent.obtain(id, isPlaying)
        )
    }

    private fun emitErrorEvent(errorCode: Int, errorMsg: String) {
        log("emitErrorEvent $errorCode $errorMsg")
        // Errors, warnings and video size changes use the direct emitter with a map; the other
        // events go through the event dispatcher.
        eventEmitter.receiveEvent(
            id,
            EVENT_ON_PLAYBACK_ERROR,
            Arguments.createMap().apply {
                putInt("errorType", errorCode)
                putString("errorMsg", errorMsg)
            }
        )
    }

    private fun emitWarningEvent(msg: String) {
        log("emitWarningEvent $msg")
        eventEmitter.receiveEvent(
            id,
            EVENT_ON_PLAYER_WARNING,
            Arguments.createMap().apply {
                putString("msg", msg)
            }
        )
    }

    // Maps the ExoPlayer playback state constant to the state string sent to React
    private fun emitPlaybackStateEvent(reactPlayerState: Int) {
        emitPlaybackStateEvent(reactStateFor(reactPlayerState))
    }

    private fun emitPlaybackStateEvent(reactPlayerState: String) {
        log("emitPlaybackStateEvent $reactPlayerState")
        eventDispatcher?.dispatchEvent(
            OnPlaybackStateChangeEvent.obtain(id, reactPlayerState)
        )
    }

    private fun emitVideoSizeChangedEvent(width: Int, height: Int, pixelWidthHeightRatio: Float) {
        log("emitVideoSizeChangedEvent width=$width, height=$height, pixelWidthHeightRatio=$pixelWidthHeightRatio")
        eventEmitter.receiveEvent(
            id,
            EVENT_ON_VIDEO_SIZE_CHANGE,
                Arguments.createMap().apply {
                    putInt("width", width)
                    putInt("height", height)
                    putDouble("pixelWidthHeightRatioAndroid", pixelWidthHeightRatio.toDouble())
                }
        )
    }

    /**
     * Logging stays silent unless nativeDebugLoggingEnabled is set.
     */
    private fun log(msg: String) {
        if (nativeDebugLoggingEnabled) {
            Log.d("HudlPlayerView", msg)
        }
    }

    private fun emitVideoDurationOnceItExists() {
        // Clearing first keeps only one poll alive at a time.
        whilePausedDisposables.clear()
        whilePausedDisposables.add(Observable.interval(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    player?.let { player ->
                        val duration = player.duration
                        if (duration > 0 && !player.isPlaying) {
                            emitProgressEvent(0.0, duration.toSeconds())
                        }
                    }
                }
                .takeWhile {
                    // Polling stops once the player is gone, starts playing (the ticker then
                    // reports progress) or has a known duration.
                    player != null && player?.isPlaying == false && (player?.duration ?: 0) <= 0
                }
                .subscribe())
    }

    private fun getActiveStreamIndex(): Int {
        val currentMediaItem = player?.currentMediaItem
        val playableIndex = (currentMediaItem?.playbackProperties?.tag as? Int) ?: 0
        // Returns -1 when the current item is not among that playable's streams, and 0 when there
        // are no playables.
        return playables?.get(playableIndex)?.streams?.indexOf(currentMediaItem) ?: 0
    }
}
