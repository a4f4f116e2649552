/*
 * Links the Cast framework to the MediaRouteViewModel contract. On creation it gets the shared
 * CastContext and registers itself for cast state changes. Each change is mapped to a CastingState
 * and posted to castingStateLiveData, and onCleared removes the listener again. If the framework
 * cannot start, casting stays unavailable and the state stays UNKNOWN.
 */
package com.brivaza.bfsdk.viewmodels

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.mediarouter.app.MediaRouteDialogFactory
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener

internal class MediaRouteViewModelImpl(context: Context) : MediaRouteViewModel(), CastStateListener {

    /**
     * Starts as UNKNOWN, so shouldShowChooserFragment is true until the first cast state arrives.
     */
    override val castingStateLiveData = MutableLiveData<CastingState>(CastingState.UNKNOWN)

    override val dialogFactory: MediaRouteDialogFactory = MediaRouteDialogFactory.getDefault()

    override val selector = MediaRouteSelector.Builder()
        .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
        .build()

    private var castingAvailable = false
    private var castContext: CastContext? = null

    init {
        try {
            // Ensure chromecast framework is running
            val castContext = CastContext.getSharedInstance(context)
            castContext.addCastStateListener(this)
            this.castContext = castContext
            // Set only after the listener was registered, so any exception leaves it false and
            // castContext null.
            castingAvailable = true
        } catch (e: Exception) {
            // Cast framework unavailable; casting stays disabled
        }
    }

    override fun shouldShowChooserFragment(): Boolean {
        // The chooser is offered unless a device is connecting or connected.
        return when(castingStateLiveData.value) {
            CastingState.NOT_CONNECTED -> true
            CastingState.UNKNOWN -> true
            CastingState.NO_DEVICES_AVAILABLE -> true
            else -> false
        }
    }

    override fun onCastStateChanged(state: Int) {
        // Any state code not listed here becomes UNKNOWN.
        val castingState = when(state) {
            CastState.NO_DEVICES_AVAILABLE -> CastingState.NO_DEVICES_AVAILABLE
            CastState.NOT_CONNECTED -> CastingState.NOT_CONNECTED
            CastState.CONNECTING -> CastingState.CONNECTING
            CastState.CONNECTED -> CastingState.CONNECTED
            else -> CastingState.UNKNOWN
        }
        // postValue is used because it may be called from any thread.
        castingStateLiveData.postValue(castingState)
    }

    override fun isCastingAvailable() = castingAvailable

    // The cast context lives as long as the app, so the listener is removed when this is cleared.
    override fun onCleared() {
        castContext?.removeCastStateListener(this)
        super.onCleared()
    }

}
