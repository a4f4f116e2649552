/*
 * Client-side handle that binds one caller Context at a time to VCloudPlayerService and forwards
 * broadcast, listener and playback settings calls to a single shared
 * InternalPlayerServiceConnection. The bound context is recorded as contextKey, its toString, so
 * bindToContext must run before unbindFromContext, and the unbind must come from that same
 * context. An optional Lifecycle observer tears the connection down on destroy, or on stop while
 * in picture-in-picture. That teardown needs onDestroyContextProvider to return the bound context,
 * and otherwise it only stops the service. Registered RequestUIListeners are notified before every
 * broadcast-related call is passed to the service.
 */
package com.brivaza.bfsdk.service

import android.content.Context
import android.content.Intent

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LiveData
import androidx.media3.session.MediaSession

import com.brivaza.bfsdk.access.AccessCheckListener
import com.brivaza.bfsdk.access.authentication.UserAuthenticationInfo
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.api.toBroadcastInfo
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.player.listeners.ClientSideAdListener
import com.brivaza.bfsdk.player.listeners.PlayerEventListener
import com.brivaza.bfsdk.player.listeners.RequestUIListener
import com.brivaza.bfsdk.player.listeners.StateChangeListener
import com.brivaza.bfsdk.service.exceptions.PlayerServiceAlreadyBoundException
import com.brivaza.bfsdk.service.exceptions.PlayerServiceWasNotBoundToAnyContext
import com.brivaza.bfsdk.service.exceptions.PlayerServiceWasNotBoundToThisContext
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent

/**
 * Intent action set on every bind request made by internalBind.
 */
val SERVICE_CONNECTION_BINDING_ACTION = "SERVICE_CONNEXTION_BINDING_ACTION"

class BFPlayerServiceConnection{

    private val TAG = "bfplayersrvconnc"

    companion object{
        const val WAS_PLAYING_KEY = "was_playing_key"
    }

    /**
     * Keyed by caller-chosen id, so adding a listener under an existing id replaces the earlier
     * one.
     */
    private val onRequestUIListeners = mutableMapOf<String, RequestUIListener>()

    // Lifecycle.
    private var lifecycle: Lifecycle? = null

    // Access check.
    var broadcast: BroadcastInfo? = null
        private set

    var contextKey: String? = null
        private set

    /**
     * One connection object is reused for every bind and unbind of this instance.
     */
    private val serviceConnection: InternalPlayerServiceConnection = InternalPlayerServiceConnection()
    private var allowBackgrounding: Boolean = false

    /**
     * Set only by setIsInPictureInPicture, and read only by onStop to decide whether stopping
     * should tear the connection down.
     */
    private var isInPictureInPicture: Boolean = false

    /**
     * Supplies the bound context when teardown runs. With the default, which returns null,
     * onDestroy skips unbinding and only stops the service.
     */
    var onDestroyContextProvider: () -> Context? = { null }

    val serviceBindingInfoLiveData: LiveData<BindingInfo>
        get() = serviceConnection.getServiceBindingInfoLiveData()

    /**
     * Only ON_STOP and ON_DESTROY do work. ON_RESUME reaches an empty handler and all other events
     * are ignored.
     */
    private val lifeCycleObservation = LifecycleEventObserver { source, event ->
        when (event){
            Lifecycle.Event.ON_RESUME -> onResume()
            Lifecycle.Event.ON_STOP -> onStop()
            Lifecycle.Event.ON_DESTROY -> onDestroy()
            else -> {}
        }
    }

    // Bind/Connection state.
    private fun internalBind(context: Context): Boolean{
        val binderIntent = Intent(context, VCloudPlayerService::class.java)
        binderIntent.action = SERVICE_CONNECTION_BINDING_ACTION
        // Every bind uses the same connection object, so observers of serviceBindingInfoLiveData
        // taken before binding, or before a rebind, see the new binding.
        return context.bindService(binderIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Allowed only while contextKey is null or blank. A second bind throws, even from the same
     * context, until unbindFromContext or the teardown path clears the key. The key is stored
     * before bindService runs, so a false result still blocks later binds.
     */
    fun bindToContext(context: Context): Boolean {
        if (contextKey == null || contextKey?.isBlank() != false){
            contextKey = context.toString()
            return internalBind(context)
        }else{
            throw PlayerServiceAlreadyBoundException(contextKey!!)
        }
    }

    /**
     * Throws if nothing is bound, or if this context's toString differs from the stored key.
     * Otherwise it marks the connection unbound, clears the key, stops the service and drops the
     * binding, in that order.
     */
    fun unbindFromContext(context: Context){
        if (contextKey.isNullOrEmpty()){
            throw PlayerServiceWasNotBoundToAnyContext()
        }

        val currentContext = contextKey.toString()
        if (context.toString() != contextKey){
            throw PlayerServiceWasNotBoundToThisContext(currentContext)
        }

        // Android does not call onServiceDisconnected for an explicit unbindService, so
        // isBound=false has to be published here for observers of serviceBindingInfoLiveData.
        serviceConnection.setServiceBindingInfo(false)
        contextKey = null
        serviceConnection.stopService()
        context.unbindService(serviceConnection)
    }

    /**
     * Stores the lifecycle and observes it. Passing null clears the stored lifecycle without
     * observing anything, and a later call replaces the stored lifecycle without removing the
     * earlier observer.
     */
    fun bindToLifeCycle(lifecycle: Lifecycle?){
        this.lifecycle = lifecycle
        lifecycle?.addObserver(lifeCycleObservation)
    }

    /**
     * Clears the stored lifecycle whatever it was, even if it differs from the one passed in.
     */
    fun removeFromLifeCycle(lifecycle: Lifecycle){
        this.lifecycle = null
        lifecycle.removeObserver(lifeCycleObservation)

    }

    // Broadcast.
    fun checkUserAccess(broadcast: BroadcastInfo, signingKey: String, user: UserAuthenticationInfo?, callBack: AccessCheckListener){
        // broadcast holds the last value passed to checkUserAccess or startBroadcastWhenReady.
        // startBroadcast leaves it unchanged.
        this.broadcast = broadcast
        onRequestUI()
        serviceConnection.checkUserAccess(broadcast, signingKey, user, callBack)
    }

    /**
     * Takes no broadcast of its own and only notifies UI listeners before delegating.
     */
    fun startBroadcast(overrideUrl: String?, startPosInMs: Long){
        onRequestUI()
        serviceConnection.startBroadcast(overrideUrl, startPosInMs)
    }

    fun startBroadcastWhenReady(broadcast: BFBroadcast, signingKey: String, user: UserAuthenticationInfo?, overrideUrl: String?, startPosInMs: Long){

        // Named arguments are needed because the BroadcastInfo overload takes user last rather
        // than third.
        startBroadcastWhenReady(
            broadcast = broadcast.toBroadcastInfo(),
            signingKey = signingKey,
            overrideUrl = overrideUrl,
            startPosInMs = startPosInMs,
            user = user)
    }

    fun startBroadcastWhenReady(broadcast: BroadcastInfo, signingKey: String, overrideUrl: String?, startPosInMs: Long, user: UserAuthenticationInfo?){
        this.broadcast = broadcast
        onRequestUI()
        serviceConnection.startBroadcastWhenReady(broadcast, signingKey, user, overrideUrl, startPosInMs )
    }

    //Customizations
    fun setAllowBackgrounding(value: Boolean){
        // The value is also kept locally for canPlayInBackground. It is sent to the service bound
        // now only, so a service bound later does not get it.
        allowBackgrounding = value
        serviceConnection.setAllowBackgroundPlayback(value)
    }

    /**
     * Unlike backgrounding, this value is not kept locally.
     */
    fun setAllowCasting(value: Boolean){
        serviceConnection.setAllowCasting(value)
    }

    /**
     * Clears the key without calling unbindService. onDestroy uses it when unbinding is impossible
     * or fails.
     */
    private fun stopService(){
        serviceConnection.stopService()
        contextKey = null
    }

    fun setEnableHasAudioFocus(value: Boolean){
        serviceConnection.setEnableHasAudioFocus(value)
    }

    fun setStateChangeListener(listener: StateChangeListener){
        serviceConnection.setStateChangeListener(listener)
    }

    fun removeStateChangeListener(listener: StateChangeListener){
        serviceConnection.removeStateChangeListener(listener)
    }

    fun setPlayerEventListener(listener: PlayerEventListener){
        serviceConnection.setPlayerEventListener(listener)
    }

    fun removePlayerEventListener(listener: PlayerEventListener){
        serviceConnection.removePlayerEventListener(listener)
    }

    fun setClientSideAdListener(listener: ClientSideAdListener){
        serviceConnection.setClientSideAdListener(listener)
    }

    fun removeClientSideAdListener(listener: ClientSideAdListener){
        serviceConnection.removeClientSideAdListener(listener)
    }

    fun onClientSideAdEvent(adEvent: AdEvent.AdEventType){
        serviceConnection.onClientSideAdEvent(adEvent)
    }

    fun onClientSideAdError(adError: AdErrorEvent){
        serviceConnection.onClientSideAdError(adError)
    }

    fun allowVideoSurfaceDelay(allowDelay: Boolean){
        // Writes a value held on VCloudPlayerService itself, not on this connection, so it applies
        // to every connection.
        VCloudPlayerService.allowViewSetDelay = allowDelay
    }

    fun didBecomeForeground(){
        serviceConnection.didBecomeForeground()
    }

    fun didBecomeBackground() {
        serviceConnection.didBecomeBackground()
    }

    //Media Session
    val mediaSession: MediaSession?
        get() = serviceConnection.getMediaSession()

    //Location
    fun setLocationExpireTimeInMs(timeInMs: Long?){
        // Locator is accessed statically, so this and useCachedLocations change location behaviour
        // for the whole process, not per connection.
        Locator.setExpireTime(timeInMs)
    }

    fun useCachedLocations(use: Boolean){
        Locator.useCachedLocation = use
    }

    fun setIsInPictureInPicture(value: Boolean){
        isInPictureInPicture = value
    }

    // Lifecycle callbacks.
    private fun onResume(){
    }

    /**
     * In picture-in-picture a stop tears everything down. Outside it, stop leaves the binding in
     * place.
     */
    private fun onStop(){
        if (isInPictureInPicture){
            onDestroy()
        }
    }

    private fun onDestroy(){
        // The observer is removed first, so an ON_DESTROY that follows a picture-in-picture stop
        // does not run teardown a second time.
        lifecycle?.removeObserver(lifeCycleObservation)
        lifecycle = null

        // Both branches leave contextKey null. On success unbindFromContext clears it, and if it
        // throws, for example for a context other than the bound one, stopService clears it.
        val context = onDestroyContextProvider()
        if (context != null){
            try {
                unbindFromContext(context)
            }catch (e: Exception){
                BFLog.error(TAG, "Running onDestroy during lifecycle event. Could not unbind from context: ${e.message}")
                stopService()
            }
        }else{
            BFLog.error(TAG, "Context was null when trying to destroy Player Service Connection. Please provide the current binding context through the onDestroyConnection lambda in constructor.")
            stopService()
        }
    }

    //Request UI listeners
    fun addRequestUIListener(id: String, listener: RequestUIListener){
        // Same id replaces, new id appends.
        onRequestUIListeners[id] = listener
    }

    fun onRequestUI(){
        // mutableMapOf keeps insertion order, so listeners are called in the order their ids were
        // first added.
        onRequestUIListeners.values.forEach { it.RequestUI() }
    }

    // Helper properties and functions.
    internal fun canPlayInBackground() = allowBackgrounding
}
