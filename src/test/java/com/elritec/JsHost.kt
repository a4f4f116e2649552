package com.elritec

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.brivaza.bfsdk.service.SERVICE_CONNECTION_BINDING_ACTION
import com.brivaza.bfsdk.service.VCloudPlayerService
import com.elritec.fanexperience.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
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

    fun context() = Bridge()

    /**
     * A React context on a bridge played here: each call on a JS module (`emit`, `receiveEvent`) is kept in [sent],
     * UIManagerModule hands view events straight to JS, and the bridge's queues are the main looper.
     */
    class Bridge : ReactApplicationContext(app) {
        val sent = mutableListOf<Pair<String, List<Any?>>>()
        val modules by lazy { JsHost.modules(this) }
        private val jsModules = mutableMapOf<Class<*>, Any>()
        private val events = answer(EventDispatcher::class.java) { method, args ->
            if (method == "dispatchEvent") (args[0] as Event<*>).dispatch(jsModule(RCTEventEmitter::class.java))
        }
        private val uiManager by lazy { object : UIManagerModule(this, emptyList(), 0) { override fun getEventDispatcher() = events } }
        private val queue = answer(MessageQueueThread::class.java) { method, args ->
            when (method) {
                "runOnQueue" -> Handler(Looper.getMainLooper()).post(args[0] as Runnable)
                "isOnThread" -> Looper.myLooper() == Looper.getMainLooper()
                else -> null
            }
        }

        init {
            initializeWithInstance(answer(CatalystInstance::class.java) { method, args ->
                when (method) {
                    "getJSModule" -> jsModule(args[0] as Class<*>)
                    "getNativeModule" -> uiManager.takeIf { args[0] == UIManagerModule::class.java }
                    "getReactQueueConfiguration" -> answer(ReactQueueConfiguration::class.java) { _, _ -> queue }
                    else -> null
                }
            })
        }

        private fun <T : Any> jsModule(type: Class<T>): T = type.cast(jsModules.getOrPut(type) { answer(type) { method, args -> sent += method to args.toList() } })

        /** The payloads JS received under [name], as a device event or a view event. */
        fun sent(name: String) = sent.filter { name in it.second }.map { it.second.last() }
    }

    /** An object of [type] whose calls [handler] answers (zero or false where it gives nothing for a primitive). */
    fun <T> answer(type: Class<T>, handler: (String, Array<Any?>) -> Any?): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
        handler(m.name, a ?: emptyArray()).takeIf { it !== Unit } ?: m.returnType.takeIf { it.isPrimitive && it != Void.TYPE }?.let { java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(it, 1), 0) }
    })

    /** Registers the SDK's player service for its binding intent, as Android's host would, and returns it. */
    fun playerService(): VCloudPlayerService {
        val intent = Intent(app, VCloudPlayerService::class.java).setAction(SERVICE_CONNECTION_BINDING_ACTION)
        val service = Robolectric.buildService(VCloudPlayerService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, VCloudPlayerService::class.java), service.onBind(intent))
        return service
    }

    /** A promise rejection as JS receives it. */
    data class Rejected(val code: String?, val message: String?)

    /** React Native's native maps and its library loading, played on the JVM (package robolectric.properties). */
    @Implements(ReactBridge::class)
    class NoNativeLibrary { companion object { @JvmStatic @Implementation fun staticInit() {} } }

    @Implements(Arguments::class)
    class JavaOnlyArguments {
        companion object {
            @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
            @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
        }
    }

    /** Props come from JS as native arrays, whose toArrayList gives nested maps and arrays as HashMap and ArrayList and numbers as Double. */
    @Implements(JavaOnlyArray::class)
    class NativeArrays {
        @RealObject lateinit var real: JavaOnlyArray
        @Implementation fun toArrayList(): ArrayList<Any?> = ArrayList(ReflectionHelpers.getField<List<Any?>>(real, "mBackingList").map { native(it) })
        private fun native(value: Any?): Any? = when (value) {
            is JavaOnlyMap -> HashMap(value.toHashMap().mapValues { native(it.value) })
            is JavaOnlyArray -> value.toArrayList()
            is Number -> value.toDouble()
            else -> value
        }
    }

    @Implements(WritableNativeMap::class)
    class NativeMapValues {
        val values = JavaOnlyMap()
        @Implementation fun putString(key: String, value: String?) = values.putString(key, value)
    }

    /** The modules of the app's own packages (React Native's TurboReactPackage gives its modules one by one, by name). */
    fun modules(context: ReactApplicationContext): List<NativeModule> =
        packages().filterNot { it is TurboReactPackage }.flatMap { it.createNativeModules(context) }

    inline fun <reified T : NativeModule> module(context: Bridge = context()): T = context.modules.filterIsInstance<T>().single()

    /** Calls [call] with a promise and waits for the value it resolves with, or its [Rejected], running the main looper meanwhile. */
    fun await(call: (Promise) -> Unit): Any? {
        val done = CountDownLatch(1)
        var result: Any? = null
        call(PromiseImpl({ result = it.firstOrNull(); done.countDown() }, {
            val error = Shadow.extract<NativeMapValues>(it[0]).values
            result = Rejected(error.getString("code"), error.getString("message")); done.countDown()
        }))
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (done.await(50, TimeUnit.MILLISECONDS)) return result }
        error("promise never settled")
    }
}
