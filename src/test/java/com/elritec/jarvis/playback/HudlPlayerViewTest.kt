/*
 * Mounts HudlPlayerView through its view manager, feeds it props as JavaOnlyMaps, and checks both
 * the ExoPlayer inside, read by reflection, and the events the view sent to JS. Media are silent
 * WAV files in a temporary folder, and idleUntil advances the main looper in 50 ms steps so the
 * player's clock moves and its events arrive. The player only exists once
 * audioRenderingEnabledAndroid is set, so most tests pass it at mount.
 */
package com.elritec.jarvis.playback

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.elritec.JsHost
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The player view as React Native mounts it: view manager from MainApplication's packages, props as JS sends them. */
@RunWith(RobolectricTestRunner::class)
class HudlPlayerViewTest {
    @get:Rule val dir = TemporaryFolder()
    private val bridge by lazy { JsHost.context() }
    /**
     * single() fails the test if the non-Turbo packages make no HudlPlayerViewManager or more than
     * one.
     */
    private val manager by lazy {
        JsHost.packages().filterNot { it is TurboReactPackage }.flatMap { it.createViewManagers(bridge) }.filterIsInstance<HudlPlayerViewManager>().single()
    }

    @Test
    fun propsDriveThePlayerAndItsEventsReachJs() {
        val clipped = wav(10); val next = wav(3)
        // The first playable is clipped from 2.5 s for 4 s; the second has two streams, and only
        // the first becomes a media item.
        val view = mount("audioRenderingEnabledAndroid", true, "isPlaying", false, "isMuted", true, "playbackRate", 2.0, "playables", playables(0,
            JavaOnlyMap.of("url", clipped, "startTimeSeconds", 2.5, "durationSeconds", 4),
            JavaOnlyMap.of("streams", JavaOnlyArray.of(JavaOnlyMap.of("url", next), JavaOnlyMap.of("url", "http://127.0.0.1:8080/none.wav")))))
        val player = view.player!!
        val items = (0 until player.mediaItemCount).map { player.getMediaItemAt(it) }
        assertEquals(listOf(clipped, next), items.map { it.playbackProperties!!.uri.toString() })
        assertEquals(listOf(0, 1), items.map { it.playbackProperties!!.tag })
        // Clip bounds: 2.5 s gives 2 500 ms, and 2.5 + 4 = 6.5 s gives 6 500 ms.
        assertEquals(2500L to 6500L, items[0].clippingConfiguration.let { it.startPositionMs to it.endPositionMs })
        // isMuted gives volume 0, playbackRate 2.0 gives speed 2, and isPlaying false leaves
        // playWhenReady off.
        assertEquals(0f, player.volume); assertEquals(2f, player.playbackParameters.speed); assertFalse(player.playWhenReady)

        // The reported duration is the 4 s clip, not the 10 s file.
        idleUntil { "ready" in values("onPlaybackStateChange") && progress(0.0, 4.0) in sent("onPlaybackProgress") }
        view.set("seekTo", 1.5)
        // Positions count from the clip start, so 1.5 s becomes 1 500 ms; the progress event
        // arrives with no idling.
        assertEquals(1500L, player.currentPosition)
        assertEquals(progress(1.5, 4.0), sent("onPlaybackProgress").last())

        view.set("isPlaying", true, "isMuted", false)
        assertEquals(1f, player.volume)
        // Playing through the 4 s clip moves on to the second playable; each playable is on its
        // first stream, so onStreamChange reports 0 twice.
        idleUntil { values("onPlayableChange") == listOf(0.0, 1.0) }
        assertEquals(listOf(0.0, 0.0), values("onStreamChange"))
        assertTrue(true in values("onIsPlayingChange"))
    }

    @Test
    fun droppedEmptyPlayableKeepsTheIndexesOfTheOthers() {
        val a = wav(1); val b0 = wav(1); val b1 = wav(1)
        val view = mount("audioRenderingEnabledAndroid", true, "isPlaying", false, "playables", playables(0, JavaOnlyMap.of("streams", JavaOnlyArray()),
            JavaOnlyMap.of("url", a), JavaOnlyMap.of("streams", JavaOnlyArray.of(JavaOnlyMap.of("url", b0), JavaOnlyMap.of("url", b1)))))
        val player = view.player!!
        // The playable with no streams adds no media item, so two items remain, tagged 0 and 1.
        assertEquals(listOf(0, 1), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).playbackProperties!!.tag })
        view.set("activePlayableIndex", 1.0)
        view.set("activeStreamIndex", 1.0)
        idleUntil { values("onStreamChange").lastOrNull() == 1.0 }
        // Choosing stream 1 swaps the second item's URI to b1 and makes that item current.
        assertEquals(listOf(a, b1), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).playbackProperties!!.uri.toString() })
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(1.0, values("onPlayableChange").last())
    }

    @Test
    fun loopPlayableRepeatsThePlayable() {
        val view = mount("audioRenderingEnabledAndroid", true, "playbackMode", "loop-playable", "playables", playables(0, JavaOnlyMap.of("url", wav(1)), JavaOnlyMap.of("url", wav(1))))
        // Three onPlayableChange events, all 0, show the first playable repeating without moving
        // on or ending.
        idleUntil { values("onPlayableChange").size >= 3 }
        assertEquals(listOf(0.0), values("onPlayableChange").distinct())
        assertEquals(0, view.player!!.currentMediaItemIndex)
        assertFalse("ended" in values("onPlaybackStateChange"))
    }

    @Test
    fun playerWaitsForItsPropsThenReportsWarningsAndErrors() {
        val view = mount("seekTo", 1.0, "playables", playables(0, JavaOnlyMap.of("url", "file:///nowhere/missing.wav")))
        // No player exists without audioRenderingEnabledAndroid, so seekTo only sends a warning.
        assertNull(view.player)
        assertEquals(listOf("setSeekTo called before player has been initialized."), values("onPlayerWarning"))
        view.set("audioRenderingEnabledAndroid", false)
        val player = view.player!!
        // With the prop false, the player is built with no audio renderer.
        assertTrue((0 until player.rendererCount).none { player.getRendererType(it) == C.TRACK_TYPE_AUDIO })
        idleUntil { sent("onPlaybackError").isNotEmpty() }
        // Event numbers come back as doubles from the map.
        assertEquals(2005.0, sent("onPlaybackError").single()["errorType"])
        assertTrue("failed" in values("onPlaybackStateChange"))
        view.set("audioRenderingEnabledAndroid", true) // turned on once the player exists
        assertTrue(view.player!!.let { p -> (0 until p.rendererCount).any { p.getRendererType(it) == C.TRACK_TYPE_AUDIO } })
    }

    private fun mount(vararg props: Any?): HudlPlayerView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Each mount sets the view as the content of its own activity, so the view is attached to
        // a window.
        return manager.createView(7, ThemedReactContext(bridge, activity), ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, null).also { activity.setContentView(it) }
    }

    private fun HudlPlayerView.set(vararg props: Any?) = manager.updateProperties(this, ReactStylesDiffMap(JavaOnlyMap.of(*props)))
    private val HudlPlayerView.player get() = ReflectionHelpers.getField<SimpleExoPlayer?>(this, "player")
    private fun playables(default: Int, vararg playables: JavaOnlyMap) = JavaOnlyMap.of("defaultPlayableIndex", default, "playables", JavaOnlyArray.of(*playables))
    private fun sent(name: String): List<Map<String, Any?>> = bridge.sent(name).map { (it as ReadableMap).toHashMap() }
    private fun progress(position: Double, duration: Double) = mapOf("positionSeconds" to position, "durationSeconds" to duration)
    /**
     * For events whose payload has one entry; single() fails on any other shape.
     */
    private fun values(name: String) = sent(name).map { it.values.single() }

    /** Runs the main looper (where the player reports) and its clock until [done]. */
    private fun idleUntil(done: () -> Boolean) {
        // At most 400 steps of 50 ms, so 20 s of looper time; the 10 ms sleep gives the player's
        // loading threads real time between steps.
        repeat(400) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        throw AssertionError("not reached; JS received ${bridge.sent}")
    }

    /** A WAV file of silence: ExoPlayer reads it on the JVM (no decoder, so no track plays, but its clock runs). */
    private fun wav(seconds: Int): String {
        // 8000 samples per second at 2 bytes each, so wav(10) holds 160 000 data bytes.
        val data = 8000 * 2 * seconds
        // A 44-byte RIFF/WAVE header: the RIFF size is the file length minus 8 (36 + data), then a
        // 16-byte PCM fmt chunk for mono 16-bit audio at 8000 Hz, then the data chunk, left as
        // zeros.
        val bytes = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        return dir.newFile().apply { writeBytes(bytes.array()) }.toURI().toString()
    }
}
