/*
 * Checks that the client-util bridge module's launchApp and launchLocalBundle change what the
 * app's ReactNativeHost reads and recreate the activity. It also checks that the constants module
 * reports the app as not running on the client. loadClient is run on the current activity after
 * each test.
 */
package com.elritec.jarvis.client

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.elritec.JsHost
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.packagerconnection.PackagerConnectionSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JarvisClientTest {
    /**
     * setup takes the activity to resumed; after each recreation, the same controller returns the
     * new activity.
     */
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()

    @After
    fun backToTheClient() = JarvisClientUtil.loadClient(controller.get())

    /** What MainApplication's ReactNativeHost hands React Native: bundle file, bundle asset, dev support, packager host. */
    private fun hostReads(): List<Any?> {
        val host = (JsHost.app as ReactApplication).reactNativeHost
        fun read(name: String) = ReactNativeHost::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(host)
        return listOf(read("getJSBundleFile"), read("getBundleAssetName"), host.useDeveloperSupport, PackagerConnectionSettings(JsHost.app).debugServerHost)
    }

    @Test
    fun launchAppAndLocalBundleSwitchWhatTheHostReadsAndRecreateTheActivity() {
        val bridge = JsHost.context().apply { onHostResume(controller.get()) }
        assertEquals(false, JsHost.module<JarvisConstantsBridgeModule>(bridge).constants["isRunningOnJarvisClient"])
        val module = JsHost.module<JarvisClientUtilBridgeModule>(bridge)
        // Writes a cached dev bundle file, which launchApp must delete.
        val cached = File(JsHost.app.filesDir, "BridgeReactNativeDevBundle.js").apply { writeText("old") }
        val first = controller.get()

        module.launchApp("Scores", "127.0.0.1:8081")
        // The recreation is posted, so idling the main looper lets it happen before the identity
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(first, controller.get())
        // After launchApp the host reads no bundle file, an empty asset name, dev support on, and
        // the given packager host.
        assertEquals(listOf(null, "", true, "127.0.0.1:8081"), hostReads())
        assertFalse(cached.exists())

        // Resumes the bridge with the new activity before the second launch.
        bridge.onHostResume(controller.get())
        val second = controller.get()
        module.launchLocalBundle("/data/bundles/scores.bundle", "Scores")
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(second, controller.get())
        val (file, asset, devSupport, packager) = hostReads()
        // A local bundle sets the file path and the default asset name and turns dev support off,
        // and the packager host no longer matches the one given earlier.
        assertEquals(listOf("/data/bundles/scores.bundle", "index.android.bundle", false), listOf(file, asset, devSupport))
        assertNotEquals("127.0.0.1:8081", packager)
    }
}
