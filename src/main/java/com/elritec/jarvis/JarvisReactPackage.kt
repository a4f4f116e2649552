/*
 * Supplies the React Native runtime with this library's native modules and view managers through
 * the ReactPackage interface. createNativeModules builds a new list of bridge modules on each
 * call, and createViewManagers does the same for its two view managers; neither method keeps state
 * between calls. Most modules receive the ReactApplicationContext passed in, while the two that
 * take no arguments are built without it.
 */
package com.elritec.jarvis

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.elritec.jarvis.brownfield.BrownfieldEventsBridgeModule
import com.elritec.jarvis.brownfield.BrownfieldPromisesBridgeModule
import com.elritec.jarvis.brownfield.BrownfieldViewManager
import com.elritec.jarvis.client.JarvisClientUtilBridgeModule
import com.elritec.jarvis.client.JarvisConstantsBridgeModule
import com.elritec.jarvis.device.AndroidDisplayCutoutBridgeModule
import com.elritec.jarvis.device.AndroidIntentsBridgeModule
import com.elritec.jarvis.device.AndroidLocationTrackingBridgeModule
import com.elritec.jarvis.device.AppSettingsBridgeModule
import com.elritec.jarvis.device.DevMenuBridgeModule
import com.elritec.jarvis.device.FontLoaderBridgeModule
import com.elritec.jarvis.device.KeepAwakeBridgeModule
import com.elritec.jarvis.device.ScreenOrientationBridgeModule
import com.elritec.jarvis.logging.HudlLoggerBridgeModule
import com.elritec.jarvis.networking.CookieManagerBridgeModule
import com.elritec.jarvis.networking.PinningManagerBridgeModule
import com.elritec.jarvis.playback.HudlPlayerViewManager

class JarvisReactPackage : ReactPackage {

    /**
     * Returns a fresh ArrayList of fifteen modules, each a new instance, so every call yields
     * objects separate from those of any earlier call.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return arrayListOf(
            BrownfieldEventsBridgeModule(reactContext),
            BrownfieldPromisesBridgeModule(),
            JarvisClientUtilBridgeModule(reactContext),
            JarvisConstantsBridgeModule(),
            AppSettingsBridgeModule(reactContext),
            DevMenuBridgeModule(reactContext),
            FontLoaderBridgeModule(reactContext),
            KeepAwakeBridgeModule(reactContext),
            ScreenOrientationBridgeModule(reactContext),
            AndroidLocationTrackingBridgeModule(reactContext),
            AndroidIntentsBridgeModule(reactContext),
            AndroidDisplayCutoutBridgeModule(reactContext),
            HudlLoggerBridgeModule(reactContext),
            CookieManagerBridgeModule(reactContext),
            PinningManagerBridgeModule(reactContext),
        )
    }

    /**
     * The native view types this package supplies.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        // Both view managers are built without the context argument that this method receives.
        return arrayListOf(
            BrownfieldViewManager(),
            HudlPlayerViewManager(),
        )
    }
}
