/*
 * Plays client-side IMA ads in a React Native view, using a separate ExoPlayer drawn on an owned
 * SurfaceView next to the content player of a service connection picked by connectionID. Setting
 * connectionID starts observing that connection's binding LiveData. When the connection is bound,
 * the observer builds a new ad player and adapter around the content player and registers this
 * view as the ad listener. Ad requests from the service go through the adapter, and the resulting
 * IMA events toggle visibility and are forwarded back to the connection. A host pause tears down
 * the observer, the listener and the player and blocks requests until resume observes again.
 */
package com.elritec.jarvis.vcloud

import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.media3.common.Player
import androidx.media3.exoplayer.SimpleExoPlayer
import com.brivaza.bfsdk.player.listeners.ClientSideAdListener
import com.brivaza.bfsdk.service.BFPlayerServiceConnection
import com.brivaza.bfsdk.service.BindingInfo
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.ThemedReactContext
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class VCloudAdContainerView(
  private val context: ThemedReactContext,
  private val lifecycleOwner: LifecycleOwner
) : FrameLayout(context), LifecycleEventListener, ClientSideAdListener {
  /**
   * Every assignment re-runs configureServiceConnection; assigning null leaves any earlier
   * observer registered, because that method returns early.
   */
  var connectionID: String? = null
    set(value) {
      field = value
      configureServiceConnection()
    }
  private val surface = SurfaceView(context)
  private var adPlayer: SimpleExoPlayer? = null
  private var videoAdPlayerAdapter: VideoAdPlayerAdapter? = null
  /**
   * Set only by onHostPause and cleared by onHostResume; while true, onRequestAd drops every
   * request.
   */
  private var didHostPause = false

  /**
   * Each layout request queues a manual exact-size measure and layout pass, so changes to the
   * child surface are applied at this view's current size.
   */
  override fun requestLayout() {
    super.requestLayout()
    post(measureAndLayout)
  }

  /**
   * Called by the view manager when React drops the view; it repeats the pause teardown and also
   * unregisters the host lifecycle listener.
   */
  fun onViewReleased() {
    context.removeLifecycleEventListener(this)
    serviceConnection()?.serviceBindingInfoLiveData?.removeObserver(observer)
    serviceConnection()?.removeClientSideAdListener(this)
    releasePlayer()
  }

  override fun onHostResume() {
    Log.i(TAG, "onHostResume")
    // A resume with no pause before it, such as the first one, changes nothing.
    if (!didHostPause) return
    didHostPause = false
    configureServiceConnection()
    // The pause stopped any ad, so the container stays hidden until the next one starts.
    hide()
  }

  override fun onHostPause() {
    Log.i(TAG, "onHostPause")
    didHostPause = true
    serviceConnection()?.serviceBindingInfoLiveData?.removeObserver(observer)
    serviceConnection()?.removeClientSideAdListener(this)
    releasePlayer()
    hide()
  }

  override fun onHostDestroy() {
    Log.i(TAG, "onHostDestroy: $this")
  }

  override fun onRequestAd(vastTagUrl: String) {
    // Requests are ignored until the observer has built an adapter from a bound connection.
    val adapter = videoAdPlayerAdapter ?: return
    if (didHostPause) return
    MainScope().launch {
      val container = ImaSdkFactory.createAdDisplayContainer(this@VCloudAdContainerView, adapter)
      adapter.requestAd(context, container, vastTagUrl)
    }
  }

  override fun onRequestAdStop() {
    videoAdPlayerAdapter?.forceAdStop()
    hide()
  }

  private fun configureServiceConnection() {
    // The observation is tied to lifecycleOwner, and LiveData sends the current binding value on
    // registration, so an already bound connection configures the player at once.
    val serviceConnection = serviceConnection() ?: return
    serviceConnection.serviceBindingInfoLiveData.observe(lifecycleOwner, observer)
  }

  private fun configureAdPlayer() {
    // With no connection or media session, the existing adapter and player are kept unchanged.
    val contentPlayer = getContentPlayer() ?: return
    // Releasing first means at most one ad player and adapter are held by this view.
    releasePlayer()
    createAdPlayer()
    val player = adPlayer!!
    val onAdError: (AdErrorEvent) -> Unit = ::onAdErrorEvent
    val onAdEventType: (AdEvent.AdEventType) -> Unit = ::onAdEvent
    videoAdPlayerAdapter = VideoAdPlayerAdapter(player, contentPlayer, onAdError, onAdEventType)
  }

  /**
   * Measures at exactly the current width and height and lays out at the current bounds; for
   * example, a 1080x608 view is re-measured as 1080 EXACTLY by 608 EXACTLY.
   */
  private val measureAndLayout = Runnable {
    var layoutWidth = width
    var layoutHeight = height
    measure(
      View.MeasureSpec.makeMeasureSpec(
        layoutWidth,
        View.MeasureSpec.EXACTLY
      ), View.MeasureSpec.makeMeasureSpec(layoutHeight, View.MeasureSpec.EXACTLY)
    )
    layout(left, top, right, bottom)
  }

  /**
   * Reuses the manager's connection for the ID or creates one; a creation exception yields null,
   * which callers handle the same as having no connection.
   */
  private fun serviceConnection(): BFPlayerServiceConnection? {
    val connectionID = connectionID ?: return null
    val connection = ServiceConnectionManager.getServiceConnection(connectionID)
    if (connection == null) {
      try {
        return ServiceConnectionManager.createServiceConnection(connectionID, context.applicationContext)
      } catch (e: Exception) {
        return null
      }
    }
    return connection
  }

  private fun getContentPlayer(): Player? {
    return serviceConnection()?.mediaSession?.player
  }

  private fun show() {
    visibility = VISIBLE
    surface.visibility = VISIBLE
  }

  private fun hide() {
    visibility = GONE
    surface.visibility = GONE
  }

  /**
   * Passed to the adapter as a function reference, so it reports errors from IMA; the view is
   * hidden before the error is forwarded.
   */
  internal fun onAdErrorEvent(errorEvent: AdErrorEvent) {
    hide()
    serviceConnection()?.onClientSideAdError(errorEvent)
  }

  /**
   * Only STARTED shows the view and only ALL_ADS_COMPLETED hides it; every event type is forwarded
   * after the visibility update.
   */
  internal fun onAdEvent(adEvent: AdEvent.AdEventType) {
    when(adEvent) {
      AdEvent.AdEventType.ALL_ADS_COMPLETED -> hide()
      AdEvent.AdEventType.STARTED -> show()
      else -> Unit
    }
    serviceConnection()?.onClientSideAdEvent(adEvent)
  }

  private fun createAdPlayer() {
    adPlayer = SimpleExoPlayer.Builder(context).build()
    adPlayer?.setVideoSurfaceView(surface)
  }

  private fun releasePlayer() {
    videoAdPlayerAdapter?.forceAdStop()
    videoAdPlayerAdapter = null
    adPlayer?.release()
  }

  /**
   * When the connection is unbound, only the adapter is stopped and cleared, so onRequestAd
   * ignores requests until a bound value arrives again.
   */
  private val observer = object : Observer<BindingInfo> {
    override fun onChanged(value: BindingInfo) {
      val serviceConnection = serviceConnection() ?: return
      if (value.isBound) {
        configureAdPlayer()
        serviceConnection.setClientSideAdListener(this@VCloudAdContainerView)
      } else {
        videoAdPlayerAdapter?.forceAdStop()
        videoAdPlayerAdapter = null
      }
    }
  }

  // Runs after measureAndLayout and observer are set, since addView triggers requestLayout.
  init {
    addView(surface)
    // The container starts hidden and appears only when an ad reports STARTED.
    hide()
    context.addLifecycleEventListener(this)
  }

  private fun repeatedlyRequestAds() {
    onRequestAd("https://pubads.g.doubleclick.net/gampad/ads?iu=/21775744923/external/single_preroll_skippable&sz=640x480&ciu_szs=300x250%2C728x90&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&impl=s&correlator=")
    postDelayed(::repeatedlyRequestAds, 2000)
  }

  companion object {
    private const val TAG = "VCloudAdContainerView"
  }
}
