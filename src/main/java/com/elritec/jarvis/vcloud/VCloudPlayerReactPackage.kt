/*
 * Registers the player's native pieces with React Native: one native module, the service
 * connection bridge, and two view managers for the player view and the ad container, with new
 * instances built on each call.
 */
package com.elritec.jarvis.vcloud

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VCloudPlayerReactPackage() : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf<NativeModule>(
      VCloudPlayerServiceConnectionBridgeModule(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    return mutableListOf<ViewManager<*, *>>(
      VCloudPlayerViewManager(),
      VCloudAdContainerViewManager()
    )
  }
}
