/*
 * Exposes the ad container to React Native under the name VCloudAdContainerView. Each instance is
 * built with the current activity as its lifecycle owner, the connectionID prop is forwarded to
 * the view, and the view releases its observer, listener and player when React drops it.
 */
package com.elritec.jarvis.vcloud

import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class VCloudAdContainerViewManager : SimpleViewManager<VCloudAdContainerView>() {
  override fun getName(): String {
    return "VCloudAdContainerView"
  }

  override fun createViewInstance(reactContext: ThemedReactContext): VCloudAdContainerView {
    // The cast throws if there is no current activity or it is not an AppCompatActivity.
    val lifecycleOwner = reactContext.currentActivity as AppCompatActivity
    return VCloudAdContainerView(reactContext, lifecycleOwner)
  }

  override fun onDropViewInstance(view: VCloudAdContainerView) {
    // The view tears itself down before the base class finishes dropping it.
    view.onViewReleased()
    super.onDropViewInstance(view)
  }

  @ReactProp(name = "connectionID")
  fun setConnectionID(view: VCloudAdContainerView, connectionID: String) {
    view.connectionID = connectionID
  }
}
