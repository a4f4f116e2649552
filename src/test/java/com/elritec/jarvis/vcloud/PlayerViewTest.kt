package com.elritec.jarvis.vcloud

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.StandIn
import com.elritec.JsHost
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The JS and Android host's part for the VCloud views: the player service, a resumed activity and a connection [id] made by the module. */
internal class VCloudHost {
    val id = UUID.randomUUID().toString()
    private val service = JsHost.playerService()
    val bridge = JsHost.context()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val connection by lazy { ServiceConnectionManager.getServiceConnection(id)!! }

    init {
        StandIn.ensureRunning()
        shadowOf(JsHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ReactChoreographer.initialize() // as React Native's host does; its frames run as the clock moves on
        ShadowChoreographer.setPaused(true)
        bridge.onHostResume(activity)
        JsHost.await { JsHost.module<VCloudPlayerServiceConnectionBridgeModule>(bridge).createConnection(id, it) }
    }

    /** Releases the service's media session, whose ID must stay unique in the process. */
    fun release() = service.onDestroy()

    inline fun <reified M : ViewManager<*, *>> manager(): M =
        JsHost.packages().filterIsInstance<VCloudPlayerReactPackage>().single().createViewManagers(bridge).filterIsInstance<M>().single()

    /** Creates the view with its first props and puts it on screen, as React Native mounts a component. */
    fun <V : View> mount(manager: ViewManager<V, *>, tag: Int, vararg props: Any?): V =
        manager.createView(tag, ThemedReactContext(bridge, activity), ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, null)
            .also { activity.addContentView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
            .also { runUntil<Boolean> { connection.serviceBindingInfoLiveData.value?.isBound?.takeIf { it } } }

    /** The payloads of the view event [name] JS received. */
    fun js(name: String) = bridge.sent(name).map { (it as ReadableMap).toHashMap() }

    /** Runs the main looper, its clock moving on, until [read] gives a value (the stand-in answers meanwhile). */
    fun <T> runUntil(read: () -> T?): T {
        repeat(600) { read()?.let { return it }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        return read() ?: error("nothing within 30 s of player time; JS got ${bridge.sent}")
    }

    /** The connection's service starts the stand-in's broadcast once access is granted; [content] stands for its media. */
    fun start(broadcastInfo: ReadableMap, content: String? = null) =
        connection.startBroadcastWhenReady(parseBroadcastInfo(broadcastInfo), "signing-key", content, C.TIME_UNSET, null)

    companion object {
        fun broadcastInfo(id: Int, requireLogin: String = "no") = JavaOnlyMap.of("title", "Game", "id", id, "siteTitle", "Site",
            "domain", StandIn.DOMAIN, "requireLogin", requireLogin, "nowPlayingPosterImageURL", "", "posterImageURL", "",
            "isRegionBlocking", false, "isLiveBroadcast", false)

        /** The stand-in serves no media: a constant-bitrate MP3 file of silent frames, some 10 s long, stands in. */
        fun content(): String {
            val frame = ByteArray(417).also { it[0] = -1; it[1] = -5; it[2] = -112; it[3] = -64 } // MPEG-1 layer III, 128 kb/s, 44.1 kHz, mono
            val file = File.createTempFile("content", ".mp3").apply { deleteOnExit() }
            file.outputStream().use { out -> repeat(383) { out.write(frame) } }
            return Uri.fromFile(file).toString()
        }
    }
}

/** R9: the VCloudPlayerView shows the connection's player, takes its props from JS and sends its events to JS. */
@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    private val host = VCloudHost()

    @After
    fun release() = host.release()

    @Test
    fun propsReachTheConnectionsPlayerAndItsEventsReachJs() {
        val manager = host.manager<VCloudPlayerViewManager>()
        val view = host.mount(manager, 11, "connectionID", host.id, "broadcastInfo", VCloudHost.broadcastInfo(103))

        host.start(VCloudHost.broadcastInfo(102, "login")) // login-only, nobody signed in
        assertEquals(BFAlertCode.userCurrentlyNotLoggedIn.code.toDouble(), host.runUntil { host.js("onPlayerAlert").firstOrNull() }["code"])
        host.start(VCloudHost.broadcastInfo(103), VCloudHost.content())
        val player = host.connection.mediaSession!!.player
        host.runUntil { player.isPlaying.takeIf { it } }
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("seekTo", 4.0, "playbackRate", 1.5, "textTrackBehavior", "off")))
        host.runUntil { player.isPlaying.takeIf { it && player.currentPosition >= 4000 } }
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("isPlaying", false)))

        assertFalse(player.playWhenReady)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
        assertTrue("playable" in host.js("onPlaybackStateChange").map { it["playbackState"] })
        assertEquals(listOf(true, false), host.js("onIsPlayingChange").map { it["isPlaying"] }.takeLast(2))
        assertEquals(listOf(mapOf("isLoading" to null, "message" to null)), host.js("onOverlayChange").distinct())
        assertTrue(host.js("onTextTracksChange").isNotEmpty())
        val ticks = host.js("onPlaybackProgress").size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val progress = host.js("onPlaybackProgress")
        assertEquals(4, progress.size - ticks) // one loop, one event each 500 ms
        assertEquals(mapOf("startPositionSeconds" to 0.0, "positionSeconds" to 4.0, "durationSeconds" to 9.0), progress.last())
        assertEquals(listOf(0.0, 9.0), progress.map { it["durationSeconds"] }.distinct()) // an unknown duration counts as 0
    }

    @Test
    fun aReleasedViewHearsNoMoreFromThePlayer() {
        val manager = host.manager<VCloudPlayerViewManager>()
        manager.onDropViewInstance(host.mount(manager, 13, "connectionID", host.id))

        host.start(VCloudHost.broadcastInfo(103), VCloudHost.content())
        host.runUntil { host.connection.mediaSession!!.player.isPlaying.takeIf { it } }
        assertEquals(emptyList<Any>(), host.js("onIsPlayingChange"))
    }

    @Test
    fun eachTextTrackGroupReportsItsOwnSelection() {
        val view = host.mount(host.manager<VCloudPlayerViewManager>(), 12, "connectionID", host.id)
        fun text(language: String, selected: Boolean) = Tracks.Group(TrackGroup(language, Format.Builder()
            .setSampleMimeType("text/vtt").setLanguage(language).build()), false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(selected))

        view.onTracksChanged(Tracks(listOf(text("en", false), text("fr", true)))) // as the player reports them

        val tracks = (host.bridge.sent("onTextTracksChange").single() as ReadableMap).getArray("textTracks")!!.toArrayList()
        assertEquals(listOf(mapOf("id" to "en", "isSelected" to false, "label" to "en", "language" to "en"),
            mapOf("id" to "fr", "isSelected" to true, "label" to "fr", "language" to "fr")), tracks)
    }
}
