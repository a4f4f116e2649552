/*
 * Drives VCloudPlayerServiceConnectionBridgeModule as JS would, against the StandIn server and the
 * player service JsHost provides. The @Before step resumes MainActivity on the bridge, creates
 * connection player-1 and waits until its service is bound. It then attaches one listener as both
 * player-event and ad listener, so alerts, overlays and ad requests land in heard. Tests call
 * module methods and check the session player, heard or the promise result; @After disposes the
 * connection and destroys the service.
 */
package com.elritec.jarvis.vcloud

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.StandIn
import com.brivaza.bfsdk.player.listeners.ClientSideAdListener
import com.brivaza.bfsdk.player.listeners.PlayerEventListener
import com.brivaza.bfsdk.player.ui.OverlayData
import com.elritec.JsHost
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.google.ads.interactivemedia.v3.api.AdEvent
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** R8: JS drives the SDK's player service through the VCloud connection module, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ConnectionModuleTest {
    private val bridge = JsHost.context()
    private val module = JsHost.module<VCloudPlayerServiceConnectionBridgeModule>(bridge)
    private val service = JsHost.playerService()
    /**
     * A getter, so each read follows the service's current media session.
     */
    private val player get() = service.mediaSession.player
    private val id = "player-1"
    /**
     * Looked up on each use; !! fails if the id has no connection.
     */
    private val connection get() = ServiceConnectionManager.getServiceConnection(id)!!

    /** What the player view and the ad container (R9, R10) hear from the connection. */
    private val heard = mutableListOf<String>()
    /**
     * postValue and onRequestAdStop are not recorded; an overlay with no data is recorded as
     * overlay null.
     */
    private val listener = object : PlayerEventListener, ClientSideAdListener {
        override fun postValue(forId: Int, value: Boolean) {}
        override fun postAlert(alert: BFAlertCode) { heard += "alert $alert" }
        override fun postOverlayData(overlayData: OverlayData?) { heard += "overlay ${overlayData?.message}" }
        override fun onRequestAd(vastTagUrl: String) { heard += "ad $vastTagUrl" }
        override fun onRequestAdStop() {}
    }

    @Before
    fun connect() {
        StandIn.ensureRunning()
        // MainActivity's onCreate stops where React Native loads its native engine; the host then resumes it.
        val activity = JsHost.launch().first
        (activity.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
        bridge.onHostResume(activity)
        // createConnection resolves null on success.
        assertNull(JsHost.await { module.createConnection(id, it) })
        // takeIf turns false into null, so runUntil keeps pumping until the binding reports true;
        // the listeners are attached only after that.
        runUntil { connection.serviceBindingInfoLiveData.value?.isBound?.takeIf { it } }
        connection.setPlayerEventListener(listener)
        connection.setClientSideAdListener(listener)
    }

    @After
    fun dispose() {
        assertNull(JsHost.await { module.disposeConnection(id, it) })
        service.onDestroy()
    }

    /** Runs the main looper, its clock moving on, until [read] gives a value (the stand-in answers meanwhile). */
    private fun <T> runUntil(read: () -> T?): T {
        // 1 000 steps of 50 ms make 50 s of looper time; the 5 ms sleeps let StandIn's replies
        // arrive on other threads. One final read follows, and the error shows what heard holds.
        repeat(1000) { read()?.let { return it }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        return read() ?: error("nothing within 50 s of player time; heard $heard")
    }

    /**
     * requireLogin defaults to no, and tests pass login for a broadcast that needs a user; the
     * domain points at StandIn.
     */
    private fun broadcast(id: Int, requireLogin: String = "no") = JavaOnlyMap.of("title", "Riverside vs Lakeside", "id", id,
        "siteTitle", "Riverside", "domain", StandIn.DOMAIN, "requireLogin", requireLogin, "nowPlayingPosterImageURL", "",
        "posterImageURL", "", "isRegionBlocking", false, "isLiveBroadcast", true)

    /**
     * The third argument is null here; the result map is compared as a HashMap.
     */
    private fun check(broadcast: ReadableMap) =
        (JsHost.await { module.checkBroadcastAccess(id, "signing-key", null, broadcast, it) } as ReadableMap).toHashMap()

    /**
     * The code is a Double because numbers read back from a ReadableMap are doubles; it is null
     * when access is granted.
     */
    private fun status(isAuthorized: Boolean, code: BFAlertCode? = null) =
        mapOf("isAuthorized" to isAuthorized, "code" to code?.code?.toDouble(), "message" to null, "accessPassId" to null)

    @Test
    fun accessIsGrantedForAFreeBroadcastAndRefusedForALoginOnlyOneWithoutUser() {
        assertEquals(status(true), check(broadcast(101)))
        // With no user logged in, the login-only broadcast is refused with
        // userCurrentlyNotLoggedIn.
        assertEquals(status(false, BFAlertCode.userCurrentlyNotLoggedIn), check(broadcast(102, "login")))
    }

    @Test
    fun startWhenReadyPutsTheLiveContentInThePlayerAndShowsTheLiveOverlay() {
        assertNull(JsHost.await { module.startBroadcastWhenReady(id, "signing-key", null, broadcast(101), it) })

        runUntil { heard.find { it.startsWith("ad ") } } // the pre-roll, then the ad container reports it done
        // The test plays the ad container's part by reporting ALL_ADS_COMPLETED, after which the
        // player must hold the live stream of broadcast 101.
        connection.onClientSideAdEvent(AdEvent.AdEventType.ALL_ADS_COMPLETED)

        assertEquals("http://127.0.0.1:8080/media/101/index.m3u8", player.currentMediaItem?.localConfiguration?.uri.toString())
        // The overlay message has a newline between its two sentences; heard is printed if the
        // check fails.
        assertTrue(heard.toString(), "overlay Streaming has begun.\nPlease wait while the broadcast loads." in heard)
    }

    @Test
    fun startBroadcastPlaysOnlyAfterAccessWasGranted() {
        // start() waits until the listener hears something, so each call ends on its alert or its
        // ad request.
        fun start() { assertNull(JsHost.await { module.startBroadcast(id, it) }); runUntil { heard.lastOrNull() } }

        start()
        assertEquals("alert failedToLoadBroadcast", heard.removeLast()) // no broadcast checked yet
        check(broadcast(102, "login"))
        // Cleared so the next start() waits for a new entry, not one already in heard.
        heard.clear()
        start()
        assertEquals("alert userDoesNotHaveAccessToContent", heard.removeLast())
        check(broadcast(101))
        start()
        // Once broadcast 101 is granted, start() goes on to request the pre-roll.
        assertEquals("ad http://127.0.0.1:8080/vast/preroll.xml", runUntil { heard.find { it.startsWith("ad ") } })
    }

    @Test
    fun transportReachesTheSessionPlayer() {
        module.play(id)
        assertTrue(player.playWhenReady)
        module.seekTo(id, 12.5)
        // seekTo takes seconds: 12.5 s becomes 12 500 ms.
        assertEquals(12_500, player.currentPosition)
        module.pause(id)
        assertFalse(player.playWhenReady)
    }

    @Test
    fun backgroundPausesAndHidesTheSessionUnlessAllowed() {
        fun enter(background: Boolean) {
            if (background) module.didEnterBackground(id) else module.didEnterForeground(id)
            // The main looper is idled so background and foreground handling has run before the
            // checks.
            shadowOf(Looper.getMainLooper()).idle()
        }
        module.play(id)
        enter(background = true)
        assertFalse(player.playWhenReady)
        // Without permission, going to the background pauses playback and drops the media session;
        // coming back restores it.
        assertNull(connection.mediaSession)
        enter(background = false)
        assertNotNull(connection.mediaSession)

        module.allowBackgroundPlayback(id, true)
        module.play(id)
        enter(background = true)
        // With background playback allowed, both the playing state and the session survive.
        assertTrue(player.playWhenReady)
        assertNotNull(connection.mediaSession)
    }

    @Test
    fun unknownConnectionsAndBadBroadcastsReject() {
        val notFound = "Service Connection (other) was not found."
        assertEquals(JsHost.Rejected("checkBroadcastAccess", notFound),
            JsHost.await { module.checkBroadcastAccess("other", "signing-key", null, broadcast(101), it) })
        assertEquals(JsHost.Rejected("startBroadcast", notFound), JsHost.await { module.startBroadcast("other", it) })
        assertEquals(JsHost.Rejected("startBroadcastWhenReady", notFound),
            JsHost.await { module.startBroadcastWhenReady("other", "signing-key", null, broadcast(101), it) })

        // Rebuilds the broadcast without domain by flattening the HashMap minus that key into key,
        // value pairs for JavaOnlyMap.of.
        val noDomain = JavaOnlyMap.of(*(broadcast(101).toHashMap() - "domain").flatMap { it.toPair().toList() }.toTypedArray())
        assertEquals(JsHost.Rejected("checkBroadcastAccess", "Missing property \"domain\""),
            JsHost.await { module.checkBroadcastAccess(id, "signing-key", null, noDomain, it) })
        assertEquals(JsHost.Rejected("checkBroadcastAccess", "No current activity to check access from."), // a host with no activity
            JsHost.await { JsHost.module<VCloudPlayerServiceConnectionBridgeModule>().checkBroadcastAccess(id, "signing-key", null, broadcast(101), it) })
        // apply writes a String id into a fresh map, so the type check rejects it.
        assertEquals(JsHost.Rejected("startBroadcastWhenReady", "Property \"id\" is of type String, expected Number"),
            JsHost.await { module.startBroadcastWhenReady(id, "signing-key", null, broadcast(101).apply { putString("id", "101") }, it) })
    }
}
