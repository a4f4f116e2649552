/*
 * Checks the ad path between the VCloud SDK and IMA, with IMA's loader replaced through a
 * Robolectric shadow of ImaSdkFactory. Every requestAds call is kept with the display container
 * its loader was made for, in a companion list cleared before each test. VCloudHost mounts the
 * container view, starts broadcasts and pumps the looper, and is released after each test. The
 * last test drives VideoAdPlayerAdapter directly with an ad player and a content player, recording
 * the callbacks IMA would hear.
 */
package com.elritec.jarvis.vcloud

import android.content.Context
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.elritec.JsHost
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** R10 and S9: the SDK's pre-roll reaches IMA through the VCloudAdContainerView, and IMA's ad events come back to the SDK. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AdContainerTest.ImaAdService::class])
class AdContainerTest {
    /** The IMA ad service can't run here: its ads loader keeps the requests it gets, with their display container. */
    @Implements(ImaSdkFactory::class)
    class ImaAdService {
        /**
         * JsHost.answer builds an AdsLoader whose calls go to the lambda; only requestAds is kept,
         * paired with the container passed to this method.
         */
        @Implementation
        fun createAdsLoader(context: Context, settings: ImaSdkSettings, container: AdDisplayContainer): AdsLoader =
            JsHost.answer(AdsLoader::class.java) { method, args -> if (method == "requestAds") requests += args[0] as AdsRequest to container }

        /**
         * Kept in the companion so the shadow, whichever instance Robolectric makes, and the test
         * read one list.
         */
        companion object { val requests = mutableListOf<Pair<AdsRequest, AdDisplayContainer>>() }
    }

    private val host = VCloudHost()

    @Before
    fun noRequestsYet() = ImaAdService.requests.clear()

    @After
    fun release() = host.release()

    @Test
    fun preRollInTheVmapReachesImaAsAnAdsRequest() {
        // The connectionID prop ties the container view to the host's connection.
        val view = host.mount(host.manager<VCloudAdContainerViewManager>(), 21, "connectionID", host.id)

        host.start(VCloudHost.broadcastInfo(101))

        val (request, container) = host.runUntil { ImaAdService.requests.firstOrNull() }
        assertEquals("http://127.0.0.1:8080/vast/preroll.xml", request.adTagUrl)
        // The mounted view itself must be IMA's ad container.
        assertSame(view, container.adContainer)
    }

    @Test
    fun afterThePreRollTheContentPlaysAndImaReadsItsProgress() {
        host.mount(host.manager<VCloudAdContainerViewManager>(), 22, "connectionID", host.id)
        host.start(VCloudHost.broadcastInfo(101), VCloudHost.content())
        val (request, container) = host.runUntil { ImaAdService.requests.firstOrNull() }

        // IMA tells the ad player the pre-roll is done
        (container.player as VideoAdPlayerAdapter).onAdEvent(JsHost.answer(AdEvent::class.java) { method, _ ->
            AdEvent.AdEventType.ALL_ADS_COMPLETED.takeIf { method == "getType" } })

        val content = host.connection.mediaSession!!.player
        // takeIf turns false into null, so runUntil pumps until the content player is playing.
        host.runUntil { content.isPlaying.takeIf { it } }
        // IMA's content progress provider reports the same duration as the content player.
        assertEquals(content.duration, request.contentProgressProvider!!.contentProgress.durationMs)
        assertEquals(1, ImaAdService.requests.size) // the pre-roll played once
    }

    @Test
    fun theContainerStaysHiddenWhenTheAppComesBackWithNoAd() {
        val view = host.mount(host.manager<VCloudAdContainerViewManager>(), 23, "connectionID", host.id)
        host.bridge.onHostPause()
        host.bridge.onHostResume(host.bridge.currentActivity)
        assertEquals(View.GONE, view.visibility)
    }

    /** What IMA hears through the adapter of the ad player, and what becomes of the content player. */
    @Test
    fun eachAdsEndPauseAndErrorReachImaAndLeaveTheContentAsItWas() {
        val adPlayer = ExoPlayer.Builder(JsHost.app).build()
        val content = ExoPlayer.Builder(JsHost.app).build()
        val adapter = VideoAdPlayerAdapter(adPlayer, content, {}, {})
        val heard = mutableListOf<String>()
        // onAdProgress is left out because it fires repeatedly while an ad plays, which would make
        // the list depend on timing.
        adapter.addCallback(JsHost.answer(VideoAdPlayer.VideoAdPlayerCallback::class.java) { method, _ -> if (method != "onAdProgress") heard += method })
        // The AdPodInfo proxy answers null to every call.
        fun play(ad: AdMediaInfo) { adapter.loadAd(ad, JsHost.answer(AdPodInfo::class.java) { _, _ -> null }); adapter.playAd(ad) }
        fun imaSays(type: AdEvent.AdEventType) = adapter.onAdEvent(JsHost.answer(AdEvent::class.java) { method, _ -> type.takeIf { method == "getType" } })

        // The ad uses the content URL, a playable file, so it runs to its end.
        val ad = AdMediaInfo(VCloudHost.content())
        play(ad)
        host.runUntil { heard.firstOrNull() }
        assertEquals(listOf("onEnded"), heard) // the ad ended, not the content

        imaSays(AdEvent.AdEventType.PAUSED)
        imaSays(AdEvent.AdEventType.RESUMED)
        // PAUSED and RESUMED from IMA leave the content player's playWhenReady off.
        assertFalse(content.playWhenReady) // the content was not playing during the ad

        adPlayer.seekTo(3_000); adapter.pauseAd(ad)
        adapter.onIsPlayingChanged(true) // resumed where it was paused
        adPlayer.seekTo(5_000); adapter.onIsPlayingChanged(false); adapter.onIsPlayingChanged(true) // rebuffered further on
        // After the later seek, the playing false/true pair must leave the ad player at 5 000 ms,
        // not at the 3 000 ms recorded at pauseAd.
        assertEquals(5_000, adPlayer.currentPosition)

        adapter.forceAdStop()
        play(AdMediaInfo("file:///nowhere/ad.mp4"))
        // A missing ad file makes the adapter report onError as the second callback heard.
        assertEquals("onError", host.runUntil { heard.getOrNull(1) })
        adapter.stopAd(ad)
        // Both players were built here, not by the host, so the test releases them.
        adPlayer.release(); content.release()
    }
}
