/*
 * Exposes methods to JavaScript that drive player service connections, which
 * ServiceConnectionManager keeps under string IDs. createConnection must run first, because every
 * other method looks the connection up by the same ID. The promise-based methods reject when the
 * ID is unknown, and the fire-and-forget methods then do nothing. checkBroadcastAccess and
 * startBroadcastWhenReady turn a ReadableMap into BroadcastInfo and wrap an optional token in
 * UserAuthenticationInfo before calling into the connection. Access results arrive through an
 * AccessCheckListener and leave as a writable map, and parseAccessError turns each failure into a
 * code.
 */
package com.elritec.jarvis.vcloud

import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.access.AccessCheckListener
import com.brivaza.bfsdk.access.BroadcastAccessError
import com.brivaza.bfsdk.access.authentication.BroadcastAuthenticationType
import com.brivaza.bfsdk.access.authentication.UserAuthenticationInfo
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.player.BFPlayer
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Passed as the time argument to both start methods; it is the media3 constant for an unset time,
 * not a real position.
 */
private val TIME_UNSET = C.TIME_UNSET

class VCloudPlayerServiceConnectionBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds the module under this name, so it must match the name used on the JS side.
     */
    override fun getName(): String {
        return "VCloudPlayerServiceConnectionBridgeModule"
    }

    @ReactMethod
    fun createConnection(connectionID: String, promise: Promise) {
        // Binds with the application context, so the connection is not tied to the current
        // activity. Any exception from the manager rejects the promise instead of escaping the
        // bridge call.
        try {
            ServiceConnectionManager.createServiceConnection(
                connectionID,
                reactApplicationContext.applicationContext,
            )
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("createConnection", "Failed to bind Service Connection", e)
        }
    }

    @ReactMethod
    fun disposeConnection(connectionID: String, promise: Promise) {
        try {
            // Takes the same ID and application context that createConnection used for this
            // connection.
            ServiceConnectionManager.removeServiceConnection(
                connectionID,
                reactApplicationContext.applicationContext,
            )
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("disposeConnection", "Failed to unbind Service Connection", e)
        }
    }

    /**
     * A no-op placeholder, so the first removeLifecycleEventListener call in checkBroadcastAccess
     * has a listener to remove. Each call to checkBroadcastAccess replaces it.
     */
    private var checkBroadcastAccessLifeCycleEventListener: LifecycleEventListener = object : LifecycleEventListener {
        override fun onHostResume() {}

        override fun onHostPause() {}

        override fun onHostDestroy() {}
    }

    @ReactMethod
    fun checkBroadcastAccess(
        connectionID: String,
        signingKey: String,
        token: String?,
        broadcastInfo: ReadableMap,
        promise: Promise,
    ) {
        val serviceConnection = ServiceConnectionManager.getServiceConnection(connectionID)

        if (serviceConnection == null) {
            promise.reject(
                "checkBroadcastAccess",
                "Service Connection ($connectionID) was not found.",
            )
            return
        }

        val parsedBroadcastInfo: BroadcastInfo
        try {
            // A malformed map rejects with the parser's exception before any listener is
            // registered.
            parsedBroadcastInfo = parseBroadcastInfo(broadcastInfo)
        } catch (e: Exception) {
            promise.reject("checkBroadcastAccess", e)
            return
        }

        // Needs a current activity that is a LifecycleOwner; the binding observer below is tied to
        // that activity's lifecycle. Without one the promise rejects.
        val activity = reactApplicationContext.currentActivity as? LifecycleOwner
        if (activity == null) {
            promise.reject("checkBroadcastAccess", "No current activity to check access from.")
            return
        }

        // Dropping the previous listener keeps at most one pending access check registered; a
        // newer call replaces an older one that has not run yet.
        reactApplicationContext.removeLifecycleEventListener(
            checkBroadcastAccessLifeCycleEventListener,
        )
        checkBroadcastAccessLifeCycleEventListener = object : LifecycleEventListener {
            // The check starts only when React Native reports a host resume to this listener,
            // which is added at the end of the method.
            override fun onHostResume() {
                // Both outcomes resolve the promise, so a denial is not a rejection. JS must read
                // isAuthorized; for example, PresentLogin resolves with isAuthorized false and the
                // not-logged-in code.
                val callBack = object : AccessCheckListener {
                    override fun onAccessSuccessful(player: BFPlayer?) {
                        promise.resolve(
                            AccessCheckStatus(true).toWritableMap(),
                        )
                    }

                    override fun onAccessFailed(accessError: BroadcastAccessError) {
                        val status = parseAccessError(accessError).toWritableMap()
                        promise.resolve(status)
                    }
                }

                // Checks access once the service is bound, then stops observing.
                serviceConnection.serviceBindingInfoLiveData.observe(activity) { info ->
                    if (info.isBound) {
                        // Runs on the first emission that reports the service as bound. A null
                        // token passes a null user, so the check runs without user authentication.
                        serviceConnection.checkUserAccess(
                            parsedBroadcastInfo,
                            signingKey,
                            user = token?.let {
                                UserAuthenticationInfo(
                                    token = token,
                                    BroadcastAuthenticationType.Auth0AccessToken,
                                )
                            },
                            callBack,
                        )
                        // Stops later emissions from repeating the check. removeObservers(owner)
                        // removes every observer this activity holds on that LiveData, not only
                        // the one added here.
                        serviceConnection.serviceBindingInfoLiveData.removeObservers(activity)
                        // Unregisters the listener so a later resume does not add another observer
                        // and run the check again.
                        reactApplicationContext.removeLifecycleEventListener(
                            checkBroadcastAccessLifeCycleEventListener,
                        )
                    }
                }
            }

            override fun onHostPause() {}

            override fun onHostDestroy() {}
        }
        reactApplicationContext.addLifecycleEventListener(
            checkBroadcastAccessLifeCycleEventListener,
        )
    }

    @ReactMethod
    fun startBroadcast(connectionID: String, promise: Promise) {
        val serviceConnection = ServiceConnectionManager.getServiceConnection(connectionID)

        if (serviceConnection == null) {
            promise.reject(
                "startBroadcast",
                "Service Connection ($connectionID) was not found.",
            )
            return
        }

        // Resolves as soon as the call returns, not when playback actually starts.
        serviceConnection.startBroadcast(null, TIME_UNSET)
        promise.resolve(null)
    }

    @ReactMethod
    fun startBroadcastWhenReady(
        connectionID: String,
        signingKey: String,
        token: String?,
        broadcastInfo: ReadableMap,
        promise: Promise,
    ) {
        try {
            val serviceConnection = ServiceConnectionManager.getServiceConnection(connectionID)

            if (serviceConnection == null) {
                promise.reject(
                    "startBroadcastWhenReady",
                    "Service Connection ($connectionID) was not found.",
                )
                return
            }

            val parsedBroadcastInfo = parseBroadcastInfo(broadcastInfo)

            // A fresh main-thread scope per call, so startBroadcastWhenReady runs on the main
            // dispatcher.
            val mainScope = MainScope()

            mainScope.launch {
                // The start call waits 100 ms after this method returns.
                delay(100)
                serviceConnection.startBroadcastWhenReady(
                    parsedBroadcastInfo,
                    signingKey,
                    null,
                    TIME_UNSET,
                    token?.let {
                        UserAuthenticationInfo(
                            token = token,
                            BroadcastAuthenticationType.Auth0AccessToken,
                        )
                    },
                )
            }
            // Resolves right after launching, before the delayed start runs. Exceptions thrown
            // inside the coroutine are not caught by this try, so they never reach this promise.
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("startBroadcastWhenReady", e)
        }
    }

    @ReactMethod
    fun allowBackgroundPlayback(connectionID: String, enabled: Boolean) {
        // Fire-and-forget: there is no promise, and an unknown ID is silently ignored.
        ServiceConnectionManager.getServiceConnection(connectionID)
            ?.setAllowBackgrounding(enabled)
    }

    @ReactMethod
    fun didEnterBackground(connectionID: String) {
        ServiceConnectionManager.getServiceConnection(connectionID)
            ?.didBecomeBackground()
    }

    @ReactMethod
    fun didEnterForeground(connectionID: String) {
        ServiceConnectionManager.getServiceConnection(connectionID)
            ?.didBecomeForeground()
    }

    @ReactMethod
    fun play(connectionID: String) {
        // Does nothing if the connection, its media session or its player is absent.
        ServiceConnectionManager.getServiceConnection(connectionID)
            ?.mediaSession?.player?.play()
    }

    @ReactMethod
    fun pause(connectionID: String) {
        ServiceConnectionManager.getServiceConnection(connectionID)
            ?.mediaSession?.player?.pause()
    }

    /**
     * Converts seconds to whole milliseconds; toLong truncates, so 12.5 becomes 12500 and 1.0009
     * becomes 1000.
     */
    @ReactMethod
    fun seekTo(connectionID: String, positionInSeconds: Double) {
        // Player.seekTo expects milliseconds.
        ServiceConnectionManager.getServiceConnection(connectionID)
            ?.mediaSession?.player?.seekTo((positionInSeconds * 1000).toLong())
    }

    /**
     * The two alert variants pass through the SDK's own code. Login and access-pass failures get
     * fixed BFAlertCode values, and only the access-pass case sets accessPassId, taken from the
     * broadcast's id.
     */
    private fun parseAccessError(accessError: BroadcastAccessError): AccessCheckStatus {
        return when (accessError) {
            is BroadcastAccessError.PresentAlert -> AccessCheckStatus(
                isAuthorized = false,
                code = accessError.code.code,
                accessError.message,
            )
            is BroadcastAccessError.PresentAlertWithCustomMessage -> AccessCheckStatus(
                isAuthorized = false,
                code = accessError.code.code,
                accessError.message,
            )
            is BroadcastAccessError.PresentLogin -> AccessCheckStatus(
                isAuthorized = false,
                code = BFAlertCode.userCurrentlyNotLoggedIn.code,
                accessError.message,
            )
            is BroadcastAccessError.PresentAccessPassPurchaser -> AccessCheckStatus(
                isAuthorized = false,
                code = BFAlertCode.userDoesNotHaveAccessToContent.code,
                accessError.message,
                accessPassId = accessError.broadcast.id,
            )
        }
    }
}
