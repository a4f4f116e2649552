/*
 * Checks the brownfield bridge between native code and JS. Promise requests resolve through
 * resolvers registered by key, and reject once the resolver is cleared. Events posted to React
 * reach JS as device events named name_id with a JSON payload, while events from JS reach only the
 * native subscribers of the matching name, on the main thread. The BrownfieldView manager shows
 * the registered factory's view with its native props, or an empty view. All tests share one
 * JsHost bridge, whose sent list records what JS received.
 */
package com.elritec.jarvis.brownfield

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elritec.JsHost
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BrownfieldTest {
    private val bridge = JsHost.context()

    /** Repeats [step] until it gives a value: the relays take their subscribers on the IO scheduler, a moment later. */
    private fun <T : Any> eventually(step: () -> T?): T {
        // Up to 500 tries, 10 apart, idling the main looper each time so that deliveries posted to
        // the main thread can run.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); step()?.let { return it }; Thread.sleep(10) }
        error("never arrived")
    }

    data class Goal(val team: String)

    @Test
    fun fetchDataFromNativeResolvesJsonUntilTheResolverIsCleared() {
        val module = JsHost.module<BrownfieldPromisesBridgeModule>(bridge)
        /**
         * The resolver echoes the home input, which arrives as a Double and so is serialized as
         * 2.0.
         */
        val subscription = BrownfieldReact.shared.registerPromiseResolver("score") { mapOf("home" to it["home"], "away" to 0) }
        assertEquals("{\"home\":2.0,\"away\":0}", JsHost.await { module.fetchDataFromNative("score", JavaOnlyMap.of("home", 2.0), it) })
        subscription.clear()
        /**
         * Once the subscription is cleared, the same key rejects with EUNSPECIFIED and names the
         * missing key.
         */
        assertEquals(JsHost.Rejected("EUNSPECIFIED", "No PromiseResolver registered for key 'score'"),
            JsHost.await { module.fetchDataFromNative("score", JavaOnlyMap(), it) })
    }

    @Test
    fun eventsGoToJsAsDeviceEventsAndComeBackToNativeSubscribersOnTheMainThread() {
        val module = JsHost.module<BrownfieldEventsBridgeModule>(bridge)
        // The post is repeated inside eventually until JS receives an event named goal_7 carrying
        // the goal as JSON.
        assertEquals("{\"team\":\"home\"}", eventually { BrownfieldReact.shared.postEventToReact("goal", "7", Goal("home")); bridge.sent("goal_7").firstOrNull() })

        val received = mutableListOf<Pair<Goal, Boolean>>()
        val subscription = BrownfieldReact.shared.reactEvents("goal", "7", Goal::class).subscribe { received += it to (Looper.myLooper() == Looper.getMainLooper()) }
        eventually {
            // Sent from a background thread on each try: the goal_8 event must not reach this
            // subscriber, and the goal_7 event must arrive on the main looper.
            thread { module.onReactNativeEvent("goal_8", "{\"team\":\"other\"}"); module.onReactNativeEvent("goal_7", "{\"team\":\"away\"}") }.join()
            received.firstOrNull()
        }
        subscription.dispose()
        // Compared as a set, because retries can deliver the same pair more than once.
        assertEquals(setOf(Goal("away") to true), received.toSet())
    }

    class Scoreboard(context: Context) : View(context), BrownfieldView {
        var props: Map<String, Any?>? = null
        override fun setNativeProps(props: Map<String, Any?>) { this.props = props }
    }

    @Test
    fun brownfieldViewShowsTheRegisteredFactoryViewWithItsNativePropsElseTheEmptyView() {
        BrownfieldReact.shared.registerBrownfieldViewFactory("Scoreboard", object : BrownfieldViewFactory { override fun view(context: Context) = Scoreboard(context) })
        val manager = JsHost.packages().filterNot { it is TurboReactPackage }.flatMap { it.createViewManagers(bridge) }.single { it.name == "BrownfieldView" } as BrownfieldViewManager
        val context = ThemedReactContext(bridge, Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        // createView gives a container, and the brownfield view is its first child.
        fun view(vararg props: Any) = manager.createView(1, context, null, null, JSResponderHandler())
            .also { manager.updateProperties(it, ReactStylesDiffMap(JavaOnlyMap.of(*props))) }.getChildAt(0)

        // The nativeProps map reaches setNativeProps with its numbers as Double.
        assertEquals(mapOf("home" to 2.0), (view("nativeProps", JavaOnlyMap.of("home", 2.0), "name", "Scoreboard") as Scoreboard).props)
        // A name with no registered factory gives an EmptyBrownfieldView.
        assertTrue(view("name", "Unknown") is EmptyBrownfieldView)
    }
}
