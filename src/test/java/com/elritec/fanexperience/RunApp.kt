/*
 * Runs the app under Robolectric, then plays the JS side through JsHost and prints what each
 * native module gives back instead of asserting it. After the launch it builds one bridge context
 * resumed with the activity and maps that context's modules by class. Each call goes through show,
 * which idles the main looper after the call and prints an error in place of a result, so one
 * failing module doesn't end the run. The player service is registered just before the two
 * connection calls, and disposeConnection uses the same id that createConnection used.
 */
package com.elritec.fanexperience

import android.os.Looper
import com.elritec.JsHost
import com.elritec.jarvis.brownfield.BrownfieldEventsBridgeModule
import com.elritec.jarvis.brownfield.BrownfieldPromisesBridgeModule
import com.elritec.jarvis.brownfield.BrownfieldReact
import com.elritec.jarvis.client.JarvisConstantsBridgeModule
import com.elritec.jarvis.device.AndroidDisplayCutoutBridgeModule
import com.elritec.jarvis.device.AndroidIntentsBridgeModule
import com.elritec.jarvis.device.AppSettingsBridgeModule
import com.elritec.jarvis.device.DevMenuBridgeModule
import com.elritec.jarvis.device.FontLoaderBridgeModule
import com.elritec.jarvis.device.KeepAwakeBridgeModule
import com.elritec.jarvis.device.ScreenOrientationBridgeModule
import com.elritec.jarvis.logging.HudlLoggerBridgeModule
import com.elritec.jarvis.networking.CookieManagerBridgeModule
import com.elritec.jarvis.networking.PinningManagerBridgeModule
import com.elritec.jarvis.vcloud.VCloudPlayerServiceConnectionBridgeModule
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's run: starts the app under Robolectric, then does the JS host's part (see JsHost) and
 * prints what comes back. Run with `mvn -B -q test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val (activity, stop) = JsHost.launch()
        // The launch is expected to stop with an exception, and this line reports what onCreate
        // had set up before that.
        println("MainActivity onCreate: initBraze resolver ${BrownfieldReact.shared.getPromiseResolver("initBraze") != null}, splash showing ${ShadowDialog.getLatestDialog()?.isShowing}")
        // Prints the first React Native frame of the stack to show where loading stopped; it
        // prints null when there is no exception or no such frame.
        println("  then React Native stops loading its native engine: $stop at ${stop?.stackTrace?.firstOrNull { it.className.startsWith("com.facebook") }}")
        val context = JsHost.context().apply { onHostResume(activity) }
        // associateBy keeps the last module for each class, and m looks modules up in this map by
        // their class.
        val modules: Map<kotlin.reflect.KClass<*>, Any> = JsHost.modules(context).associateBy { it::class }
        println("packages: ${JsHost.packages().map { it::class.simpleName }}")
        // Calls createNativeModules again, so the names printed come from new instances, not from
        // those in the map.
        println("modules: ${JsHost.modules(context).map { it.name }}")
        println("view managers: ${JsHost.packages().flatMap { it.createViewManagers(context) }.map { it.name }}")
        fun show(label: String, call: () -> Any?) {
            // Idling after the call lets work the module posted to the main thread run before the
            // result is printed; a failure in either step is printed too.
            val result = runCatching { call().also { shadowOf(Looper.getMainLooper()).idle() } }
            println("$label -> ${result.getOrElse { "error: $it" }}")
        }
        fun <T : Any> m(type: kotlin.reflect.KClass<T>): T = type.java.cast(modules[type])
        show("fetchDataFromNative(initBraze)") { JsHost.await { m(BrownfieldPromisesBridgeModule::class).fetchDataFromNative("initBraze", JavaOnlyMap.of("apiKey", "key-1", "endpoint", "sdk.example.test", "fcmSenderID", "42", "sessionTimeoutSeconds", 1800.0), it) } }
        show("onReactNativeEvent(ping_1)") { m(BrownfieldEventsBridgeModule::class).onReactNativeEvent("ping_1", "{}") }
        show("JarvisConstants") { m(JarvisConstantsBridgeModule::class).constants }
        // Prints the action of the next activity started from the activity, or null if none was
        // started.
        show("openAppSettings") { m(AppSettingsBridgeModule::class).openAppSettings(); shadowOf(Looper.getMainLooper()).idle(); shadowOf(activity).nextStartedActivity?.action }
        show("DevMenu.show") { m(DevMenuBridgeModule::class).show() }
        show("loadFont") { JsHost.await { m(FontLoaderBridgeModule::class).loadFont("Missing", "missing_font", it) } }
        // Prints the window's flag bits as they stand after activate.
        show("KeepAwake.activate") { m(KeepAwakeBridgeModule::class).activate(); "window flags ${activity.window.attributes.flags}" }
        show("lockToLandscape") { m(ScreenOrientationBridgeModule::class).lockToLandscape(); "requested orientation ${activity.requestedOrientation}" }
        show("startActivityWithAction(VIEW)") { JsHost.await { m(AndroidIntentsBridgeModule::class).startActivityWithAction("android.intent.action.VIEW", it) } }
        show("getDisplayCutoutMode") { JsHost.await { m(AndroidDisplayCutoutBridgeModule::class).getDisplayCutoutMode(it) } }
        show("HudlLogger.setup") { m(HudlLoggerBridgeModule::class).setup(false, "http://127.0.0.1:8080/logs/upload", "fan") }
        show("CookieManager.clearAll") { JsHost.await { m(CookieManagerBridgeModule::class).clearAll(it) } }
        show("trustCertificates([])") { m(PinningManagerBridgeModule::class).trustCertificates(JavaOnlyArray()) }
        // Registers the service for its binding intent ahead of the connection calls.
        JsHost.playerService()
        show("createConnection(c1)") { JsHost.await { m(VCloudPlayerServiceConnectionBridgeModule::class).createConnection("c1", it) } }
        show("disposeConnection(c1)") { JsHost.await { m(VCloudPlayerServiceConnectionBridgeModule::class).disposeConnection("c1", it) } }
    }
}
