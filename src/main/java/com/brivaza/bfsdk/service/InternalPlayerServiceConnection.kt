/*
 * Bridges a bound player service to its callers: it keeps the service's local binder and forwards
 * each playback, access, listener and ad call to it. Connection callbacks set or clear the binder
 * and post a bound flag to a LiveData that observers can watch. While no binder is held, every
 * forwarding call is skipped without error, and the one getter returns null.
 */
package com.brivaza.bfsdk.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.media3.session.MediaSession

import com.brivaza.bfsdk.access.AccessCheckListener
import com.brivaza.bfsdk.access.authentication.UserAuthenticationInfo
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.player.listeners.ClientSideAdListener
import com.brivaza.bfsdk.player.listeners.PlayerEventListener
import com.brivaza.bfsdk.player.listeners.StateChangeListener
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent

class InternalPlayerServiceConnection: ServiceConnection {
    /**
     * Non-null only between a connection that delivered a local binder and the next disconnect,
     * binding death or stopService; every forwarding method reads it through a safe call.
     */
    private var binder: VCloudPlayerService.LocalBinder? = null
    /**
     * Starts as unbound, so observers that attach before any connection still get a value.
     */
    private val serviceBindingInfo: MutableLiveData<BindingInfo> = MutableLiveData(BindingInfo(false))

    override fun onServiceConnected(name: ComponentName, service: IBinder?) {
        // The safe cast yields null for any binder that is not the service's local binder, yet the
        // flag below is still posted as bound.
        binder = service as? VCloudPlayerService.LocalBinder
        // postValue hands the value to the main thread, so observers may only see the latest of
        // several quick updates.
        serviceBindingInfo.postValue(BindingInfo(true))
    }

    override fun onServiceDisconnected(name: ComponentName) {
        binder = null
        serviceBindingInfo.postValue(BindingInfo(false))
    }

    override fun onBindingDied(name: ComponentName?) {
        super.onBindingDied(name)
        binder = null
        serviceBindingInfo.postValue(BindingInfo(false))
    }

    override fun onNullBinding(name: ComponentName?) {
        super.onNullBinding(name)
        // The binder is left as it was; only the flag is reset.
        serviceBindingInfo.postValue(BindingInfo(false))
    }

    fun setServiceBindingInfo(isBound: Boolean) {
        // Changes only the LiveData; the binder is untouched, so forwarding keeps working while
        // one is held.
        serviceBindingInfo.postValue(BindingInfo(isBound))
    }

    fun getServiceBindingInfoLiveData() : LiveData<BindingInfo> {
        return serviceBindingInfo
    }

    fun checkUserAccess(broadcast: BroadcastInfo, signingKey: String, user: UserAuthenticationInfo?, callBack: AccessCheckListener) {
        // Without a binder the listener is never called back.
        binder?.checkUserAccess(broadcast, signingKey, user, callBack)
    }

    fun startBroadcast(overrideUrl: String?, startPosInMs: Long) {
        binder?.startBroadcast(overrideUrl, startPosInMs)
    }

    fun startBroadcastWhenReady(broadcast: BroadcastInfo, signingKey: String, user: UserAuthenticationInfo?, overrideUrl: String?, startPosInMs: Long) {
        binder?.startBroadcastWhenReady(broadcast, signingKey, user, overrideUrl, startPosInMs)
    }

    fun setAllowCasting(value: Boolean) {
        binder?.setAllowCasting(value)
    }

    fun setAllowBackgroundPlayback(value: Boolean) {
        binder?.setAllowBackgroundPlayback(value)
    }

    /**
     * The service is going away, so later calls are dropped until the next connection.
     */
    fun stopService() {
        binder?.stopService()
        binder = null
    }

    fun setEnableHasAudioFocus(value: Boolean) {
        binder?.setEnableHasAudioFocus(value)
    }

    fun setStateChangeListener(listener: StateChangeListener) {
        // Forwards to an add call, so each call registers another listener; use the matching
        // remove call to undo it.
        binder?.addStateChangeListener(listener)
    }

    fun removeStateChangeListener(listener: StateChangeListener) {
        binder?.removeStateChangeListener(listener)
    }

    fun setPlayerEventListener(listener: PlayerEventListener) {
        binder?.addPlayerEventListener(listener)
    }

    fun removePlayerEventListener(listener: PlayerEventListener) {
        binder?.removePlayerEventListener(listener)
    }

    fun setClientSideAdListener(listener: ClientSideAdListener) {
        binder?.addClientSideAdListener(listener)
    }

    fun removeClientSideAdListener(listener: ClientSideAdListener) {
        binder?.removeClientSideAdListener(listener)
    }

    fun didBecomeForeground() {
        binder?.didBecomeForeground()
    }

    fun didBecomeBackground() {
        binder?.didBecomeBackground()
    }

    fun onClientSideAdEvent(adEvent: AdEvent.AdEventType) {
        binder?.onClientSideAdEvent(adEvent)
    }

    fun onClientSideAdError(adError: AdErrorEvent) {
        binder?.onClientSideAdError(adError)
    }

    fun getMediaSession() : MediaSession? {
        return binder?.getMediaSession()
    }
}
