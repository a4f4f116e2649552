/*
 * Drives a live-broadcast player through a state machine fed by VMAP refreshes, state-file polls,
 * stream-manifest probes and player playback events. Network answers arrive on OkHttp threads and
 * are reposted to the main looper, where they become events on stateMachine. Each state's
 * handlers, registered by the state builder methods, pick the next state and a side effect.
 * onLiveStateMachineTransition turns those side effects back into requests, asset playback,
 * end-of-stream signals or overlay messages, and sends OnFirstEnterState whenever the state class
 * changes. The flags isFetchingVmap and isFetchingStateFile allow one request of each kind at a
 * time, and isDisposed stops further handling once dispose is called.
 */
package com.brivaza.bfsdk.player.statemachines.live

import android.os.Handler
import android.os.Looper

import androidx.media3.common.Player

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.VMAPContainer
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.adapters.DateParser
import com.brivaza.bfsdk.clientapi.StatusCode
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.general.BFBroadcastEnums.Status
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.statemachines.PlayerStateMachine
import com.brivaza.bfsdk.player.statemachines.StateMachine
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineSideEffect.CheckStateFileAfterError
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineSideEffect.DisplayMessage
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineSideEffect.PlayNextAsset
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineSideEffect.Request
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineSideEffect.ResumePlayback
import com.brivaza.bfsdk.player.statemachines.live.LiveStateMachineSideEffect.SignalStreamHasEnded
import com.brivaza.bfsdk.player.ui.OverlayData

import java.io.IOException
import java.util.Calendar
import java.util.Random

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request as HttpRequest
import okhttp3.Response

/**
 * Every constructor argument except startingState goes straight to PlayerStateMachine.
 * startingState only seeds the graph, and its default of Uninitialized means a new machine first
 * waits on a VMAP.
 */
abstract class LivePlayerStateMachine(
    vmapContainer: VMAPContainer,
    httpClient: OkHttpClient,
    onSetState: Function1<PlaybackState, Unit> = {},
    currentMediaType: Function0<MediaType>? = null,
    playerDuration: Function0<Float> = { 0f },
    playerCurrentTime: Function0<Float> = { 0f },
    playerErrorMessage: Function0<String?> = { "" },
    startingState: LiveStateMachineState = LiveStateMachineState.Uninitialized(),
    player: Player,
    onPostAlert: Function1<BFAlertCode, Unit>,
    onPostValue: Function2<Int, Boolean, Unit>,
    postOverlayData: Function1<OverlayData?, Unit>
) : PlayerStateMachine(vmapContainer, httpClient, onSetState, player, onPostAlert, onPostValue, postOverlayData, currentMediaType, playerDuration, playerCurrentTime, playerErrorMessage) {
    
    // Retry limits and delay used by onVmapFetchError and onGeneralStateFileError. With these
    // values a failing request is retried every 5000 ms until the failure count carried by the
    // state reaches 3.
    companion object {
        const val TAG: String = "LiveStateMachine"
        const val DEFAULT_REQUEST_DELAY_TIME_IN_MIL: Long = 5000L
        const val MAX_CONSECUTIVE_VMAP_FETCH_FAILURES: Long = 3L
        const val MAX_CONSECUTIVE_STATE_FILE_FETCH_FAILURES: Long = 3L
    }
    
    // Set to true by a PlaybackStateEvent in BroadcastStreaming once the player is playing, and
    // cleared only on entering UserAtEndOfStream. BroadcastNoLongerStreaming reads it to choose
    // between playing out and ending.
    internal var hasPlaybackStarted: Boolean = false
    // Set by updateVmap and cleared in onVMAPRefreshed, so a second VMAP request made while one is
    // pending is dropped rather than queued.
    private var isFetchingVmap: Boolean = false
    // Set by updateStateFile and cleared when the HTTP call fails or answers, or when there is no
    // usable state URL. While it is set, further state-file requests are dropped together with
    // their success and not-found callbacks.
    internal var isFetchingStateFile: Boolean = false
    // Set once by dispose and never cleared. It is checked on entry to the public handlers and
    // inside every block posted to the main looper.
    private var isDisposed: Boolean = false
    
    // Declared ahead of the init block because property initializers and init run in source order,
    // and init may feed an event into this machine at once.
    public val stateMachine: StateMachine<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect> = StateMachine.create(LiveStateMachineGraphSetup(startingState, this))
    
    init {
        // A VMAP already held by the inherited vmap property is replayed as if it had just been
        // refreshed; a fetch is started only when there is none.
        vmap?.let { onVMAPRefreshed(it, null, null) }
            ?: updateVmap()
    }
    
    final override fun onVMAPRefreshed(vmap: VMAP?, statusCode: Int?, error: APIError?) {
        // A disposed machine handles nothing more.
        if (isDisposed) return
        // Cleared before anything else so that handlers reacting to this answer can start the next
        // VMAP request.
        isFetchingVmap = false
        
        vmap?.let {
            if (it.isContentLive()) {
                setPlayerUiAsLiveBroadcast()
            }
            
            // The status is stored directly rather than through setBroadcastState, so no broadcast
            // event is sent here. The VMAP handlers in the polling state read it back through
            // currentBroadcastState.
            it.broadcastStatus?.let { status ->
                currentBroadcastState = status
            }
            
            stateMachine.transition(LiveStateMachineEvent.FetchedResponse.VMAP(vmap))
        }
        
        // A VMAP and an error may arrive in the same call; the response event is sent first, then
        // the error event. With neither, the only effect is the cleared fetching flag.
        error?.let {
            stateMachine.transition(LiveStateMachineEvent.Error.VMAPFetchError(error.code, error.message))
        }
    }
    
    // Every player state change is forwarded as an event, and the current state's
    // PlaybackStateEvent handler decides what it means.
    override fun setPlaybackState(incomingPlaybackState: PlaybackState) {
        if (isDisposed) return
        stateMachine.transition(LiveStateMachineEvent.PlaybackStateEvent(incomingPlaybackState))
    }
    
    override fun setBroadcastState(incomingBroadcastState: BFBroadcastEnums.Status) {
        if (isDisposed) return
        // An Unset reading never overwrites a known status. Once currentBroadcastState holds
        // anything other than null or Unset, an Unset reading is discarded without an event, log
        // or store.
        if (
            (incomingBroadcastState == BFBroadcastEnums.Status.Unset) &&
            (currentBroadcastState != null) &&
            (currentBroadcastState != BFBroadcastEnums.Status.Unset)
        ) { return }
        
        // The event is sent before currentBroadcastState is updated, so handlers run by this
        // transition still see the previous status. Unset and any other unlisted status send no
        // event but are still logged and stored.
        when (incomingBroadcastState) {
            Status.Upcoming, Status.Testing, Status.Test -> {
                stateMachine.transition(LiveStateMachineEvent.BroadcastPendingStart)
            }
            Status.Streaming -> {
                stateMachine.transition(LiveStateMachineEvent.BroadcastStreaming(Status.Streaming))
            }
            Status.Stopped, Status.Archiving, Status.Deleted, Status.Archived -> {
                stateMachine.transition(LiveStateMachineEvent.BroadcastTransitionToEnd)
            }
            else -> {}
        }
        
        BFLog.debug(TAG, "Broadcast Status Update -> $incomingBroadcastState")
        
        currentBroadcastState = incomingBroadcastState
    }
    
    // Also reached from the SignalStreamHasEnded side effect and from the not-found callback of
    // CheckStateFileAfterError.
    internal fun endStream() {
        stateMachine.transition(LiveStateMachineEvent.BroadcastTransitionToEnd)
    }
    
    // delayInMil is the wait before the refresh starts, as used by Request.Delayed.Vmap retries.
    // The answer comes back through onVMAPRefreshed.
    private fun updateVmap(delayInMil: Long = 0) {
        if (isFetchingVmap) return
        
        isFetchingVmap = true
        
        onMainLooper(delayInMil) { vmapContainer.refreshVmap() }
    }

    // Requests and their answers run on the main looper; none of them runs once the machine is disposed.
    private fun onMainLooper(delayInMil: Long = 0, block: () -> Unit) {
        // The disposed check is made when the block runs, not when it is posted. A block posted
        // with a 5000 ms delay is therefore still skipped if dispose is called in between.
        Handler(Looper.getMainLooper()).postDelayed({ if (!isDisposed) block() }, delayInMil)
    }
    
    // The callbacks apply only to this one fetch. If a state-file fetch is already in flight, the
    // call returns at once and they never run.
    private fun updateStateFile(delayInMil: Long = 0, onFetchSuccess: Function1<Status, Unit> = {}, onFetchNotFoundOrForbidden: Function0<Unit> = {}) {
        if (isFetchingStateFile) return
        
        isFetchingStateFile = true
        
        onMainLooper(delayInMil) {
            fetchStateFile(onFetchSuccess, onFetchNotFoundOrForbidden)
        }
    }
    
    private fun fetchM3U8(url: String) {
        // An unparsable URL fails straight away, on the calling thread, with the same M3U8(false)
        // event that a network failure gives.
        val httpUrlBuild = url.toHttpUrlOrNull()
        
        if (httpUrlBuild == null) {
            stateMachine.transition(LiveStateMachineEvent.FetchedResponse.M3U8(false))
            return
        }
        
        // Random "cb" query parameter busts any cached response
        val httpUrl = httpUrlBuild.newBuilder()
            .addQueryParameter("cb", Random().nextInt().toString())
            .build()
        
        val request = HttpRequest.Builder()
            .url(httpUrl)
            .get()
            .build()
        
        // OkHttp runs these callbacks on its own threads, so each result is reposted to the main
        // looper before it touches the state machine.
        httpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                onMainLooper {
                    stateMachine.transition(LiveStateMachineEvent.FetchedResponse.M3U8(false))
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                // Only the status code is read, and it stays available after use closes the
                // response, so the posted block can run later. A 200 gives M3U8(true); 403, 404
                // and every other code give M3U8(false).
                response.use {
                    onMainLooper {
                        when (response.code) {
                            StatusCode.OK -> {
                                stateMachine.transition(
                                    LiveStateMachineEvent.FetchedResponse.M3U8(true)
                                )
                            }
                            StatusCode.FORBIDDEN, StatusCode.NOT_FOUND -> {
                                stateMachine.transition(
                                    LiveStateMachineEvent.FetchedResponse.M3U8(false)
                                )
                            }
                            else -> {
                                stateMachine.transition(
                                    LiveStateMachineEvent.FetchedResponse.M3U8(false)
                                )
                            }
                        }
                    }
                }
            }
        })
    }
    
    private fun fetchStateFile(onFetchSuccess: Function1<Status, Unit> = {}, onFetchNotFoundOrForbidden: Function0<Unit> = {}) {
        // The URL is taken from the stateUrl of the latest VMAP.
        val url = vmap?.stateUrl?.let { it.toHttpUrlOrNull() }
        
        // With no VMAP, no state URL or an unparsable one, the flag is released and no event is
        // sent, so no retry starts from here.
        if (url == null) {
            isFetchingStateFile = false
            return
        }
        
        // Random "cb" query parameter busts any cached response
        val httpUrl = url.newBuilder()
            .addQueryParameter("cb", Random().nextInt().toString())
            .build()
        
        val request = HttpRequest.Builder()
            .url(httpUrl)
            .get()
            .build()
        
        httpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The flag is released on the OkHttp thread before the error event is posted, so a
                // retry requested by that event's handler is not blocked.
                isFetchingStateFile = false
                
                onMainLooper {
                    stateMachine.transition(LiveStateMachineEvent.Error.GeneralStateFileFetchError)
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                isFetchingStateFile = false
                
                response.use {
                    // The body is read here, inside use and before posting, because it cannot be
                    // read once the response is closed. A missing body becomes an empty string.
                    val bodyText = response.body?.string() ?: ""
                    
                    onMainLooper {
                        when (response.code) {
                            StatusCode.OK -> {
                                // setBroadcastState sends the broadcast event first. The StateFile
                                // event then carries the stored status, which stays the old one
                                // when an Unset reading was discarded. onFetchSuccess receives the
                                // parsed status as read, Unset included.
                                val broadcastStatus = Status.fromString(bodyText)
                                
                                setBroadcastState(broadcastStatus)
                                
                                stateMachine.transition(
                                    LiveStateMachineEvent.FetchedResponse.StateFile(currentBroadcastState!!),
                                )
                                
                                onFetchSuccess(broadcastStatus)
                            }
                            // The caller's not-found callback runs before the error event, so
                            // under CheckStateFileAfterError the transition made by endStream
                            // happens first.
                            StatusCode.NOT_FOUND, StatusCode.FORBIDDEN -> {
                                onFetchNotFoundOrForbidden()
                                
                                stateMachine.transition(
                                    LiveStateMachineEvent.Error.StateFileNotFoundOrForbidden
                                )
                            }
                            else -> {
                                // Any other code counts as a general failure, and
                                // onGeneralStateFileError handles it with its retry limit.
                                stateMachine.transition(
                                    LiveStateMachineEvent.Error.GeneralStateFileFetchError
                                )
                            }
                        }
                    }
                }
            }
        })
    }
    
    internal fun uninitializedStateBuilder(builder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>) {
        with (builder) {
            // Only VMAP failures and VMAP answers are handled here. Failures are counted and
            // retried by onVmapFetchError.
            state<LiveStateMachineState.Uninitialized> state@ {
                onEnter(UninitializedEnterHandler(this@LivePlayerStateMachine))
                
                onVmapFetchError(this)
                
                on<LiveStateMachineEvent.FetchedResponse.VMAP>(UninitializedVmapResponseTransition(this@LivePlayerStateMachine, this@state))
            }
        }
    }
    
    internal fun pollingForBroadcastStartStateBuilder(builder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>) {
        with (builder) {
            state<LiveStateMachineState.PollingForBroadcastStart> state@ {
                onEnter(PollingForBroadcastStartEnterHandler(this@LivePlayerStateMachine))
                
                // Both VMAP failures and general state-file failures are counted in this state,
                // each against its own limit.
                onVmapFetchError(this)
                onGeneralStateFileError(this)
                
                // The branches are tried in order, so an ended status is acted on before
                // Streaming; null and Unset fall to the last branch.
                on<LiveStateMachineEvent.FetchedResponse.VMAP> {
                    when {
                        shouldShowStreamHasEnded(currentBroadcastState) -> {
                            transitionTo(LiveStateMachineState.BroadcastNoLongerStreaming)
                        }
                        currentBroadcastState == Status.Streaming -> {
                            // Entering BroadcastStreaming starts the next asset.
                            transitionTo(LiveStateMachineState.BroadcastStreaming())
                        }
                        else -> {
                            // The broadcast is still pending, so the stream URL is probed; the
                            // M3U8 answer or the next VMAP decides the next step.
                            PollingVmapResponseTransition(this@LivePlayerStateMachine, this@state)(this, it)
                        }
                    }
                }
                on<LiveStateMachineEvent.FetchedResponse.M3U8>(PollingM3u8ResponseTransition(this@LivePlayerStateMachine, this@state))
            }
        }
    }
    
    internal fun broadcastStreamingStateBuilder(builder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>) {
        with (builder) {
            state<LiveStateMachineState.BroadcastStreaming> state@ {
                onEnter(StreamingEnterHandler(this@LivePlayerStateMachine))
                // The wait message is shown only before the first playback, so returning to this
                // state after playing does not cover the picture with it.
                on<LiveStateMachineEvent.OnFirstEnterState> {
                    if (!hasPlaybackStarted) {
                        showBroadcastHasBegunPleaseWait()
                    }
                    // Entering this state starts the next asset and state-file polling.
                    StreamingFirstEnterTransition(this@LivePlayerStateMachine, this@state)(this, it)
                }
                
                onGeneralStateFileError(this)
                
                on<LiveStateMachineEvent.FetchedResponse.StateFile>(StreamingStateFileTransition(this@state))
                
                on<LiveStateMachineEvent.PlaybackStateEvent> {
                    // Checked before delegating, so the delegate already sees hasPlaybackStarted
                    // set on the first report of a playing player.
                    if (player.isPlaying) {
                        hasPlaybackStarted = true
                    }
                    StreamingPlaybackTransition(this@LivePlayerStateMachine, this@state)(this, it)
                }
                
                on<LiveStateMachineEvent.BroadcastTransitionToEnd>(StreamingBroadcastEndTransition(this@state))
                
                on<LiveStateMachineEvent.Error.PlaybackError>(BroadcastStreamingPlayerErrorTransition(this@state))
                // A 403 or 404 on the state file and a player error each have their own handler
                // here, separate from the counted general state-file failures.
                on<LiveStateMachineEvent.Error.StateFileNotFoundOrForbidden>(BroadcastStreamingFileNotFoundTransition(this@state))
            }
        }
    }
    
    internal fun broadcastNoLongerStreamingStateBuilder(builder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>) {
        with (builder) {
            state<LiveStateMachineState.BroadcastNoLongerStreaming> state@ {
                on<LiveStateMachineEvent.OnFirstEnterState> {
                    // On entry only a VMAP refresh is requested, and the VMAP answer that follows
                    // decides between playing out and ending.
                    dontTransition(Request.Vmap)
                }
                
                on<LiveStateMachineEvent.FetchedResponse.VMAP> {
                    // A viewer who has started playing stays here to play out what remains, until
                    // the player reports STATE_ENDED. A Streaming status returns to streaming.
                    if (hasPlaybackStarted || it.vmap.broadcastStatus == Status.Streaming) {
                        NoLongerStreamingVmapTransition(this@state, this@LivePlayerStateMachine)(this, it)
                    } else {
                        transitionTo(LiveStateMachineState.UserAtEndOfStream)
                    }
                }
                
                on<LiveStateMachineEvent.PlaybackStateEvent> {
                    // Once the player has played to its end, the viewer is moved to the end state
                    // whatever the broadcast status is.
                    if (player.playbackState == Player.STATE_ENDED) {
                        transitionTo(LiveStateMachineState.UserAtEndOfStream)
                    } else {
                        NoLongerStreamingPlaybackTransition(this@LivePlayerStateMachine, this@state)(this, it)
                    }
                }
            }
        }
    }
    
    internal fun userAtEndOfStreamStateBuilder(builder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>) {
        with (builder) {
            state<LiveStateMachineState.UserAtEndOfStream> state@ {
                onEnter(UserAtEndOfStreamEnterAction(this@LivePlayerStateMachine))
                on<LiveStateMachineEvent.OnFirstEnterState> {
                    // Clearing the flag means that a later return to BroadcastNoLongerStreaming
                    // without new playback comes straight back here, unless the VMAP status is
                    // Streaming.
                    hasPlaybackStarted = false
                    dontTransition(Request.Vmap)
                }
                on<LiveStateMachineEvent.Error.VMAPFetchError> {
                    showStreamHasEnded(currentBroadcastState)
                    UserAtEndOfStreamOverlayErrorTransition(this@LivePlayerStateMachine, this@state)(this, it)
                }
                on<LiveStateMachineEvent.FetchedResponse.VMAP>(UserAtEndOfStreamVmapTransition(this@LivePlayerStateMachine, this@state))
            }
        }
    }
    
    internal fun playerInErrorStateBuilder(builder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>) {
        with (builder) {
            state<LiveStateMachineState.PlayerInErrorState> state@ {
                // The player is stopped and the poster shown before PlayerInErrorEnterHandler
                // runs.
                onEnter {
                    player.stop()
                    showPlayerUiPoster()
                    PlayerInErrorEnterHandler(this@LivePlayerStateMachine)(this, it)
                }
            }
        }
    }
    
    internal fun onLiveStateMachineTransition(builder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>) {
        with (builder) {
            // Invalid transitions are ignored. Valid ones that keep the same state and carry no
            // side effect are skipped, so they are neither logged nor acted on.
            onTransition {
                if (it is StateMachine.Transition.Valid) {
                    if ((it.fromState != it.toState) || (it.sideEffect != null)) {
                        BFLog.debug(TAG, "==== STATE UPDATE ====")
                        BFLog.debug(TAG, "From State ${it.fromState} -> ${it.toState} (effect: ${it.sideEffect})")
                        
                        if (it.fromState::class != it.toState::class) {
                            // Entry work that issues side effects lives in OnFirstEnterState
                            // handlers. This nested transition runs, and its effect is dispatched,
                            // before the side effect of the transition that caused it. A new
                            // failure count in the same state is not an entry.
                            stateMachine.transition(LiveStateMachineEvent.OnFirstEnterState)
                        }
                        
                        // PlayNextAsset and ResumePlayback both start the next assets in the same
                        // way.
                        when (it.sideEffect) {
                            is Request.Delayed.StateFile -> {
                                updateStateFile(it.sideEffect.delayInMil)
                            }
                            is Request.Delayed.Vmap -> {
                                updateVmap(it.sideEffect.delayInMil)
                            }
                            Request.StateFile -> {
                                updateStateFile()
                            }
                            Request.Vmap -> {
                                updateVmap()
                            }
                            PlayNextAsset -> {
                                onPlayNextAssets()
                            }
                            SignalStreamHasEnded -> {
                                endStream()
                            }
                            ResumePlayback -> {
                                onPlayNextAssets()
                            }
                            is CheckStateFileAfterError -> {
                                // Fetches the state file at once: a Streaming answer resumes the
                                // assets and a 403 or 404 ends the stream. If a state-file fetch
                                // is already in flight, this request is dropped along with both
                                // callbacks.
                                updateStateFile(
                                    onFetchSuccess = { status ->
                                        if (status == Status.Streaming) {
                                            onPlayNextAssets()
                                        }
                                    },
                                    onFetchNotFoundOrForbidden = {
                                        endStream()
                                    }
                                )
                            }
                            is DisplayMessage -> {
                                // Controls are disabled both on the player UI and on the machine,
                                // and buffering is hidden, so the message replaces the loading
                                // view.
                                disablePlayerUiControls()
                                disableControls()

                                hidePlayerUiBuffering()

                                setPlayerUiOverlayMessage(
                                    it.sideEffect.message, false
                                )
                            }
                            is Request.M3U8 -> {
                                fetchM3U8(it.sideEffect.url)
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }
    
    // Installs the counted retry for VMAP failures on a state. With maxTries 3, a state carrying
    // count 2 retries as a copy with count 3 after tryAgainDelayTime, and the next failure,
    // reading 3, moves to PlayerInErrorState.
    private fun <T: LiveStateMachineState> onVmapFetchError(stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<T>, maxTries: Long = MAX_CONSECUTIVE_VMAP_FETCH_FAILURES, tryAgainDelayTime: Long = DEFAULT_REQUEST_DELAY_TIME_IN_MIL) {
        with (stateBuilder) {
            on<LiveStateMachineEvent.Error.VMAPFetchError> {
                if (vmapFetchFailureCount(this) >= maxTries) {
                    transitionTo(
                        LiveStateMachineState.PlayerInErrorState(BFAlertCode.generalPlayerViewError)
                    )
                } else {
                    // copy belongs to each state type, so each counting state needs its own branch
                    // to raise its own count.
                    when (this) {
                        is LiveStateMachineState.Uninitialized -> {
                            transitionTo(
                                this.copy(
                                    vmapFetchFailureCount = this.vmapFetchFailureCount + 1
                                ),
                                Request.Delayed.Vmap(tryAgainDelayTime)
                            )
                        }
                        is LiveStateMachineState.PollingForBroadcastStart -> {
                            transitionTo(
                                this.copy(
                                    vmapFetchFailureCount = this.vmapFetchFailureCount + 1
                                ),
                                Request.Delayed.Vmap(tryAgainDelayTime)
                            )
                        }
                        is LiveStateMachineState.BroadcastStreaming -> {
                            transitionTo(
                                this.copy(
                                    vmapFetchFailureCount = this.vmapFetchFailureCount + 1
                                ),
                                Request.Delayed.Vmap(tryAgainDelayTime)
                            )
                        }
                        else -> {
                            // Unlisted states read a count of 1, which never reaches the default
                            // limit, so they stay as they are and keep scheduling VMAP requests.
                            dontTransition(
                                Request.Delayed.Vmap(tryAgainDelayTime)
                            )
                        }
                    }
                }
            }
        }
    }
    
    // Uses the same scheme as onVmapFetchError but for general state-file failures, with its own
    // count, so VMAP failures and state-file failures are limited separately.
    private fun <T: LiveStateMachineState> onGeneralStateFileError(stateBuilder: StateMachine.GraphBuilder<LiveStateMachineState, LiveStateMachineEvent, LiveStateMachineSideEffect>.StateDefinitionBuilder<T>, maxTries: Long = MAX_CONSECUTIVE_STATE_FILE_FETCH_FAILURES, tryAgainDelayTime: Long = DEFAULT_REQUEST_DELAY_TIME_IN_MIL) {
        with (stateBuilder) {
            on<LiveStateMachineEvent.Error.GeneralStateFileFetchError> {
                if (stateFileFetchFailureCount(this) >= maxTries) {
                    transitionTo(
                        LiveStateMachineState.PlayerInErrorState(BFAlertCode.generalPlayerViewError)
                    )
                } else {
                    when (this) {
                        is LiveStateMachineState.Uninitialized -> {
                            transitionTo(
                                this.copy(
                                    stateFileFetchFailureCount = this.stateFileFetchFailureCount + 1
                                ),
                                Request.Delayed.StateFile(tryAgainDelayTime)
                            )
                        }
                        is LiveStateMachineState.PollingForBroadcastStart -> {
                            transitionTo(
                                this.copy(
                                    stateFileFetchFailureCount = this.stateFileFetchFailureCount + 1
                                ),
                                Request.Delayed.StateFile(tryAgainDelayTime)
                            )
                        }
                        is LiveStateMachineState.BroadcastStreaming -> {
                            transitionTo(
                                this.copy(
                                    stateFileFetchFailureCount = this.stateFileFetchFailureCount + 1
                                ),
                                Request.Delayed.StateFile(tryAgainDelayTime)
                            )
                        }
                        else -> {
                            // Unlike the VMAP variant, an unlisted state makes a transition to
                            // itself here. Because the class does not change it is not a new
                            // entry, and the side effect still schedules the delayed request.
                            transitionTo(
                                this,
                                Request.Delayed.StateFile(tryAgainDelayTime)
                            )
                        }
                    }
                }
            }
        }
    }
    
    // Reads the count carried by the three counting states. Any other state reports 1, which stays
    // below the default limit of 3.
    private fun vmapFetchFailureCount(state: LiveStateMachineState): Long {
        return when (state) {
            is LiveStateMachineState.Uninitialized -> state.vmapFetchFailureCount
            is LiveStateMachineState.PollingForBroadcastStart -> state.vmapFetchFailureCount
            is LiveStateMachineState.BroadcastStreaming -> state.vmapFetchFailureCount
            else -> 1
        }
    }
    
    // Works like vmapFetchFailureCount but for state-file failures, with the same fallback of 1.
    private fun stateFileFetchFailureCount(state: LiveStateMachineState): Long {
        return when (state) {
            is LiveStateMachineState.Uninitialized -> state.stateFileFetchFailureCount
            is LiveStateMachineState.PollingForBroadcastStart -> state.stateFileFetchFailureCount
            is LiveStateMachineState.BroadcastStreaming -> state.stateFileFetchFailureCount
            else -> 1
        }
    }
    
    internal fun isActuallyGeoBlocked(): Boolean {
        return vmap?.let { !it.isGeoblocked } ?: false
    }
    
    internal fun handlePreBroadcastState() {
        // The poster and buffering are shown whether or not a start time is known; without
        // broadcastStart no message is set.
        showPlayerUiPoster()
        showPlayerUiBuffering()
        
        vmap?.broadcastStart?.let {
            val timeNow = Calendar.getInstance().time
            // A positive value means the start is still ahead. For example, a start 120 s in the
            // past gives -120, which falls inside the ±300 s window and shows the starting-soon
            // text. Exactly -300 is caught first as delayed, and 600 s ahead falls to the
            // scheduled text.
            val secondsUntilStart = (it.time - timeNow.time) / 1000.0
            
            val startTextTimeAndAMPM =
                DateParser.format(it, "' @ 'hh':'mm':'ss' 'aa")
            
            val startingTextToDisplay = when {
                (secondsUntilStart <= -300) -> {
                    "Broadcast has been delayed."
                }
                ((secondsUntilStart >= -300) && (secondsUntilStart <= 300)) -> {
                    "Broadcast will be starting soon."
                }
                else -> {
                    // If the formatted calendar dates match, only the time is shown; otherwise the
                    // date in month/day/year form comes before the time.
                    if (DateParser.format(it, "yyyy'-'MM'-'dd") == DateParser.format(timeNow, "yyyy'-'MM'-'dd")) {
                        "Broadcast is scheduled to begin $startTextTimeAndAMPM"
                    } else {
                        "Broadcast is scheduled to begin on ${
                            DateParser.format(
                                it,
                                "MM'/'dd'/'yy"
                            )
                        }$startTextTimeAndAMPM"
                    }
                }
            }
            
            setPlayerUiOverlayMessage(startingTextToDisplay, false)
        }
    }
    
    // Used when BroadcastStreaming is entered before any playback has happened.
    internal fun showBroadcastHasBegunPleaseWait() {
        showPlayerUiPoster()
        showPlayerUiBuffering()
        setPlayerUiOverlayMessage("Streaming has begun.\nPlease wait while the broadcast loads.", true)
    }
    
    // Playback is stopped and the poster shown before the alert is posted.
    private fun showEndOfStreamMessage(alertCode: BFAlertCode) {
        player.stop()
        showPlayerUiPoster()
        
        onPostAlert(alertCode)
    }
    
    // These are the same four statuses that setBroadcastState maps to BroadcastTransitionToEnd.
    internal fun shouldShowStreamHasEnded(currentBroadcastState: Status?): Boolean {
        return when (currentBroadcastState) {
            Status.Stopped, Status.Archiving, Status.Deleted, Status.Archived -> true
            else -> false
        }
    }
    
    // Each ended status maps to its own alert. Any other status, null included, posts no alert; it
    // only shows the poster and hides buffering, without stopping the player.
    internal fun showStreamHasEnded(currentBroadcastState: Status?) {
        when (currentBroadcastState) {
            Status.Stopped -> {
                showEndOfStreamMessage(BFAlertCode.broadcastNotStreaming)
            }
            Status.Archiving -> {
                showEndOfStreamMessage(BFAlertCode.broadcastArchiving)
            }
            Status.Deleted -> {
                showEndOfStreamMessage(BFAlertCode.broadcastIsUnavailable)
            }
            Status.Archived -> {
                showEndOfStreamMessage(BFAlertCode.broadcastArchived)
            }
            else -> {
                showPlayerUiPoster()
                hidePlayerUiBuffering()
            }
        }
    }
    
    override fun dispose() {
        // Only raises the flag. HTTP calls already enqueued still complete, but the blocks they
        // repost do nothing, and the public handlers return at once.
        isDisposed = true
    }
}
