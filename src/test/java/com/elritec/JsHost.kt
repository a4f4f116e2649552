package com.elritec

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.elritec.fanexperience.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays the JS host's part, as React Native's JS engine can't load on the JVM: launches the app,
 * takes the modules from MainApplication's packages and calls them as JS would.
 */
object JsHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Launches MainActivity; its onCreate runs its own steps and ends where React Native loads its native engine. */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): Pair<MainActivity, Throwable?> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        return controller.get() to runCatching { controller.create() }.exceptionOrNull()
    }

    @Suppress("UNCHECKED_CAST")
    fun packages(): List<ReactPackage> = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        .apply { isAccessible = true }.invoke((app as ReactApplication).reactNativeHost) as List<ReactPackage>

    fun context() = ReactApplicationContext(app)

    /** The modules of the app's own packages (React Native's TurboReactPackage gives its modules one by one, by name). */
    fun modules(context: ReactApplicationContext): List<NativeModule> =
        packages().filterNot { it is TurboReactPackage }.flatMap { it.createNativeModules(context) }

    inline fun <reified T : NativeModule> module(context: ReactApplicationContext = context()): T =
        modules(context).filterIsInstance<T>().single()

    /** Calls [call] with a promise and waits for the value it resolves with, running the main looper meanwhile. */
    fun await(call: (Promise) -> Unit): Any? {
        val done = CountDownLatch(1)
        var result: Any? = null
        call(PromiseImpl({ result = it.firstOrNull(); done.countDown() }, { result = it.firstOrNull(); done.countDown() }))
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (done.await(50, TimeUnit.MILLISECONDS)) return result }
        error("promise never settled (a rejection would need React Native's native WritableNativeMap)")
    }
}
