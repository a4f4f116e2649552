/*
 * Runs a media session service that owns one ExoPlayer and gives bound SDK clients a LocalBinder
 * for starting broadcasts, registering listeners and reporting foreground and background changes.
 * A start goes through checkUserAccess, which replaces the VMAPContainer and fetches the VMAP. The
 * first load of that VMAP runs the BroadcastAccessViewModel checks, and on success stores the
 * limits and URL components that playContent later hands to a fresh ContentController.
 * broadcastStartStatus decides whether playback may begin and, if not, which alert to show.
 * Player, controller and ad events return to clients through three listener lists, and most binder
 * calls move to the main thread through MainScope before they touch player state.
 */
package com.brivaza.bfsdk.service

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BFCache
import com.brivaza.bfsdk.VMAPContainer
import com.brivaza.bfsdk.VMAPFetchError
import com.brivaza.bfsdk.VMAPListener
import com.brivaza.bfsdk.access.AccessCheckListener
import com.brivaza.bfsdk.access.BroadcastAccessError
import com.brivaza.bfsdk.access.BroadcastAccessViewModel
import com.brivaza.bfsdk.access.authentication.BroadcastPresentation
import com.brivaza.bfsdk.access.authentication.BroadcastTokenAuthentication
import com.brivaza.bfsdk.access.authentication.UserAuthenticationInfo
import com.brivaza.bfsdk.access.concurrency.BroadcastConcurrencyCheck
import com.brivaza.bfsdk.access.geo.BroadcastGeoBlockChecker
import com.brivaza.bfsdk.access.login.UserLoginChecker
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.adapters.PlayerManager
import com.brivaza.bfsdk.clientapi.BFClient
import com.brivaza.bfsdk.clientapi.BFCookieJar
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.UserAgentInterceptor
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.extensions.getAppName
import com.brivaza.bfsdk.extensions.getAppVersionName
import com.brivaza.bfsdk.extensions.getDeviceType
import com.brivaza.bfsdk.extensions.isMobileApp
import com.brivaza.bfsdk.location.BFLocator
import com.brivaza.bfsdk.location.BFNativeReceiver
import com.brivaza.bfsdk.location.BFTriangulation
import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.enums.BroadcastStartStatus
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.bfsdk.player.CacheListener
import com.brivaza.bfsdk.player.ContentController
import com.brivaza.bfsdk.player.listeners.ClientSideAdListener
import com.brivaza.bfsdk.player.listeners.PlayerEventListener
import com.brivaza.bfsdk.player.listeners.StateChangeListener
import com.brivaza.bfsdk.player.ui.OverlayData
import com.brivaza.bfsdk.player.ui.PlayerViewModelValueID
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.gms.cast.framework.CastContext

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * Media controllers bind through the superclass path in onBind. SDK clients bind with the
 * dedicated action and receive a LocalBinder instead.
 */
class VCloudPlayerService: MediaSessionService() {
    private val TAG: String = "VCloudPlayerService"

    /**
     * Wraps localPlayer. It is built in onCreate and released in release, so it must not be used
     * after onDestroy.
     */
    lateinit var mediaSession: MediaSession
    /**
     * Switches between the local player and a cast player. Its currentPlayer is the player that
     * ContentController and the foreground and background handlers drive.
     */
    internal lateinit var playerManager: PlayerManager

    private lateinit var localPlayer: ExoPlayer
    /**
     * Read once in onCreate to decide whether to fetch a CastContext. Later changes reach only
     * playerManager.castingEnabled.
     */
    private var allowCasting = true
    private var isCasting = false
    private var userHasAccessToBroadcast: Boolean = false
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, the size limit of the OkHttp response cache kept in the
     * app cache directory.
     */
    private val maxCacheSize: Long = 50L * 1024L * 1024L
    private lateinit var os: String
    private lateinit var okHttpClient : OkHttpClient
    private lateinit var bfClient : BFClient
    private lateinit var playerUUID: String
    /**
     * In seconds. Used as both the read timeout and the connect timeout of okHttpClient.
     */
    private val REQUEST_TIMEOUT: Long = 7
    /**
     * Replaced by each checkUserAccess call and set to null in release. broadcastStartStatus reads
     * its vmap and refresh state.
     */
    private var vmapContainer: VMAPContainer? = null
    private var broadcast: BroadcastInfo? = null
    private var location: Locator.Info? = null
    private var broadcastAccessViewModel: BroadcastAccessViewModel? = null
    /**
     * Cleared by every startBroadcastWhenReady call before the new access check starts.
     */
    internal var attemptedAutoPlay = false
    /**
     * Set on the main thread by the binder's foreground and background calls. Together with
     * allowBackgroundPlayback it decides whether the session is handed out.
     */
    private var isInBackground = false
    private var allowBackgroundPlayback = false
    private var geoLocationEncodingAPIKey: String? = null
    /**
     * C.TIME_UNSET here makes playContent resume from the seek position cached for the broadcast.
     * attemptPlay replays this value.
     */
    private var startPosInMs: Long = 0
    internal var overrideUrl: String? = null
    private var contentController: ContentController? = null
    /**
     * The container that already has a playback listener from internalPlayContent. It stops a
     * second listener being added when content restarts on the same container.
     */
    private var listenedVmapContainer: VMAPContainer? = null
    private var appAuthLimits: AppAuthLimits? = null

    /**
     * Kept so that internalPlayContent can register them with playerManager again after each
     * playerCleanup.
     */
    private val stateChangeListeners: ArrayList<StateChangeListener> = ArrayList()
    private val playerEventListeners: ArrayList<PlayerEventListener> = ArrayList()
    /**
     * Cleared every time the app goes to the background, so clients must register again to keep
     * getting ad requests.
     */
    private val clientSideAdInsertionListeners: ArrayList<ClientSideAdListener> = ArrayList()

    companion object {
        const val PLAYER_SERVICE_ID = 1000
        const val CHANNEL_ID = "bfsdk_background_player_channel"
        var allowViewSetDelay = true
    }

    /**
     * The surface a bound SDK client uses. All of its members are implemented by the anonymous
     * object that onBind returns.
     */
    abstract class LocalBinder : Binder() {
        abstract fun onClientSideAdError(adError: AdErrorEvent)
        abstract fun onClientSideAdEvent(adEvent: AdEvent.AdEventType)
        abstract fun getMediaSession(): MediaSession?
        abstract fun addStateChangeListener(listener: StateChangeListener)
        abstract fun removeStateChangeListener(listener: StateChangeListener)
        abstract fun addClientSideAdListener(listener: ClientSideAdListener)
        abstract fun removeClientSideAdListener(listener: ClientSideAdListener)
        abstract fun addPlayerEventListener(listener: PlayerEventListener)
        abstract fun removePlayerEventListener(listener: PlayerEventListener)
        abstract fun getBroadcastStartStatus(): BroadcastStartStatus
        abstract fun attemptPlay(): Boolean
        abstract fun didBecomeForeground()
        abstract fun didBecomeBackground()
        abstract fun checkUserAccess(broadcast: BroadcastInfo, signingKey: String, user: UserAuthenticationInfo?, callBack: AccessCheckListener)
        abstract fun startBroadcast(overrideUrl: String?, startPosInMs: Long)
        abstract fun startBroadcastWhenReady(broadcast: BroadcastInfo, signingKey: String, user: UserAuthenticationInfo?, overrideUrl: String?, startPosInMs: Long)
        abstract fun setAllowCasting(value: Boolean)
        abstract fun setAllowBackgroundPlayback(value: Boolean)
        abstract fun setEnableHasAudioFocus(value: Boolean)
        abstract fun stopService()
    }

    /**
     * Builds the HTTP client, the player, the session and the player manager in that order,
     * because each later step uses the earlier objects.
     */
    override fun onCreate() {
        super.onCreate()

        Log.i(TAG, "Creating")

        val cacheDir =
            applicationContext.cacheDir
        // OkHttp limits this cache to maxCacheSize and evicts old responses once the limit is
        // reached.
        val cache = Cache(cacheDir, maxCacheSize)

        bfClient = BFClient(context = this)

        okHttpClient = OkHttpClient.Builder()
            .cache(cache)
            .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .cookieJar(BFCookieJar.cookieJar)
            .addInterceptor(
                UserAgentInterceptor(
                    this.getAppName(),
                    this.getAppVersionName(),
                    this.isMobileApp()
                )
            )
            .build()

        // The device GUID cached by BFCache. It is passed to player analytics as the player
        // identifier.
        playerUUID = BFCache.getGUID(this)
        os = this.getDeviceType()

        // Passing true lets ExoPlayer manage audio focus itself. setEnableHasAudioFocus(false) can
        // turn this off later.
        localPlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .build()

        mediaSession = MediaSession.Builder(this, localPlayer).build()

        // allowCasting is read before any binder exists, so here it is always its initial true;
        // setAllowCasting later passes it to playerManager. getSharedInstance can throw, for
        // example without Google Play services, and then casting is off with a null context.
        val castContext = try {
            if (allowCasting) CastContext.getSharedInstance(this@VCloudPlayerService) else null
        } catch (e: Exception) { null }

        // The last callback stores seek positions under the current broadcast's id and domain. It
        // does nothing while no broadcast has been set.
        playerManager = PlayerManager(
            castContext,
            allowCasting,
            localPlayer,
            this,
            this::onMediaRouteChangeToCasting,
            this::postAlert,
            { pos -> broadcast?.let { BFCache.saveBroadcastSeekPosition(this, pos, it.id, it.domain) } }
        )

        // Starts the media route provider service next to this one whenever the player service is
        // created.
        val broadcastProviderIntent = Intent(this, BFMediaRouteProviderService::class.java)
        startService(broadcastProviderIntent)
    }

    /**
     * Returning null refuses the controller connection. Controllers are therefore turned away
     * while the app is in the background, unless background playback is allowed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo):
            MediaSession? = if (isInBackground && !allowBackgroundPlayback) {
                null
            } else {
                mediaSession
            }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        super.onStartCommand(intent, flags, startId)
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Only the SDK binding action gets the LocalBinder. Any other intent falls through to the
        // superclass, which serves media controllers.
        return if(intent?.action == SERVICE_CONNECTION_BINDING_ACTION) {
            object : LocalBinder() {
                override fun onClientSideAdError(adError: AdErrorEvent) {
                    contentController?.onClientSideAdError(adError)
                }

                override fun onClientSideAdEvent(adEvent: AdEvent.AdEventType) {
                    contentController?.onClientSideAdEvent(adEvent)
                }

                /**
                 * Applies the same background rule as onGetSession, so bound clients and external
                 * controllers see the same availability.
                 */
                override fun getMediaSession(): MediaSession? = if (isInBackground && !allowBackgroundPlayback) {
                    null
                } else {
                    this@VCloudPlayerService.mediaSession
                }

                override fun getBroadcastStartStatus(): BroadcastStartStatus = this@VCloudPlayerService.broadcastStartStatus()

                /**
                 * The listener is stored once for later replays and also added to playerManager
                 * right away, so it hears the current player too.
                 */
                override fun addStateChangeListener(listener: StateChangeListener) {
                    if(!stateChangeListeners.contains(listener))
                        stateChangeListeners.add(listener)

                    playerManager.addStateChangeListener(listener)
                }

                /**
                 * Removes the listener from the list that internalPlayContent hands to
                 * playerManager on the next playback.
                 */
                override fun removeStateChangeListener(listener: StateChangeListener) {
                    stateChangeListeners.remove(listener)
                }

                override fun addClientSideAdListener(listener: ClientSideAdListener) {
                    if(!clientSideAdInsertionListeners.contains(listener))
                    clientSideAdInsertionListeners.add(listener)
                }

                override fun removeClientSideAdListener(listener: ClientSideAdListener) {
                    clientSideAdInsertionListeners.remove(listener)
                }

                override fun addPlayerEventListener(listener: PlayerEventListener) {
                    if(!playerEventListeners.contains(listener))
                        playerEventListeners.add(listener)
                }

                override fun removePlayerEventListener(listener: PlayerEventListener) {
                    playerEventListeners.remove(listener)
                }

                /**
                 * Checks the status at the moment of the call and returns true only when playback
                 * was scheduled. playContent checks the status again when it runs, using the
                 * overrideUrl and startPosInMs stored by startBroadcastWhenReady.
                 */
                override fun attemptPlay(): Boolean {
                    return when (broadcastStartStatus()) {
                        BroadcastStartStatus.ReadyToPlay -> {
                            MainScope().launch {
                                this@VCloudPlayerService.playContent(overrideUrl, startPosInMs)
                            }
                            true
                        }
                        else -> {
                            false
                        }
                    }
                }

                /**
                 * The flag changes inside the coroutine, so on the main thread it stays in order
                 * with the player work that follows.
                 */
                override fun didBecomeForeground() {
                    MainScope().launch {
                        isInBackground = false
                        this@VCloudPlayerService.didBecomeForeground()
                    }
                }

                override fun didBecomeBackground() {
                    MainScope().launch {
                        isInBackground = true
                        this@VCloudPlayerService.didBecomeBackground()
                    }
                }

                override fun checkUserAccess(broadcast: BroadcastInfo, signingKey: String, user: UserAuthenticationInfo?, callBack: AccessCheckListener) {
                    MainScope().launch {
                        this@VCloudPlayerService.checkUserAccess(broadcast, this@VCloudPlayerService, signingKey, user, callBack)
                    }
                }

                override fun startBroadcast(overrideUrl: String?, startPosInMs: Long) {
                    MainScope().launch {
                        this@VCloudPlayerService.playContent(overrideUrl, startPosInMs)
                    }
                }

                /**
                 * The arguments are stored before the coroutine starts, so attemptPlay can later
                 * replay the same override URL and start position without a new access check.
                 */
                override fun startBroadcastWhenReady(
                    broadcast: BroadcastInfo,
                    signingKey: String,
                    user: UserAuthenticationInfo?,
                    overrideUrl: String?,
                    startPosInMs: Long
                ) {
                    attemptedAutoPlay = false
                    this@VCloudPlayerService.broadcast = broadcast
                    this@VCloudPlayerService.geoLocationEncodingAPIKey = signingKey
                    this@VCloudPlayerService.overrideUrl = overrideUrl
                    this@VCloudPlayerService.startPosInMs = startPosInMs

                    MainScope().launch {
                        this@VCloudPlayerService.playContentWhenReady(broadcast, overrideUrl, signingKey, user, startPosInMs)
                    }
                }

                /**
                 * Affects only the player manager. The CastContext chosen in onCreate stays as it
                 * is.
                 */
                override fun setAllowCasting(value: Boolean) {
                    allowCasting = value
                    playerManager.castingEnabled = value
                }

                override fun setAllowBackgroundPlayback(value: Boolean) {
                    allowBackgroundPlayback = value
                }

                /**
                 * Only false changes anything: it turns off the audio focus handling set in
                 * onCreate. True leaves the current setting.
                 */
                override fun setEnableHasAudioFocus(value: Boolean) {
                    when(value) {
                        true -> {}
                        false -> {
                            MainScope().launch {
                                localPlayer.setAudioAttributes(AudioAttributes.DEFAULT, false)
                            }
                        }
                    }
                }

                /**
                 * Stopping the service leads to onDestroy, which releases the session and the
                 * player.
                 */
                override fun stopService() {
                        Log.i(TAG, "Stopping Internal Player Service")
                    MainScope().launch {
                        this@VCloudPlayerService.stopSelf()
                    }
                }
            }
        } else {
            super.onBind(intent)
        }
    }

    /**
     * release runs before super.onDestroy so the session and player are freed while the service is
     * still whole.
     */
    override fun onDestroy() {
        release()
        Log.i(TAG,"Destroying Player Service")
        super.onDestroy()
    }

    /**
     * Stops the service when the app's task is removed, whatever the background playback setting.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.i(TAG,"onTaskRemoved")
        this.stopSelf()
    }

    /**
     * Starts playback only when broadcastStartStatus is ReadyToPlay. Any other status is turned
     * into a buffering flag or an alert for the listeners.
     */
    internal fun playContent(overrideUrl: String?, startPosInMs: Long) {
        when(val status = broadcastStartStatus()) {
            BroadcastStartStatus.ReadyToPlay -> {
                // These null returns exit silently, without any alert. The status check has
                // already ensured that the broadcast and the VMAP exist.
                val vmapContainer = this.vmapContainer ?: return
                val vmap = vmapContainer.vmap ?: return
                val broadcast = this.broadcast ?: return
                // Without an explicit start position, resume from the cached seek position
                val seekPos =
                    if (startPosInMs == C.TIME_UNSET) BFCache.fetchBroadcastSeekPosition(this@VCloudPlayerService, broadcast.id, broadcast.domain) else startPosInMs

                MainScope().launch {
                    internalPlayContent(overrideUrl, seekPos, vmap, vmapContainer, broadcast)
                }
            }
            else -> showBroadcastStartStatusMessage(status)
        }
    }

    /**
     * Tears down the previous controller and player state, then builds a new ContentController
     * around the current player, sets up analytics and links the VMAP container to the controller.
     */
    private fun internalPlayContent(overrideUrl: String?, startPosInMs: Long, vmap: VMAP, vmapContainer: VMAPContainer, broadcast: BroadcastInfo) {
        // The old controller is disposed before playerCleanup so it stops driving the player that
        // is about to be reset.
        contentController?.dispose()
        playerManager.playerCleanup()
        playerManager.addStateChangeListeners(stateChangeListeners)

        // Gets a copy of urlComponents, so changes the controller makes do not touch the service's
        // map. The playback lambda captures the broadcast given to this call.
        this@VCloudPlayerService.contentController = ContentController(
            playerManager,
            urlComponents.toMutableMap(),
            overrideUrl,
            vmapContainer,
            startPosInMs,
            appAuthLimits,
            bfClient.internalClient,
            { playbackSettings, asset, videoStartPos ->
                playerManager.startContentPlayback(
                    playbackSettings,
                    asset,
                    videoStartPos,
                    broadcast
                )
            },
            onSetState = PlayContentStateSetter(playerManager.currentPlayer),
            onForceAdStop = PlayContentAdStopRequest(this),
            onPostValue = PlayContentPostValue(this),
            onPostAlert = PlayContentPostAlert(this),
            onRequestClientSideAdInsertion = PlayContentRequestAd(this),
            postOverlayData = PlayContentPostOverlayData(this),
            cacheListener = object : CacheListener {
                // The two save methods return without saving when the time is null.
                override fun onFetchLastPreRollPlayTime(): Date = BFCache.fetchLastPreRollPlayTime(this@VCloudPlayerService)
                override fun onSaveLastPreRollPlayTime(timeOfPlay: Date?) { BFCache.saveLastPreRollPlayTimer(this@VCloudPlayerService, timeOfPlay ?: return) }
                override fun saveWhenLastNetworkIDWasPlayedForSiteID(siteID: Int, timeOfPlay: Date?) { BFCache.saveWhenLastNetworkIDWasPlayedForSiteID(this@VCloudPlayerService, siteID, timeOfPlay ?: return) }
                override fun fetchWhenLastNetworkIDWasPlayedForSiteID(siteID: Int): Date = BFCache.fetchWhenLastNetworkIDWasPlayedForSiteID(this@VCloudPlayerService, siteID)
            },
            player = playerManager.currentPlayer,
            context = this
        )

        // Called after the controller is built, using the same VMAP, broadcast and limits that
        // playback uses.
        playerManager.setPlayerAnalytics(
            playerUUID,
            os,
            vmap,
            broadcast,
            appAuthLimits,
            this@VCloudPlayerService.getAppName(),
            this@VCloudPlayerService.getAppVersionName()
        )

        // One listener per container: it reaches whichever controller is current. Listeners are
        // cleared only when checkUserAccess replaces the container or on release.
        if (listenedVmapContainer !== vmapContainer) vmapContainer.addListener(object: VMAPListener {
            // Passes each refreshed VMAP to the current controller, and updates the player
            // manager's kinesis info when the VMAP has it.
            override fun onFetchedVMAP(vmap: VMAP) {
                super.onFetchedVMAP(vmap)
                contentController?.onVMAPRefreshed(vmap)

                vmap.kinesisInfo?.let {
                    playerManager.updateKinesisInfo(it)
                }
            }

            // The fetch error's code is used both as the load error code and inside the APIError
            // handed to the controller.
            override fun onVMAPError(vmapFetchError: VMAPFetchError) {
                contentController?.onVMAPLoadError(vmapFetchError.code, APIError(vmapFetchError.code, vmapFetchError.message))
            }
        })
        listenedVmapContainer = vmapContainer
    }

    /**
     * Chains an access check to playback: success calls playContent with the given URL and
     * position, and failure posts the matching alert.
     */
    internal fun playContentWhenReady(broadcast: BroadcastInfo, overrideUrl: String?, signingKey: String, user: UserAuthenticationInfo?, startPosInMs: Long) {
        val callback = object: AccessCheckListener {
            override fun onAccessSuccessful(player: BFPlayer?) {
                playContent(overrideUrl, startPosInMs)
            }

            override fun onAccessFailed(accessError: BroadcastAccessError) {
                showAccessFailMessage(accessError)
            }
        }

        checkUserAccess(broadcast, this, signingKey, user, callback)
    }

    /**
     * Resets access and cleans up the player, then fetches a fresh VMAP. The result reaches
     * callBack only later, through the VMAP listener and the access view model, except for an
     * empty domain, which fails at once.
     */
    internal fun checkUserAccess(broadcast: BroadcastInfo, context: Context, signingKey: String, user: UserAuthenticationInfo?, callBack: AccessCheckListener) {
        userHasAccessToBroadcast = false
        playerManager.playerCleanup()

        if(broadcast.domain.isEmpty()){
            callBack.onAccessFailed(BroadcastAccessError.PresentAlert(BFAlertCode.broadcastDomainInvalid))
            return
        }

        // The GUID is read here and captured by the first-load listener, which passes it to the
        // concurrency check.
        val deviceGuid = BFCache.getGUID(context)

        this.broadcast = broadcast
        // The domain is set before the new VMAPContainer is built with bfClient, so the fetch goes
        // to this broadcast's domain.
        bfClient.setDomain(broadcast.domain)
        broadcastAccessViewModel?.stop()

        // Removing the old container's listeners stops late callbacks from an earlier broadcast
        // from reaching its callBack or its controller.
        vmapContainer?.removeListeners()
        vmapContainer = null
        vmapContainer = VMAPContainer(broadcast, bfClient)
        vmapContainer?.let {
            // The listener is attached before refreshVmap, so the first-load and error callbacks
            // from this fetch reach it.
            it.addListener(object : VMAPListener {
                override fun onFetchedVMAP(vmap: VMAP) {
                    super.onFetchedVMAP(vmap)
                }

                // Access checks start only on the first load. Later refreshes of the same
                // container do not run them again.
                override fun onVMAPFirstLoad(vmap: VMAP) {
                    super.onVMAPFirstLoad(vmap)

                    onVmapFirstLoaded(
                        vmap,
                        broadcast,
                        broadcast.domain,
                        deviceGuid,
                        user,
                        signingKey,
                        callBack
                    )
                }

                // A failed fetch is reported to callBack as a VMAP load alert. The error code and
                // message only go to the log.
                override fun onVMAPError(vmapFetchError: VMAPFetchError) {
                    super.onVMAPError(vmapFetchError)
                    callBack.onAccessFailed(BroadcastAccessError.PresentAlert(BFAlertCode.failedToLoadVmap))
                    Log.e(
                        TAG,
                        "code: ${vmapFetchError.code} - message: ${vmapFetchError.message}"
                    )
                }
            })
        }
        vmapContainer?.refreshVmap()
        // Listeners show buffering while the VMAP and the access checks run.
        // showBroadcastStartStatusMessage clears this when the status is ReadyToPlay.
        postValue(PlayerViewModelValueID.IsBuffering.ordinal, true)
    }

    /**
     * Sent to every client-side ad listener in the order it was registered. The list is empty
     * after the app goes to the background.
     */
    internal fun onRequestAdStop() {
        clientSideAdInsertionListeners.forEach {
            it.onRequestAdStop()
        }
    }

    internal fun onRequestAd(vastTagUrl: String) {
        clientSideAdInsertionListeners.forEach {
            it.onRequestAd(vastTagUrl)
        }
    }

    /**
     * These three methods send each event to every player event listener in the order it was
     * registered. With no listeners the event is dropped.
     */
    internal fun postAlert(alert: BFAlertCode) {
        playerEventListeners.forEach { it.postAlert(alert) }
    }

    internal fun postValue(forId: Int, value: Boolean) {
        playerEventListeners.forEach { it.postValue(forId, value) }
    }

    internal fun postOverlayData(overlayData: OverlayData?) {
        playerEventListeners.forEach { it.postOverlayData(overlayData) }
    }

    /**
     * Runs the login, token, geo-block and concurrency checks for the loaded VMAP. On success it
     * stores what playContent needs; on failure it posts the alert and informs callBack.
     */
    private fun onVmapFirstLoaded(vmap: VMAP, broadcast: BroadcastInfo, domain: String, deviceGuid: String, user: UserAuthenticationInfo?, signingKey: String, callBack: AccessCheckListener) {
        postValue(PlayerViewModelValueID.IsPosterVisible.ordinal, true)

        // The location sources are Wi-Fi and cell triangulation through the internal client, plus
        // the system LocationManager. The safe cast gives null if the service is not a
        // LocationManager.
        val locator: Locator = BFLocator(
            triangulator = BFTriangulation(
                client = bfClient.internalClient,
                wifiReceiver = Locator.createWifiReceiver(this),
                cellReceiver = Locator.createCellReceiver(this)
            ),
            nativeReceiver = BFNativeReceiver((getSystemService(Context.LOCATION_SERVICE) as? LocationManager))
        )

        // Replaces any earlier view model. checkUserAccess has already stopped the earlier one.
        broadcastAccessViewModel = BroadcastAccessViewModel(
            broadcast,
            user,
            UserLoginChecker(user),
            BroadcastTokenAuthentication(bfClient.internalClient, domain, broadcast),
            BroadcastGeoBlockChecker(this, bfClient.internalClient, bfClient.internalClient, bfClient.sender, locator, broadcast = broadcast),
            BroadcastConcurrencyCheck(bfClient.internalClient, deviceGuid),
            vmap
        )

        broadcastAccessViewModel?.apply {
            checkBroadcastAccessStatus(this@VCloudPlayerService, object :
                Callback<BroadcastPresentation, BroadcastAccessError> {
                override fun onFailure(t: BroadcastAccessError) {

                    userHasAccessToBroadcast = false
                    showAccessFailMessage(t)
                    callBack.onAccessFailed(t)
                    BFLog.error("Access",t.toString())
                }

                // The limits, the access flag and urlComponents are all set before callBack runs,
                // because playContentWhenReady's callback calls playContent, which needs all of
                // them.
                override fun onSuccess(result: BroadcastPresentation) {
                    appAuthLimits = result.limits
                    userHasAccessToBroadcast = true
                    // A null map becomes an empty map. For example, a broadcast that is not
                    // region-blocking gets no location parameters.
                    urlComponents = createContentUriMap(vmap, signingKey, result.location) ?: mapOf()
                    callBack.onAccessSuccessful(null)
                }
            })
        }
    }

    /**
     * Maps each access error to an alert code. An access pass purchase and a missing login become
     * fixed codes; the two alert cases use the code they carry.
     */
    private fun showAccessFailMessage(failureReason: BroadcastAccessError) {
        when (failureReason) {
            is BroadcastAccessError.PresentAccessPassPurchaser -> {
                postAlert(BFAlertCode.userDoesNotHaveAccessToContent)
            }
            is BroadcastAccessError.PresentAlert -> {
                postAlert(failureReason.code)
            }
            is BroadcastAccessError.PresentAlertWithCustomMessage -> {
                postAlert(failureReason.code)
            }
            is BroadcastAccessError.PresentLogin -> {
                postAlert(BFAlertCode.userCurrentlyNotLoggedIn)
            }
        }
    }

    /**
     * Checks run in order and the first match wins. For example, a broadcast whose VMAP is loaded,
     * not refreshing, not in an upcoming or test status, and whose contentUri is empty gives
     * VmapNotValid, even if the user has access.
     */
    internal fun broadcastStartStatus(): BroadcastStartStatus {
        return if (broadcast == null)
            BroadcastStartStatus.BroadcastEmpty
        else if (vmapContainer?.vmap == null)
            BroadcastStartStatus.VmapEmpty
        else if (vmapContainer?.isRefreshing == true)
            BroadcastStartStatus.LoadingVmap
        else if (
            (
                vmapContainer?.vmap?.broadcastStatus != BFBroadcastEnums.Status.Upcoming
                && vmapContainer?.vmap?.broadcastStatus != BFBroadcastEnums.Status.Testing
                && vmapContainer?.vmap?.broadcastStatus != BFBroadcastEnums.Status.Test
            )
            && vmapContainer?.vmap?.contentUri?.isEmpty() == true
        )
            BroadcastStartStatus.VmapNotValid
        else if (vmapContainer?.vmap?.ipAddres?.isEmpty() == true)
            BroadcastStartStatus.VmapNotValid
        else if (!userHasAccessToBroadcast) {
            resetAccess()
            BroadcastStartStatus.NoAccess
        } else
            BroadcastStartStatus.ReadyToPlay
    }


    /**
     * Builds query values only for region-blocking broadcasts. Without a location it posts a
     * geo-block overlay and returns null.
     */
    private fun createContentUriMap(vmap: VMAP?,  signingKey: String, location: Locator.Info?): Map<String, String>? {
        if (vmap == null)
            return null

        val ipAddr = vmap.ipAddres
        val broadcastData = broadcast

        // Only return location if the broadcast is geo-blocking.
        if (broadcastData != null && broadcastData.isRegionBlocking) {
            if (location != null) {
                // The signature combines the location, the VMAP's IP address and the signing key
                // passed to checkUserAccess.
                val signature = Locator.sign(location, ipAddr, signingKey)
                return locationMap(location, signature)
            } else {
                this.postOverlayData(
                    OverlayData(
                        "Your location could not be determined accurately, and this broadcast is geoblocked.",
                        false
                    )
                )
            }
        }
        return null
    }

    /**
     * Adds only the fields that are present. For example, a location with a city and a country
     * code plus a signature gives exactly the keys signature, city and country_code; latitude and
     * longitude are written with toString.
     */
    private fun locationMap(location: Locator.Info,  signature: String?): Map<String, String> {
        val urlComponents = mutableMapOf<String, String>()
        signature?.let { urlComponents["signature"] = it }
        location.city?.let { urlComponents["city"] = it }
        location.countryCode?.let { urlComponents["country_code"] = it }
        location.latitude?.let { urlComponents["latitude"] = it.toString() }
        location.longitude?.let { urlComponents["longitude"] = it.toString() }
        location.postalCode?.let { urlComponents["postal_code"] = it }
        location.regionName?.let { urlComponents["region_name"] = it }
        return urlComponents
    }

    /**
     * Set when an access check succeeds, and copied into each new ContentController.
     */
    private var urlComponents = mapOf<String, String>()

    /**
     * LoadingVmap and ReadyToPlay only switch the buffering flag. The other listed statuses post
     * alerts, and any unlisted status posts nothing.
     */
    internal fun showBroadcastStartStatusMessage(status: BroadcastStartStatus) {
        when (status) {
            BroadcastStartStatus.LoadingVmap -> {
                postValue(PlayerViewModelValueID.IsBuffering.ordinal, true)
            }

            BroadcastStartStatus.ReadyToPlay -> postValue(PlayerViewModelValueID.IsBuffering.ordinal, false)

            BroadcastStartStatus.ViewNotAttached -> postAlert(BFAlertCode.viewNotAttached)

            BroadcastStartStatus.BroadcastEmpty -> postAlert(BFAlertCode.failedToLoadBroadcast)

            BroadcastStartStatus.VmapEmpty -> postAlert(BFAlertCode.failedToLoadVmap)

            BroadcastStartStatus.VmapNotValid -> postAlert(BFAlertCode.failedToLoadVmap)

            BroadcastStartStatus.EmptyContentUri -> postAlert(BFAlertCode.emptyContentUri)

            BroadcastStartStatus.NoAccess -> postAlert(BFAlertCode.userDoesNotHaveAccessToContent)
            else -> {}
        }
    }

    /**
     * The poster is shown while casting and hidden when playback returns to the device.
     */
    internal fun onMediaRouteChangeToCasting(isCasting: Boolean) {
        this.isCasting = isCasting
        this.postValue(PlayerViewModelValueID.IsPosterVisible.ordinal, isCasting)
    }

    /**
     * The session is released first so controllers detach before the player is stopped, cleared
     * and released.
     */
    internal fun release() {
        mediaSession.release()
        playerManager.playerCleanup()
        contentController?.dispose()
        localPlayer.stop()
        localPlayer.clearMediaItems()
        localPlayer.release()
        contentController?.dispose()
        contentController = null
        // The container is set to null, so broadcastStartStatus reports VmapEmpty after release.
        vmapContainer?.removeListeners()
        vmapContainer = null
    }

    /**
     * Does nothing while casting. A local player that was in AdPlaying is resumed, and the
     * controller is then told of the change.
     */
    internal fun didBecomeForeground() {
        if (isCasting) return
        val player = playerManager.currentPlayer
        if (playerManager.currentPlayer.playerStateHandler.playerState.playbackState == PlaybackState.AdPlaying) {
            player.play() // resume the current player if an ad was playing when it went to the background
        }

        contentController?.didBecomeForeground()
    }

    /**
     * Does nothing while casting. Otherwise it pauses the current player unless background
     * playback is allowed, drops the ad listeners and tells the controller.
     */
    internal fun didBecomeBackground() {
        if (isCasting) return
        if (!allowBackgroundPlayback)
            playerManager.currentPlayer.pause()

        clientSideAdInsertionListeners.clear()

        contentController?.didBecomeBackground()
    }

    /**
     * Clears the access flag and the data kept from the last successful check. A new
     * checkUserAccess is needed before playback is ready again.
     */
    internal fun resetAccess() {
        userHasAccessToBroadcast = false
        location = null
        appAuthLimits = null
    }
}
