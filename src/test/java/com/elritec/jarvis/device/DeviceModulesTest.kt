/*
 * Runs the app's device bridge modules under Robolectric and checks what each does to the resumed
 * MainActivity, its window, the package manager or the events sent to JS. Each test builds its
 * module on the shared bridge context, then calls resumed() so the module finds a current
 * activity; several tests call the module before that on purpose, to check what happens with no
 * activity. Promise methods go through JsHost.await, which gives the resolved value or a
 * JsHost.Rejected. Work a module posts to the main thread only runs once idle() is called.
 */
package com.elritec.jarvis.device

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import com.elritec.JsHost
import com.elritec.fanexperience.MainActivity
import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets a bridge context of
     * its own.
     */
    private val bridge = JsHost.context()

    /** MainActivity as far as it gets on the JVM, made the current activity. */
    private fun resumed(): MainActivity = JsHost.launch().first.also { bridge.onHostResume(it) }

    /**
     * Robolectric's main looper queues posted tasks instead of running them, so tests whose module
     * posts work to the UI thread idle it before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun openAppSettingsStartsThisAppsDetailsPage() {
        val module = JsHost.module<AppSettingsBridgeModule>(bridge)
        val activity = resumed()
        module.openAppSettings()
        idle()
        // nextStartedActivity pops the earliest intent the activity started, which here is the one
        // openAppSettings issued.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The data is a package: URI carrying the app's own package name, so the details page
        // opened is this app's.
        assertEquals(Uri.parse("package:com.elritec.fanexperience"), started.data)
    }

    @Test
    fun keepAwakeSetsAndClearsTheScreenOnFlag() {
        val module = JsHost.module<KeepAwakeBridgeModule>(bridge)
        val window = resumed().window
        module.activate()
        // Masking with the flag ignores any other window flags; no idle() is run, so activate must
        // have set the flag by the time it returns.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        module.deactivate()
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun screenOrientationLocksTheActivity() {
        val module = JsHost.module<ScreenOrientationBridgeModule>(bridge)
        val activity = resumed()
        // Each call sets requestedOrientation directly: sensor landscape, then reverse landscape,
        // then free sensor orientation.
        module.lockToLandscape()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        module.lockToLandscapeRight()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.requestedOrientation)
        module.unlockToSensor()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    }

    @Test
    fun accelerometerReadingsWhileResumedReachJsAsOrientations() {
        val sensors = shadowOf(JsHost.app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        val module = JsHost.module<ScreenOrientationBridgeModule>(bridge)
        // read sends one synthetic accelerometer event, with z at 0, to whatever listeners are
        // registered at that moment.
        fun read(x: Float, y: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).build())
        // Called before any reading and before the activity resumes, this first emit is expected
        // to send -1.
        module.emitLastSensorOrientation()
        resumed()
        // upright, again upright, flat (dropped), left side, upside down, right side
        listOf(0.3f to 9.7f, 0.2f to 9.8f, 0f to 0f, -9.6f to 0.4f, 0f to -9.8f, 9.8f to 0f).forEach { (x, y) -> read(x, y) }
        // After the pause, the upright reading below must not replace the last orientation the
        // module holds.
        bridge.onHostPause()
        read(0.3f, 9.7f)
        module.emitLastSensorOrientation()
        // Trace: -1 from the first emit; upright gives 1 and the second upright adds nothing; the
        // flat (0, 0) reading adds nothing; left side gives 2, upside down 3, right side 4; the
        // reading after the pause is dropped, so the last emit repeats 4.
        assertEquals(listOf(-1, 1, 2, 3, 4, 4), bridge.sent("onSensorOrientationChange"))
    }

    @Test
    fun intentsResolveWhetherSomethingWasStarted() {
        val module = JsHost.module<AndroidIntentsBridgeModule>(bridge)
        // Both kinds of start resolve false here rather than rejecting.
        assertEquals(false, JsHost.await { module.startActivityWithAction(Intent.ACTION_MAIN, it) }) // no activity attached yet
        assertEquals(false, JsHost.await { module.startActivityWithClass("com.elritec.fanexperience", MainActivity::class.java.name, it) })
        val activity = resumed()
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent the
        // package manager cannot resolve, instead of recording it.
        shadowOf(JsHost.app).checkActivities(true)
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.Viewer")
        // The filter carries CATEGORY_DEFAULT because startActivity adds that category when it
        // resolves an implicit intent.
        shadowOf(JsHost.app.packageManager).apply { addActivityIfNotPresent(viewer); addIntentFilterForActivity(viewer, IntentFilter("com.example.VIEW").apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
        assertEquals(true, JsHost.await { module.startActivityWithAction("com.example.VIEW", it) })
        assertEquals("com.example.VIEW", shadowOf(activity).nextStartedActivity.action)
        // No activity declares com.example.NOTHING, so the start fails and the promise resolves
        // false.
        assertEquals(false, JsHost.await { module.startActivityWithAction("com.example.NOTHING", it) })
        assertEquals(true, JsHost.await { module.startActivityWithClass("com.elritec.fanexperience", MainActivity::class.java.name, it) })
        assertEquals(ComponentName(JsHost.app, MainActivity::class.java), shadowOf(activity).nextStartedActivity.component)
        // The viewer package is registered but has no Missing activity, so the explicit start
        // resolves false.
        assertEquals(false, JsHost.await { module.startActivityWithClass("com.example.viewer", "com.example.viewer.Missing", it) })
    }

    @Test
    fun displayCutoutModeIsSetOnTheWindowAndReadBack() {
        val module = JsHost.module<AndroidDisplayCutoutBridgeModule>(bridge)
        // With no activity there is no window to read, and the getter resolves -1.
        assertEquals(-1, JsHost.await { module.getDisplayCutoutMode(it) })
        val window = resumed().window
        module.setDisplayCutoutMode(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        // Idled so any window update the module posted has run before the attributes are read.
        idle()
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.attributes.layoutInDisplayCutoutMode)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, JsHost.await { module.getDisplayCutoutMode(it) })
    }

    @Test
    fun loadFontRegistersTheFileUnderItsFamily() {
        // a small font from Robolectric's native runtime, saved where JS would have it downloaded
        val font = File(JsHost.app.filesDir, "Ogham.ttf").apply { writeBytes(DeviceModulesTest::class.java.getResource("/fonts/NotoSansOgham-Regular.ttf")!!.readBytes()) }
        val module = JsHost.module<FontLoaderBridgeModule>(bridge)
        assertEquals(true, JsHost.await { module.loadFont("Ogham", "file://${font.path}", it) })
        // ReactFontManager's process-wide instance returns the typeface registered under Ogham for
        // normal style.
        val typeface = ReactFontManager.getInstance().getTypeface("Ogham", Typeface.NORMAL, JsHost.app.assets)
        assertEquals(font.name, shadowOf(typeface).fontDescription.familyName) // the typeface made from that file
    }

    @Test
    fun loadFontRejectsANameThatIsNeitherFileNorRawResource() {
        val module = JsHost.module<FontLoaderBridgeModule>(bridge)
        // The rejection code is the method name, read from the JsHost.Rejected that the await
        // returns.
        assertEquals("loadFont", (JsHost.await { module.loadFont("Missing", "no_such_font", it) } as JsHost.Rejected).code)
    }

    @Test
    fun locationPromptWithoutActivityRejects() {
        val module = JsHost.module<AndroidLocationTrackingBridgeModule>(bridge)
        // Without resumed() there is no current activity, so the promise rejects with this code
        // and message.
        assertEquals(JsHost.Rejected("android-location-error", "activity-null"), JsHost.await { module.promptForEnableLocationIfNeeded(100, 10_000, 5_000, it) })
    }
}
