/*
 * Launches MainActivity under Robolectric and checks what its onCreate sets up before React Native
 * fails to load its native engine: an initBraze resolver, a showing splash dialog, and launch
 * options copied from the intent. It also checks that a bundle override whose target folder can't
 * be created gives no bundle file. A further check confirms that resolving initBraze through the
 * promises bridge module hands the Braze SDK its endpoint.
 */
package com.elritec.fanexperience

import android.content.Intent
import android.os.Bundle
import com.braze.Braze
import com.braze.configuration.BrazeConfigurationProvider
import com.elritec.JsHost
import com.elritec.jarvis.brownfield.BrownfieldPromisesBridgeModule
import com.elritec.jarvis.brownfield.BrownfieldReact
import com.elritec.jarvis.bundle.BundleOverride
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersResolverShowsSplashAndBuildsLaunchOptions() {
        val (activity, failure) = JsHost.launch(Intent(JsHost.app, MainActivity::class.java).putExtra("detoxEnableSynchronization", "0"))
        // onCreate runs its own steps, then stops where React Native loads its native engine
        assertTrue(failure!!.stackTrace.any { it.className.startsWith("com.facebook.soloader") })
        assertNotNull(BrownfieldReact.shared.getPromiseResolver("initBraze"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The delegate field and getLaunchOptions are not public in React Native's classes, so
        // both are reached by reflection.
        val delegate = ReactActivity::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(activity) as ReactActivityDelegate
        assertEquals("main", delegate.mainComponentName)
        val options = ReactActivityDelegate::class.java.getDeclaredMethod("getLaunchOptions").apply { isAccessible = true }.invoke(delegate) as Bundle
        // The intent extra reaches the launch options unchanged.
        assertEquals("0", options.getString("detoxEnableSynchronization"))
    }

    @Test
    fun aFailedOverrideBundleCopyFallsBackToTheDefaultBundle() {
        // the framework's images stand for an override bundle; its folder can't be made under a plain file
        val notAFolder = File.createTempFile("files", "").apply { deleteOnExit() }
        // A plain file sits where the bundle folder would have to go, so copying fails and
        // getJSBundleFile returns null instead of a path.
        assertNull(BundleOverride("images", "clock_font.png").getJSBundleFile(JsHost.app.assets, notAFolder))
    }

    @Test
    fun initBrazeConfiguresBrazeAndResolvesSuccess() {
        JsHost.launch()
        // sessionTimeoutSeconds is given as a fractional double, the form in which JS numbers
        // arrive.
        val inputs = JavaOnlyMap.of("apiKey", "key-1", "endpoint", "sdk.example.test", "fcmSenderID", "42", "sessionTimeoutSeconds", 1800.9)
        val module = JsHost.module<BrownfieldPromisesBridgeModule>()
        assertEquals("{\"success\":true}", JsHost.await { module.fetchDataFromNative("initBraze", inputs, it) })
        Braze.getInstance(JsHost.app) // the instance takes the configuration that initBraze handed over
        // Polls up to 100 times, 100 apart, because the endpoint shows up in the configuration
        // after the promise resolves; firstOrNull gives null if it never appears.
        val endpoint = generateSequence { Thread.sleep(100); BrazeConfigurationProvider(JsHost.app).customEndpoint }.take(100).firstOrNull { it != null }
        assertEquals("sdk.example.test", endpoint)
    }
}
