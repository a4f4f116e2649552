/*
 * Coordinates one content playback session: it waits for a VMAP, builds a live or on-demand state
 * machine from it, plays any due pre-rolls, then hands the content URL to the host through
 * onPlayContent. Player state changes from PlayerManager are cached in currentPlayerState and
 * forwarded to the state machine, or held in startingPlayerState until the machine exists.
 * Mid-roll breaks come from timed metadata: a one-second timer counts down the break and requests
 * VAST ads, backing off after ad load errors. The host must route client-side ad events,
 * background and foreground changes and dispose into the public methods so that playingAd and the
 * timers stay consistent.
 */
package com.brivaza.bfsdk.player

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.media3.common.Player

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BFCache
import com.brivaza.bfsdk.VMAPContainer
import com.brivaza.bfsdk.VMAPListener
import com.brivaza.bfsdk.access.concurrency.BroadcastConcurrencyCheck
import com.brivaza.bfsdk.adapters.Advert
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.adapters.PlayerManager
import com.brivaza.bfsdk.adapters.Timer
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.OkHttpProvider
import com.brivaza.bfsdk.clientapi.interfaces.BFClientConcurrency
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.enums.BroadcastConcurrencyResult
import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.listeners.StateChangeListener
import com.brivaza.bfsdk.player.statemachines.PlayerStateMachine
import com.brivaza.bfsdk.player.statemachines.live.LivePlayerStateMachine
import com.brivaza.bfsdk.player.statemachines.ondemand.OnDemandPlayerStateMachine
import com.brivaza.bfsdk.player.ui.OverlayData
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONException

import java.util.Calendar
import java.util.Date

import kotlin.math.min

internal class ContentController(
    private val playerManager: PlayerManager,
    private var urlComponents: MutableMap<String, String>,
    private var overrideUrl: String? = null,
    private var vmapContainer: VMAPContainer,
    private var startPosInMs: Long,
    private val limits: AppAuthLimits?,
    private val clientConcurrency: BFClientConcurrency,
    private val onPlayContent: (String?, String?, Long) -> Unit = { _, _, _ -> },
    private val onSetState: (PlaybackState) -> Unit = {},
    private val onRequestClientSideAdInsertion: (String) -> Unit,
    private val onForceAdStop: () -> Unit,
    private val onPostAlert: (BFAlertCode) -> Unit,
    private val onPostValue: (Int, Boolean) -> Unit,
    private val postOverlayData: (OverlayData?) -> Unit,
    private val cacheListener: CacheListener,
    private val player: Player,
    context: Context,
) {

    // Number of mid-roll load errors since the last mid-roll that finished normally; together with
    // lastAdLoadError it sets the back-off in nextAvailableAdRequestTimeInMil.
    var adLoadErrorCount = 0
    private var httpClient: OkHttpClient = OkHttpProvider.getOkHttpClient()
    private var playerStateMachine: PlayerStateMachine? = null
    // Identifies this device to the broadcast concurrency check built in
    // startConcurrencyHeartBeat.
    private var deviceGUID: String = BFCache.getGUID(context)

    private var isInBackground = false

    internal var currentPlayerState: PlayerState? = null
    // Counts calls to playNextAsset that found an empty content URI; it is reset to zero whenever
    // content is actually started.
    private var triedNextAssetFailedAttempts: Int = 0
    private var broadcastConcurrencyCheck: BroadcastConcurrencyCheck? = null
    private var concurrencyHeartBeatTimer: Timer? = null

    // Holds a playback state that arrived before any state machine existed, so
    // createPlayerStateMachines can replay it.
    private var startingPlayerState: PlaybackState = PlaybackState.Unset
    // Non-null while a pre-roll or mid-roll is in flight; playNextAsset and rollAd refuse to start
    // anything new until it is cleared.
    var playingAd: Advert? = null
    private var adMetaDataTimer: Timer? = null
    // Seconds left in the current mid-roll break, decremented once per tick of adMetaDataTimer.
    private var midRollDuration: Int = 0
    // Picks the pre-roll or mid-roll handler for client-side ad callbacks; it only goes from true
    // to false, on the first playNextAsset call that skips pre-rolls.
    private var isInPrerollState = true
    private var prerollHasPlayed: Boolean
    // Queue of pre-roll adverts still to play, filled by loadPrerolls and consumed from the head
    // by playPreRolls.
    private var prerolls: ArrayList<Advert>
    private var adLoadTimeout: Int = 1000
    // Epoch milliseconds of the most recent mid-roll error, or null once a mid-roll completes
    // normally.
    var lastAdLoadError: Long? = null

    // Keeps the latest PlayerState so the state machine's lambdas can read media type, duration,
    // time and error from it.
    private val onStateChangeListener: StateChangeListener = object : StateChangeListener {
        override fun onStateChange(previousState: PlayerState, currentState: PlayerState) {
            this@ContentController.currentPlayerState = currentState
            this@ContentController.forwardPlaybackState(currentState.playbackState)
        }
    }

    // Listeners are registered before any VMAP handling, so state and metadata updates that arrive
    // during startup are already received.
    init {
        playerManager.addStateChangeListener(onStateChangeListener)
        playerManager.setOnMetaDataUpdate(::handleMetadata)
        prerollHasPlayed = false
        prerolls = arrayListOf()
        adLoadTimeout = 1000

        Log.e("ContentController", "Init ContentController for some dumb reason")

        // With a VMAP already cached, playback starts at once; otherwise a first-load listener is
        // added and a refresh requested, and setVmap must run before startContentPlayback in both
        // paths because the latter talks to the state machine that setVmap creates.
        vmapContainer.vmap?.run {
            setVmap(this)
            startContentPlayback(this)
        } ?: vmapContainer.run {
            addListener(object : VMAPListener {
                override fun onVMAPFirstLoad(vmap: VMAP) {
                    super.onVMAPFirstLoad(vmap)
                    this@ContentController.setVmap(vmap)
                    this@ContentController.startContentPlayback(vmap)
                }
            })
            refreshVmap()
        }
    }

    // Appends every component as a query parameter to fullUrl; for example a URL with no query and
    // the map {k=v} gives that URL ending in ?k=v. A null fullUrl yields null, which lets
    // playNextAsset fall back from overrideUrl to the VMAP content URI.
    private fun configureUrlFromComponents(
        fullUrl: String?,
        urlComponentParts: MutableMap<String, String>
    ): String? {
        fullUrl?.run {
            val playerUri = Uri.parse(this)
            val playerUriBuilder = playerUri.buildUpon()
            urlComponentParts.keys.forEach {
                playerUriBuilder.appendQueryParameter(it, urlComponentParts[it])
            }
            return playerUriBuilder.build().toString()
        }
        return null
    }

    // States are buffered in startingPlayerState until a state machine exists; later states
    // overwrite earlier buffered ones, so only the last is replayed.
    private fun forwardPlaybackState(newState: PlaybackState) {
        playerStateMachine?.run {
            setPlaybackState(newState)
        } ?: run {
            startingPlayerState = newState
        }
    }

    // Live content only forwards the broadcast status, mapping anything other than Streaming to
    // Unset, while on-demand content starts the state machine at Idle.
    private fun startContentPlayback(vmap: VMAP) {
        startConcurrencyHeartBeat()
        if (vmap.isContentLive()) {
            when (vmap.broadcastStatus) {
                BFBroadcastEnums.Status.Streaming -> playerStateMachine?.setBroadcastState(BFBroadcastEnums.Status.Streaming)
                else -> playerStateMachine?.setBroadcastState(BFBroadcastEnums.Status.Unset)
            }
        } else {
            forwardPlaybackState(PlaybackState.Idle)
        }
    }

    // The null check keeps the heartbeat to one instance across repeated VMAP loads, and no
    // heartbeat is built when limits is null. The interval is heartbeatInterval seconds, so a
    // value of 30 gives a 30000 ms tick.
    private fun startConcurrencyHeartBeat() {
        if (broadcastConcurrencyCheck != null) return
        limits?.run {
            broadcastConcurrencyCheck = BroadcastConcurrencyCheck(clientConcurrency, deviceGUID)
            concurrencyHeartBeatTimer = Timer((heartbeatInterval.toLong() * 1000), Timer.INFINITE_DURATION,
                object : Timer.TimerCallback() {
                    override fun onTick() {
                        broadcastConcurrencyCheck?.checkConcurrencyForKick(this@run,
                            object : Callback<BroadcastConcurrencyResult, APIError> {
                                override fun onFailure(t: APIError) {}
                                override fun onSuccess(result: BroadcastConcurrencyResult) {}
                            })
                    }
                })
        }
    }

    // An ad in flight blocks everything; otherwise due pre-rolls win over content. Content uses
    // overrideUrl when set, else the VMAP URI, both with urlComponents added, and starts at
    // startPosInMs for on-demand or -1 for live.
    internal fun playNextAsset(vmap: VMAP) {
        BFLog.debug(TAG, "playNextAsset")
        if (playingAd != null) {
            BFLog.debug(TAG, "Ad is playing. Cant play more content yet!")
            return
        }

        if (shouldPlayPreroll(vmap)) {
            BFLog.debug(TAG, "Playing pre rolls. Remaining pre rolls${prerolls.size}")
            playPreRolls(vmap);
        } else {
            isInPrerollState = false
            BFLog.debug(TAG, "Not playing pre-roll")

            if (vmap.contentUri.isNotEmpty()) {
                triedNextAssetFailedAttempts = 0

                BFLog.debug(TAG, "playNextAsset playing content")

                val uri = configureUrlFromComponents(overrideUrl, urlComponents)
                    ?: configureUrlFromComponents(vmap.contentUri, urlComponents)

                val pos = if (vmap.isContentLive()) -1L else startPosInMs

                onPlayContent(uri, getPlayableNetworkID(vmap), pos)
            } else {
                BFLog.debug(TAG, "VMAP contentUri was empty or null")
                // Each of the first four calls with an empty content URI only increments the
                // counter, so the fifth such call posts contentMissingMessage and disposes the
                // state machine; because the counter stays at 4, every later empty call repeats
                // that.
                if (triedNextAssetFailedAttempts == 4) {
                    BFLog.debug(TAG, "Reached MAX failed vmap attempts")
                    onPostAlert(BFAlertCode.contentMissingMessage)
                    playerStateMachine?.dispose()
                } else {
                    BFLog.debug(TAG, "Adding failed vmap attempts")
                    triedNextAssetFailedAttempts++
                }
            }
        }
    }

    // The state machine is created only on the first VMAP; later calls just pass on broadcast
    // status. A VMAP without pre-rolls marks them as already played so shouldPlayPreroll never
    // reloads them.
    fun setVmap(vmap: VMAP) {
        createPlayerStateMachines(vmap)

        BFLog.debug(TAG, "==== VMAP REFRESHED ====")
        if (vmap.getPrerolls().isEmpty()) {
            BFLog.debug(TAG, "NO PREROLL!")
            prerollHasPlayed = true
        }

        if (vmap.isContentUnavailable()) {
            onPostAlert(BFAlertCode.broadcastIsUnavailable)
        }
    }

    // Errors reach the state machine as a refresh with a null VMAP; nothing happens before the
    // machine exists.
    fun onVMAPLoadError(statusCode: Int?, error: APIError?) {
        playerStateMachine?.apply {
            onVMAPRefreshed(null, statusCode, error)
        }
    }

    fun onVMAPRefreshed(vmap: VMAP) {
        playerStateMachine?.apply {
            onVMAPRefreshed(vmap, null, null)
        }
    }

    // The lambdas read currentPlayerState at call time, so the machine always sees the latest
    // state and falls back to Nothing, -1 or null before any state has arrived. Both variants
    // resolve onPlayNextAssets the same way: play from the cached VMAP, or refresh it when none is
    // cached.
    private fun createPlayerStateMachines(vmap: VMAP) {
        if (playerStateMachine == null) {
            playerStateMachine =
                if (vmap.isContentLive()) {
                    object : LivePlayerStateMachine(
                        vmapContainer,
                        httpClient,
                        onSetState,
                        { currentPlayerState?.mediaType ?: MediaType.Nothing  },
                        { currentPlayerState?.contentDuration ?: -1f },
                        { currentPlayerState?.currentTime ?: -1f },
                        { currentPlayerState?.errorMessage },
                        player = player,
                        onPostAlert = onPostAlert,
                        onPostValue = onPostValue,
                        postOverlayData = postOverlayData,
                    ) {
                        override fun onPlayNextAssets() {
                            vmapContainer.vmap?.run {
                                playNextAsset(this)
                            } ?: vmapContainer.refreshVmap()
                        }
                    }
                } else {
                    object : OnDemandPlayerStateMachine(
                            vmapContainer,
                            httpClient,
                            onSetState,
                            { currentPlayerState?.mediaType ?: MediaType.Nothing  },
                            { currentPlayerState?.contentDuration ?: -1f },
                            { currentPlayerState?.currentTime ?: -1f },
                            { currentPlayerState?.errorMessage },
                            onPostAlert,
                            onPostValue,
                            postOverlayData,
                            player
                    ) {
                        override fun onPlayNextAssets() {
                            vmapContainer.vmap?.run {
                                playNextAsset(this)
                            } ?: vmapContainer.refreshVmap()
                        }
                    }
                }

            // Replays a state that was buffered by forwardPlaybackState before this machine
            // existed.
            if (startingPlayerState != PlaybackState.Unset)
                forwardPlaybackState(startingPlayerState)
        }

        // Runs on every VMAP, not only the first, so broadcast status changes reach an existing
        // machine.
        vmap.broadcastStatus?.run { playerStateMachine?.setBroadcastState(this) }
    }

    // The queue is refilled only while pre-rolls have not played and the last saved pre-roll time
    // plus prerollTimeout minutes has passed. For example, with prerollTimeout 30 and a last
    // pre-roll at time T, loading resumes after T + 1,800,000 ms; with no saved time the epoch is
    // used, so it always counts as expired.
    private fun shouldPlayPreroll(vmap: VMAP): Boolean {
        if (!prerollHasPlayed) {
            val now = Calendar.getInstance().time
            val lastPreroll = cacheListener.onFetchLastPreRollPlayTime() ?: Date(0)
            val doPrerollsExist = vmap.getPrerolls().isNotEmpty()
            val expire = Date(lastPreroll.time + vmap.prerollTimeout * 60000L)
            val isPrerollsTimedOut = now.after(expire)

            BFLog.debug(TAG, "      lastPreroll   : $lastPreroll")
            BFLog.debug(TAG, "      now           : $now")
            BFLog.debug(TAG, "      expire: $expire")
            BFLog.debug(TAG, "      prerollTimeout: ${vmap.prerollTimeout}")
            BFLog.debug(TAG, "      prerolls: ${vmap.getPrerolls()}")
            BFLog.debug(TAG, "      isPrerollsTimedOut: $isPrerollsTimedOut")
            BFLog.debug(TAG, "      doPrerollsExist: $doPrerollsExist")

            if (isPrerollsTimedOut && doPrerollsExist) {
                BFLog.debug(TAG, "    Loading pre-rolls!")
                prerolls.clear()
                loadPrerolls(vmap)
            }
        }
        BFLog.debug(TAG, "prerolls.isNotEmpty(): ${prerolls.isNotEmpty()}")
        BFLog.debug(TAG, "playingAd == null: ${playingAd == null}")
        // Pre-rolls are due only when the queue is non-empty and no ad is in flight.
        return prerolls.isNotEmpty() && playingAd == null
    }

    // Expects a JSON array whose first element is the string onVolarData and whose second is an
    // object with an event field; any other shape, or a missing field, is dropped by the
    // JSONException catch. Only streamEnd and adBreakStart change state.
    internal fun handleMetadata(metadata: String) {
        try {
            val metaJson = JSONArray(metadata)
            BFLog.debug(metaJson.toString())

            if (metaJson.getString(0) == ("onVolarData")) {
                val data = metaJson.getJSONObject(1)
                when (data.getString("event")) {
                    "streamEnd" -> onSetState(PlaybackState.Complete)
                    "adBreakStart" -> {
                        // The offset is read but not used yet
                        val offset = data.getInt("offset")
                        val duration = data.getInt("duration")
                        midrollAdBreakRequested(duration)
                    }
                    "adBreakEnd" -> {
                        val offset = data.getInt("offset")
                    }
                }
            }
        } catch (e: JSONException) {
        }
    }

    // A duration above 10 seconds opens a linear ad break, zero closes it, and any non-zero value
    // restarts the one-second countdown timer, replacing the previous one. Durations from 1 to 10
    // still run the countdown, but rollAd requests no ad for them.
    private fun midrollAdBreakRequested(duration: Int) {
        BFLog.debug(TAG, "MetaData Tag with offSet: " + midRollDuration)
        BFLog.debug(TAG, "currently playing ad: $playingAd")
        midRollDuration = duration

        if (midRollDuration > 10) {
            startAdBreak()
        }

        if (midRollDuration == 0) {
            endAdBreak()
        } else {
            adMetaDataTimer?.stopTimer()
            adMetaDataTimer = null
            adMetaDataTimer =
                // rollAd stops it once the countdown, which pauses while backing off, ends the break.
                Timer(1000, Timer.INFINITE_DURATION, object : Timer.TimerCallback() {
                    override fun onTick() {
                        rollAd()
                    }
                }, true)
        }
    }

    private fun startAdBreak() {
        playerManager.beginLinearAdBreak()
    }

    private fun endAdBreak() {
        playerManager.endLinearAdBreak()
        adMetaDataTimer?.stopTimer()
    }

    private fun playPreRolls(vmap: VMAP) {
        BFLog.debug(TAG, "Playing Next pre-roll!")

        if (prerolls.isNotEmpty()) {
            // Save pre-roll start time
            val lastPreRollPlayTime = Calendar.getInstance().time
            cacheListener.onSaveLastPreRollPlayTime(lastPreRollPlayTime)

            // Play pre-roll
            val briefadAsset = prerolls[0]
            playingAd = briefadAsset
            prerolls.removeAt(0)
            startAdBreak()
            prerollHasPlayed = true
            BFLog.debug(TAG, "onRequestClientSideAdInsertion: ${briefadAsset.adTagUrl}")
            onRequestClientSideAdInsertion(briefadAsset.adTagUrl)
        } else {
            // Play content when there are no more brief ads
            playingAd = null
            endAdBreak()
            playNextAsset(vmap)
        }
    }

    // On each tick an ad is requested from the next VMAP mid-roll only while more than 10 seconds
    // remain and no ad is in flight. With a duration of 30 the value falls by one per tick and the
    // tick that finds 0 stops the timer and ends the break.
    private fun rollAd() {
        if (!shouldRollAdAfterAdLoadFailure()) return
        if (isInBackground) return
        if (midRollDuration > 10 && playingAd == null) {
            vmapContainer.vmap?.getNextMidroll()?.let {
                playingAd = Advert(it.getVast())
                onRequestClientSideAdInsertion(it.getVast())
            } ?: BFLog.warn(TAG, "No mid-roll present in VMAP")
        }

        if (midRollDuration <= 0) {
            adMetaDataTimer?.stopTimer()
            adMetaDataTimer = null
            endAdBreak()
            BFLog.debug(TAG, "midRollOffSet <= 0")
        } else {
            midRollDuration -= 1
            BFLog.debug(TAG, "MidRollOffSett: $midRollDuration")
        }
    }

    // Returns true when there is no back-off, or once the back-off deadline has passed.
    private fun shouldRollAdAfterAdLoadFailure(): Boolean {
        nextAvailableAdRequestTimeInMil()?.let {
            return Date().after(Date(it))
        } ?: return true
    }

    // The back-off starts at 3000 ms and is multiplied by 1.2 once for each value from 0 to
    // adLoadErrorCount, then capped at 10000 ms. One error gives 3000 × 1.2² = 4320 ms after
    // lastAdLoadError, five give about 8958 ms, and six or more give the 10000 ms cap.
    private fun nextAvailableAdRequestTimeInMil(): Long? {
        lastAdLoadError?.let {
            if (adLoadErrorCount != 0) {
                var timeout = 3000.0
                var i = 0
                while (i <= adLoadErrorCount) {
                    timeout *= 1.20
                    i++
                }
                timeout = min(timeout, 10000.0)
                return (it + timeout).toLong()
            }
        }

        return null
    }

    // Only the first pre-roll entry is used: its VAST tag is queued count times, so a count of 3
    // gives three adverts with the same tag.
    private fun loadPrerolls(vmap: VMAP) {
        vmap.getPrerolls().firstOrNull()?.let {
            BFLog.debug(TAG, "Loading [" + it.count + "] pre-rolls from VAST: " + it.getVast())

            for (i in 0 until it.count) {
                BFLog.debug(TAG, "Loading [" + (i + 1) + "/" + it.count + "] pre-rolls from VAST: " + it.getVast())
                prerolls.add(Advert(it.getVast()))
            }
        }
    }

    // Returns the VMAP network ID only when more than prerollTimeout minutes have passed since one
    // was last returned for this site ID, and records now as the new time; otherwise it returns
    // null.
    private fun getPlayableNetworkID(vmap: VMAP): String? {
        var networkIDToPlay: String? = null
        val now = Calendar.getInstance().time

        val lastPlayed: Date = cacheListener.fetchWhenLastNetworkIDWasPlayedForSiteID(vmap.siteId) ?: Date(0)
        val timeoutInMs = now.time - lastPlayed.time
        val truePrerollTimeout = (vmap.prerollTimeout * 60000)

        // If there is a timeout
        if (timeoutInMs > truePrerollTimeout) {
            cacheListener.saveWhenLastNetworkIDWasPlayedForSiteID(vmap.siteId, now)
            networkIDToPlay = vmap.networkId
        }
        return networkIDToPlay
    }

    // ------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------

    /**
     * Use this to avoid any further mid or pre roll ads loading or playing.
     */
    fun dispose() {
        // The running ad is stopped before the state machine, heartbeat and mid-roll timer are released.
        onForceAdStop()
        // Setting the state machine and timers to null makes later calls on them no-ops through
        // the safe calls used throughout.
        playingAd = null
        playerStateMachine?.dispose()
        playerStateMachine = null
        concurrencyHeartBeatTimer?.stopTimer()
        concurrencyHeartBeatTimer = null
        adMetaDataTimer?.stopTimer()
        adMetaDataTimer = null
    }


    // ------------------------------------------------------
    // Client-side ad delegate / listener methods
    // ------------------------------------------------------

    /**
     * This method should be called by your app in the corresponding SDK callbacks
     *
     * @param adError the event passed in by the SDK callback
     */
    fun onClientSideAdError(adError: AdErrorEvent) {
        // Pre-roll errors move on to the next asset, while mid-roll errors only feed the load
        // back-off.
        if (isInPrerollState) {
            prerollAdError(adError)
        } else {
            midrollAdError(adError)
        }
    }

    /**
     * This method should be called by your app in the corresponding SDK callbacks
     *
     * @param adEvent the event passed in by the SDK callback
     */
    fun onClientSideAdEvent(adEvent: AdEvent.AdEventType) {
        // Only ALL_ADS_COMPLETED is acted on in either branch; other event types are ignored.
        if (isInPrerollState) {
            prerollAdEvent(adEvent)
        } else {
            midrollAdEvent(adEvent)
        }
    }

    /**
     * Instructs ContentController that the player has become backgrounded
     */
    fun didBecomeBackground() {
        // Clearing playingAd drops any ad in flight; the timers are stopped but kept, so
        // didBecomeForeground can start them again.
        isInBackground = true
        playingAd = null

        adMetaDataTimer?.stopTimer()
        concurrencyHeartBeatTimer?.stopTimer()
    }

    /**
     * Instructs ContentController that the player has become foregrounded
     */
    fun didBecomeForeground() {
        // Playback is resumed here only while still in the pre-roll stage; once content has
        // started, the player keeps its own position.
        isInBackground = false
        vmapContainer.vmap?.run {
            if (isInPrerollState) {
                if (shouldPlayPreroll(this)) {
                    playPreRolls(this)
                } else {
                    playNextAsset(this)
                }
            }
        }

        adMetaDataTimer?.startTimer()
        concurrencyHeartBeatTimer?.startTimer()
    }

    // Clearing playingAd is required before playNextAsset, which would otherwise refuse to move
    // on; the queue's next pre-roll or the content follows.
    private fun prerollAdError(adError: AdErrorEvent) {
        vmapContainer.vmap?.run {
            playingAd = null

            if (!isInBackground) {
                playNextAsset(this)
            }
        }
    }

    private fun prerollAdEvent(adEvent: AdEvent.AdEventType) {
        if (adEvent != AdEvent.AdEventType.ALL_ADS_COMPLETED) return
        vmapContainer.vmap?.run {
            playingAd = null

            if (!isInBackground) {
                playNextAsset(this)
            }
        }
    }

    // Recording the time and count makes rollAd wait out the back-off before requesting the next
    // mid-roll.
    private fun midrollAdError(adError: AdErrorEvent) {
        BFLog.error(TAG, "Mid-roll ended in error")
        lastAdLoadError = Date().time
        adLoadErrorCount++
        playingAd = null
    }

    // A normally finished mid-roll clears the back-off completely.
    private fun midrollAdEvent(adEvent: AdEvent.AdEventType) {
        if (adEvent != AdEvent.AdEventType.ALL_ADS_COMPLETED) return
        BFLog.info(TAG, "Mid-roll ended normally")
        playingAd = null
        lastAdLoadError = null
        adLoadErrorCount = 0
    }
    companion object {
        private const val TAG = "ContentController"
    }

}
