/*
 * Bridges native Android screens and React Native through two relays, one for events coming from
 * React and one for events going to it. Events going to React are serialized to JSON with Gson,
 * and events coming from React are decoded with Gson into caller-chosen classes; event name plus a
 * unique ID form the key. Activity or fragment lifecycle, key, back, result and intent callbacks
 * are forwarded to the application's ReactInstanceManager only while the host has an instance.
 * Root views are started on that manager and unmounted when their lifecycle is destroyed. Promise
 * resolvers are held weakly by key, and view factories by name.
 */
package com.elritec.jarvis.brownfield

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.ReactApplication
import com.facebook.react.ReactRootView
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.DoubleTapReloadRecognizer
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.google.gson.Gson
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

/**
 * The schedulers are constructor parameters so they can be replaced; the shared instance uses the
 * io and Android main-thread defaults.
 */
class BrownfieldReact(
    private val backgroundScheduler: Scheduler = Schedulers.io(),
    private val mainScheduler: Scheduler = AndroidSchedulers.mainThread()
) {
    private val gson = Gson()
    /**
     * Fed by onReactEvent; a PublishRelay never terminates, and subscribers miss events sent
     * before they subscribed.
     */
    private val reactEventsRelay: PublishRelay<ReactEvent> = PublishRelay.create()
    /**
     * Fed by postEventToReact and read through nativeEvents.
     */
    private val nativeEventsRelay: PublishRelay<ReactEvent> = PublishRelay.create()

    private val doubleTapRecognizer = DoubleTapReloadRecognizer()

    private val brownfieldViewFactories: HashMap<String, BrownfieldViewFactory> = HashMap()

    /**
     * Values are weak, so a resolver referenced only from this map can be collected while its key
     * stays present.
     */
    private val brownfieldPromiseResolvers: HashMap<String, WeakReference<((Map<String, Any?>) -> Any)?>> = HashMap()

    fun registerPromiseResolver(key: String, resolver: (Map<String, Any?>) -> Any): ResolverSubscription {
        brownfieldPromiseResolvers[key] = WeakReference(resolver)

        // Registering the same key again replaces the weak entry, and clear on an older
        // subscription would then remove the newer resolver.
        return object : ResolverSubscription {
            // Strong reference keeps the weakly registered resolver alive until cleared
            var retainedResolver: ((Map<String, Any?>) -> Any)? = resolver

            override fun clear() {
                removePromiseResolver(key)
                retainedResolver = null
            }
        }
    }

    fun removePromiseResolver(key: String) {
        brownfieldPromiseResolvers.remove(key)
    }

    /**
     * Returns null both for an unknown key and for a resolver that has already been garbage
     * collected.
     */
    internal fun getPromiseResolver(key: String): ((Map<String, Any?>) -> Any)? {
        return brownfieldPromiseResolvers[key]?.get()
    }

    /**
     * Emissions arrive on whichever thread calls postEventToReact; subscribeOn only moves the
     * subscription step.
     */
    internal fun nativeEvents(): Observable<ReactEvent> = nativeEventsRelay.subscribeOn(backgroundScheduler)

    internal fun onReactEvent(eventName: String, json: String?) {
        reactEventsRelay.accept(ReactEvent(eventName, json))
    }

    fun reactEvents(): Observable<ReactEvent> {
        // Unfiltered, so every React event is delivered, including those whose json is null.
        return reactEventsRelay.observeOn(mainScheduler)
    }

    /**
     * With name "close" and uniqueID "42", only events keyed "close_42" pass. Events with null
     * json are dropped, and a payload Gson cannot parse ends the stream with an error.
     */
    fun <T: Any> reactEvents(name: String, uniqueID: String, clazz: KClass<T>): Observable<T> {
        return reactEventsRelay
            .subscribeOn(backgroundScheduler)
            .filter { eventKey(name, uniqueID) == it.eventKey && it.json != null }
            .map { gson.fromJson(it.json, clazz.java) }
            .observeOn(mainScheduler)
    }

    /**
     * Keeps events with null json too and emits only Unit, for signals without a payload.
     */
    fun reactEvents(eventName: String, uniqueID: String): Observable<Unit> {
        return reactEventsRelay
            .subscribeOn(backgroundScheduler)
            .filter { eventKey(eventName, uniqueID) == it.eventKey }
            .map { }
            .observeOn(mainScheduler)
    }

    fun postEventToReact(eventName: String, uniqueID: String, data: Any?) {
        // Gson turns null data into the string "null", so React always receives a non-null json
        // string.
        nativeEventsRelay.accept(ReactEvent(eventKey(eventName, uniqueID), gson.toJson(data)))
    }

    /**
     * Throws ClassCastException if the application does not implement ReactApplication.
     */
    private fun reactHost(context: Context) = (context.applicationContext as ReactApplication).reactNativeHost
    private fun reactInstanceManager(context: Context) = reactHost(context).reactInstanceManager

    fun manageReactLifecycle(activity: AppCompatActivity) {
        manageReactLifecycle(activity, activity.lifecycle)
    }

    fun manageReactLifecycle(fragment: Fragment) {
        // requireActivity throws if the fragment is not attached yet.
        val activity = fragment.requireActivity()
        manageReactLifecycle(activity, fragment.lifecycle)
    }

    /**
     * The lifecycle may belong to a fragment, but pause, resume and destroy are reported to React
     * for the hosting activity.
     */
    private fun manageReactLifecycle(activity: Activity, lifecycle: Lifecycle) {

        val host = reactHost(activity)
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                if (host.hasInstance()) {
                    host.reactInstanceManager.onHostPause(activity)
                }
            }

            override fun onResume(owner: LifecycleOwner) {
                if (host.hasInstance()) {
                    host.reactInstanceManager
                        .onHostResume(activity, activity as? DefaultHardwareBackBtnHandler)
                }
            }

            override fun onDestroy(owner: LifecycleOwner) {
                if (host.hasInstance()) {
                    // Teardown is skipped while the manager reports RESUMED; otherwise the host is
                    // cleared and hasInstance returns false until the manager is created again.
                    if (host.reactInstanceManager.lifecycleState != LifecycleState.RESUMED) {
                        host.reactInstanceManager.onHostDestroy(activity)
                        host.clear()
                    }
                }
            }
        })
    }

    fun shouldShowDevMenuOrReload(activity: Activity, keyCode: Int): Boolean {
        val host = reactHost(activity)
        // Returns false, leaving the key unconsumed, when there is no instance or developer
        // support is off.
        if (!host.hasInstance() || !host.useDeveloperSupport) {
            return false
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            host.reactInstanceManager.showDevOptionsDialog()
            return true
        }

        // Double-tap detection needs a focused view; without one it counts as no double tap.
        val didDoubleTapR = activity.currentFocus
            ?.let { doubleTapRecognizer.didDoubleTapR(keyCode, it) }
            ?: false
        if (didDoubleTapR) {
            host.reactInstanceManager.devSupportManager.handleReloadJS()
            return true
        }

        return false
    }

    fun onBackPressed(activity: Activity): Boolean {
        val host = reactHost(activity)
        // Returns true whenever an instance exists, since React then handles back; the caller
        // falls back to default behaviour only on false.
        if (host.hasInstance()) {
            host.reactInstanceManager.onBackPressed()
            return true
        }

        return false
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val host = reactHost(activity)
        if (host.hasInstance()) {
            host.reactInstanceManager.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    fun onNewIntent(activity: Activity, intent: Intent?): Boolean {
        val host = reactHost(activity)
        // A null intent or a missing instance returns false, so the caller handles the intent
        // itself.
        if (intent != null && host.hasInstance()) {
            host.reactInstanceManager.onNewIntent(intent)
            return true
        }

        return false
    }


    fun reactView(
        activity: AppCompatActivity,
        componentName: String,
        initialProps: Bundle?
    ): ReactRootView =
        reactView(activity, activity.lifecycle, componentName, initialProps)

    /**
     * Uses the fragment's own lifecycle, not its view lifecycle, so the view unmounts only when
     * the fragment is destroyed.
     */
    fun reactView(
        fragment: Fragment,
        componentName: String,
        initialProps: Bundle?
    ): ReactRootView =
        reactView(fragment.requireContext(), fragment.lifecycle, componentName, initialProps)

    fun reactView(
        activity: AppCompatActivity,
        reactRootView: ReactRootView,
        componentName: String,
        initialProps: Bundle?
    ): ReactRootView =
        reactView(activity, activity.lifecycle, reactRootView, componentName, initialProps)

    fun reactView(
        fragment: Fragment,
        reactRootView: ReactRootView,
        componentName: String,
        initialProps: Bundle?
    ): ReactRootView =
        reactView(fragment.requireContext(), fragment.lifecycle, reactRootView, componentName, initialProps)

    private fun reactView(
        context: Context,
        lifecycle: Lifecycle,
        componentName: String,
        initialProps: Bundle? = null
    ): ReactRootView {
        return reactView(
            context,
            lifecycle,
            ReactRootView(context),
            componentName,
            initialProps
        )
    }

    private fun reactView(
        context: Context,
        lifecycle: Lifecycle,
        reactRootView: ReactRootView,
        componentName: String,
        initialProps: Bundle? = null
    ): ReactRootView {
        val applicationContext = context.applicationContext as ReactApplication
        // Every root view started here shares the application's single ReactInstanceManager.
        reactRootView.startReactApplication(
            applicationContext.reactNativeHost.reactInstanceManager,
            componentName,
            initialProps
        )
        // Unmounting is tied to the owner's destruction only.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                reactRootView.unmountReactApplication()
            }
        })

        return reactRootView
    }

    fun registerBrownfieldViewFactory(name: String, factory: BrownfieldViewFactory) {
        // Registering an existing name replaces the previous factory.
        brownfieldViewFactories[name] = factory
    }

    fun getBrownfieldViewFactory(name: String): BrownfieldViewFactory? {
        return brownfieldViewFactories[name]
    }

    companion object {
        /**
         * Names containing underscores can collide: "a_b" with id "c" and "a" with id "b_c" both
         * give "a_b_c".
         */
        private fun eventKey(name: String, id: String) = "${name}_$id"

        @JvmStatic
        val shared: BrownfieldReact by lazy { BrownfieldReact() }
    }
}
