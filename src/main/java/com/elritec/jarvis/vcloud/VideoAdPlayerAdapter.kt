package com.elritec.jarvis.vcloud

import android.content.Context
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.AD_PROGRESS
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.ALL_ADS_COMPLETED
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.LOADED
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.PAUSED
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.RESUMED
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.SKIPPED
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.UniversalAdId
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Bridges IMA's VideoAdPlayer onto a Media3 player. Ads play on adPlayer, and IMA is told of
 * progress, end and errors through the registered callbacks. Only one ad request may be active at
 * a time, until ALL_ADS_COMPLETED or forceAdStop clears adsManager.
 */
class VideoAdPlayerAdapter(
    // Player to play ad
    private val adPlayer: Player,
    // Player to play content
    private val contentPlayer: Player,
    // Listener to notify when an ad error occurred
    private val onAdErrorEvent: (AdErrorEvent) -> Unit,
    // Listener to notify when an ad event occurred
    private val onAdEvent: (AdEvent.AdEventType) -> Unit
) : VideoAdPlayer, Player.Listener, AdEvent.AdEventListener, AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener {

    companion object {
        private const val TAG = "VideoAdPlayerAdapter"

        private const val INITIAL_DELAY_MS = 250L
        private const val POLLING_TIME_MS = 250L
    }

    // Timer that polls the ad progress while an ad is playing
    private var timer: Timer? = null

    // The IMA sdk factory.
    private val sdkFactory = ImaSdkFactory.getInstance()

    // The AdsLoader instance to request the ads.
    private var adsLoader: AdsLoader? = null

    // AdsManager exposes methods to control ad playback and listen to ad events.
    // AdsManager is fully loaded and ready to serve ads after AdsManagerLoadedEvent is fired.
    private var adsManager: AdsManager? = null

    // Duration of the current ad in milliseconds.
    private var adDuration: Int = 0

    // Ad position saved on pause, restored when the ad starts playing again.
    private var savedAdPosition: Int = 0

    // Whether the content was playing when the ad paused, so resuming the ad restores just that.
    private var contentWasPlaying = false

    // List of callbacks VideoAdPlayerCallbackproxies to use when firing events.
    private val videoAdPlayerCallbacks: MutableList<VideoAdPlayer.VideoAdPlayerCallback> = mutableListOf()

    // AdMediaInfo for current mediaUrl if we're loading/playing an ad
    private var loadedAdMediaInfo: AdMediaInfo? = null

    init {
        adPlayer.addListener(this)
    }

    // region VideoAdPlayer Callbacks

    // region VideoAdPlayer Interface methods
    // The below methods are part of the VideoAdPlayer interface. These are _NOT_ ExoPlayer
    // methods, so don't confuse them wih ExoPlayer's Player.Listener methods which follow

    override fun addCallback(videoAdPlayerCallback: VideoAdPlayer.VideoAdPlayerCallback) {
        videoAdPlayerCallbacks.add(videoAdPlayerCallback)
    }

    override fun removeCallback(videoAdPlayerCallback: VideoAdPlayer.VideoAdPlayerCallback) {
        videoAdPlayerCallbacks.remove(videoAdPlayerCallback)
    }

    override fun loadAd(adMediaInfo: AdMediaInfo, adPodInfo: AdPodInfo) {
        loadedAdMediaInfo = adMediaInfo
    }

    override fun pauseAd(adMediaInfo: AdMediaInfo) {
        Log.i(TAG, "pauseAd")

        // Saved before pausing so that onIsPlayingChanged can seek back to it. playAd sets the
        // media item again, which starts from zero.
        savedAdPosition = adPlayer.currentPosition.toInt()
        stopAdTracking()
        adPlayer.pause()
    }

    override fun playAd(adMediaInfo: AdMediaInfo) {
        Log.i(TAG, "playAd: " + adMediaInfo.url)
        adPlayer.setMediaItem(MediaItem.fromUri(adMediaInfo.url))
        adPlayer.prepare()
        adPlayer.playWhenReady = true
    }

    override fun release() {
        adPlayer.clearMediaItems()
    }

    override fun stopAd(adMediaInfo: AdMediaInfo) {
        Log.i(TAG, "stopAd")
        stopAdTracking()
    }

    fun forceAdStop() {
        Log.i(TAG, "forceAdStop")

        stopAdTracking()
        // The listener is removed before stop, so stopping does not trigger this adapter's state
        // callbacks or restart tracking. It is added again for the next ad request.
        adPlayer.removeListener(this)
        adPlayer.stop()
        adPlayer.clearMediaItems()
        adPlayer.addListener(this)
        adsLoader?.removeAdsLoadedListener(this)
        adsLoader = null
        adsManager?.removeAdEventListener(this)
        adsManager?.removeAdErrorListener(this)
        adsManager?.destroy()
        adsManager = null
        loadedAdMediaInfo = null
    }

    // Private method
    private fun startAdTracking() {
        Log.i(TAG, "startAdTracking")

        // onIsPlayingChanged(true) can fire several times for one ad, for example after each
        // resume. This guard keeps it to a single polling timer.
        if (timer != null) {
            return
        }

        timer = Timer()

        val adTrackingTask: TimerTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own thread, so each tick moves to the main
                // dispatcher before reading the player and calling the IMA callbacks.
                MainScope().launch {
                    // Get the progress from the player
                    var adProgress = getAdProgress()

                    // Notify IMA SDK
                    notifyImaSdkAboutAdProgress(adProgress)
                }
            }
        }

        // The first tick comes 250 ms after playback starts, then one every 250 ms until
        // stopAdTracking.
        timer?.schedule(adTrackingTask, INITIAL_DELAY_MS, POLLING_TIME_MS)
    }

    // Private method
    private fun stopAdTracking() {
        Log.i(TAG, "stopAdTracking")
        // A cancelled java.util.Timer cannot be scheduled again. Clearing it lets the next
        // startAdTracking create a fresh one.
        timer?.cancel()
        timer = null
    }

    // Private method
    private fun notifyImaSdkAboutAdEnded() {
        Log.i(TAG, "notifyImaSdkAboutAdEnded")

        savedAdPosition = 0

        // With no ad loaded, no ended, progress or error callbacks are sent.
        loadedAdMediaInfo?.let { loadedAdMediaInfo ->
            for (videoAdPlayerCallback in videoAdPlayerCallbacks) {
                videoAdPlayerCallback.onEnded(loadedAdMediaInfo)
            }
        }
    }

    internal fun notifyImaSdkAboutAdProgress(adProgress: VideoProgressUpdate) {
        loadedAdMediaInfo?.let { loadedAdMediaInfo ->
            for (videoAdPlayerCallback in videoAdPlayerCallbacks) {
                videoAdPlayerCallback.onAdProgress(loadedAdMediaInfo, adProgress)
            }
        }
    }

    // Private method
    private fun notifyImaSdkAboutAdError(error: PlaybackException): Boolean {
        Log.i(TAG, "notifyImaSdkAboutAdError")
        Log.e(TAG, "Error: " + error.errorCode + " - " + error.message)

        loadedAdMediaInfo?.let { loadedAdMediaInfo ->
            for (videoAdPlayerCallback in videoAdPlayerCallbacks) {
                videoAdPlayerCallback.onError(loadedAdMediaInfo)
            }
        }

        // Always returns true, whether or not any callback was reached.
        return true
    }

    fun notifyImaOnContentCompleted() {
        Log.i(TAG, "notifyImaOnContentCompleted")

        for (videoAdPlayerCallback in videoAdPlayerCallbacks) {
            videoAdPlayerCallback.onContentComplete()
        }

        // After content completes, later progress ticks or errors are no longer reported for this
        // ad.
        loadedAdMediaInfo = null
    }

    override fun getAdProgress(): VideoProgressUpdate {
        val currentTimeMS = this.adPlayer.currentPosition

        return VideoProgressUpdate(
            currentTimeMS,
            (this.adDuration).toLong()
        )
    }

    override fun getVolume(): Int {
        // Player volume runs from 0.0 to 1.0 and IMA expects 0 to 100, so 0.5 becomes 50. It is
        // read from the content player, not the ad player.
        return (this.contentPlayer.volume * 100).toInt()
    }
    // endregion

    // endregion

    fun requestAd(context: Context, adOverlayContainer: AdDisplayContainer, vastTagUrl: String) {
        // A second request is ignored while an AdsManager exists, rather than replacing it.
        if (adsManager != null) {
            Log.i(TAG, "Ad playback is already in progress. Make your ad request once the current ad has stopped")
            return
        }

        // Create an ad request with our ad tag.
        val request: AdsRequest = ImaSdkFactory.getInstance().createAdsRequest()

        // Add our VAST ad tag url to the request
        request.setAdTagUrl(vastTagUrl)

        // Report playback progress of the player to the SDK.
        request.setContentProgressProvider(ContentProgressProvider {
            // A duration of zero or less, including an unset one, is reported as not ready, so no
            // position is given for unknown length.
            if (contentPlayer.duration <= 0) {
                VideoProgressUpdate.VIDEO_TIME_NOT_READY
            } else VideoProgressUpdate(contentPlayer.currentPosition, contentPlayer.duration)
        })

        val sdkSettings: ImaSdkSettings = sdkFactory.createImaSdkSettings()

        // Create an AdsLoader.
        val adsLoader: AdsLoader? = sdkFactory.createAdsLoader(context, sdkSettings, adOverlayContainer)
        this.adsLoader = adsLoader

        adsLoader?.addAdErrorListener {
            Log.i(TAG, "Ad Error: " + it.error.message)
            onAdErrorEvent.invoke(it)
        }
        adsLoader?.addAdsLoadedListener(this)

        adsLoader?.requestAds(request)
    }

    // region Listeners: Player.Listener implementation
    // START Player.Listener implementations
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        Log.i(TAG, "onIsPlayingChanged: $isPlaying")

        if (isPlaying) {
            // Read only once playing, when the duration is known. getAdProgress reports this
            // cached value.
            adDuration = adPlayer.duration.toInt()

            // Resume the ad from the position saved when it was paused
            if (savedAdPosition > 0) {
                // A zero position means a fresh start, so no seek is needed. The seek, STATE_ENDED
                // and ad end all reset it to 0, so a later rebuffer does not jump back.
                adPlayer.seekTo(savedAdPosition.toLong())
                savedAdPosition = 0
            }

            startAdTracking()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        notifyImaSdkAboutAdError(error)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        when (playbackState) {
            Player.STATE_ENDED -> {
                // Only the ad has ended here; the content has not, so IMA is not told it completed.
                savedAdPosition = 0
                notifyImaSdkAboutAdEnded()
            }
        }
    }

    // END Player.Listener implementations

    // endregion Listeners

    // region Event Listeners

    // region AdEventListener Implementation
    // START AdEventListener implementation

    override fun onAdEvent(adEvent: AdEvent) {
        // AD_PROGRESS arrives on every progress update, so it is left out of the log.
        if (adEvent.type != AD_PROGRESS) {
            Log.i(TAG, "Event: " + adEvent.type)
        }

        when (adEvent.type) {
            LOADED -> {
                // AdEventType.LOADED will be fired when ads are ready to be played.
                // AdsManager.start() begins ad playback.
                adsManager?.start()
            }

            ALL_ADS_COMPLETED -> {
                adsManager?.destroy()
                adsManager = null
            }

            SKIPPED -> {
                adPlayer.clearMediaItems()
            }
            PAUSED -> {
                // Content playback follows the ad's pause and resume state: it plays again on
                // resume only if it was playing when the ad paused.
                contentWasPlaying = contentPlayer.playWhenReady
                contentPlayer.pause()
            }
            RESUMED -> {
                if (contentWasPlaying) contentPlayer.play()
            }

            else -> {
            }
        }

        // Callers get every event type, after the internal handling above.
        onAdEvent.invoke(adEvent.type)
    }

    // endregion

    // region AdErrorEvent.AdErrorListener Implementation
    // START AdErrorEvent.AdErrorListener implementation
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        Log.e(TAG, "Ad Error: " + adErrorEvent.error.message)

        val uaIds: Array<UniversalAdId>? = adsManager?.currentAd?.universalAdIds
        Log.i(TAG, "Discarding the current ad break with universal ad Ids: " + uaIds.contentToString())
        // Drops the rest of the current ad break, then the error is passed on.
        adsManager?.discardAdBreak()

        onAdErrorEvent.invoke(adErrorEvent)
    }

    // END AdErrorEvent.AdErrorListener implementation
    // endregion

    // region AdsLoader.AdsLoadedListener Implementation
    // START AdsLoader.AdsLoadedListener implementation
    override fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent) {
        // Listeners are attached before init so that LOADED, which triggers start, is not missed.
        adsManager = adsManagerLoadedEvent.adsManager

        // Add AdErrorEvent listener
        adsManager?.addAdErrorListener(this)

        // Then add AdEvent listener
        adsManager?.addAdEventListener(this)

        // Finally, initialize the ads manager and load the ads.
        val adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings()
        // Caps the ad media bitrate at 500 kbps.
        adsRenderingSettings.bitrateKbps = 500
        adsRenderingSettings.focusSkipButtonWhenAvailable = true

        adsManager?.init(adsRenderingSettings)
    }

    // endregion
}
