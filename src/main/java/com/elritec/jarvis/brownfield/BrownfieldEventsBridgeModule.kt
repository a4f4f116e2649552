/*
 * Forwards events between native code and React Native JavaScript in both directions. On
 * construction it subscribes to the native event stream of BrownfieldReact.shared and re-emits
 * each event through the device event emitter, using the event's key as the name and its JSON as
 * the payload. JavaScript calls onReactNativeEvent to send events back to the same shared object.
 * The subscription is held in a CompositeDisposable until the Catalyst instance is destroyed.
 */
package com.elritec.jarvis.brownfield

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import io.reactivex.disposables.CompositeDisposable

@ReactModule(name = BrownfieldEventsBridgeModule.NAME)
class BrownfieldEventsBridgeModule(context: ReactApplicationContext)
    : ReactContextBaseJavaModule(context) {

    companion object {
        const val NAME = "BrownfieldEventsBridgeModule"
    }

    /**
     * The emitter is looked up on the first forwarded event rather than in the constructor.
     */
    private val eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter by lazy {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    }

    private val disposables: CompositeDisposable = CompositeDisposable()

    init {
        // forward native events to JS
        disposables.add(BrownfieldReact.shared.nativeEvents().subscribe {
            eventEmitter.emit(it.eventKey, it.json)
        })
    }

    override fun onCatalystInstanceDestroy() {
        // Clearing ends the subscription to the shared event stream, so no more events are emitted
        // into the torn-down context.
        disposables.clear()
        super.onCatalystInstanceDestroy()
    }

    @SuppressWarnings("unused")
    @ReactMethod
    fun onReactNativeEvent(eventKey: String, data: String?) {
        // A null data value is passed through unchanged.
        BrownfieldReact.shared.onReactEvent(eventKey, data)
    }

    // no-op listener hooks for the JS event emitter
    @SuppressWarnings("unused")
    @ReactMethod
    fun addListener(eventName: String) {
    }

    override fun getName(): String {
        return NAME
    }

    /**
     * A no-op that pairs with addListener for the JavaScript event emitter.
     */
    @SuppressWarnings("unused")
    @ReactMethod
    fun removeListeners(count: Int) {
    }
}
