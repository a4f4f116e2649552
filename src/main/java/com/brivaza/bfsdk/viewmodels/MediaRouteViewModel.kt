/*
 * Contract for a cast route button: the selector and dialog factory it needs, a LiveData of the
 * casting state, and checks for whether casting works and whether to show a route chooser.
 */
package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.mediarouter.app.MediaRouteDialogFactory
import androidx.mediarouter.media.MediaRouteSelector

abstract class MediaRouteViewModel: ViewModel() {

    enum class CastingState {
        CONNECTED,
        CONNECTING,
        NOT_CONNECTED,
        NO_DEVICES_AVAILABLE,
        UNKNOWN
    }

    abstract val selector: MediaRouteSelector
    abstract val dialogFactory: MediaRouteDialogFactory
    abstract val castingStateLiveData: MutableLiveData<CastingState>
    abstract fun shouldShowChooserFragment(): Boolean
    abstract fun isCastingAvailable(): Boolean
}
