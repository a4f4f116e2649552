package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.mediarouter.app.MediaRouteDialogFactory
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector

/**
 * Never registers a cast listener, so the CONNECTING state never changes. It always reports
 * casting unavailable and never offers the chooser.
 */
internal class MockMediaRouteViewModelImpl : MediaRouteViewModel() {
    override val selector = MediaRouteSelector.Builder()
        .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
        .build()

    override val dialogFactory: MediaRouteDialogFactory = MediaRouteDialogFactory.getDefault()
    override val castingStateLiveData = MutableLiveData<CastingState>(CastingState.CONNECTING)

    override fun shouldShowChooserFragment() = false
    override fun isCastingAvailable() = false
}
