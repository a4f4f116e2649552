package com.elritec.jarvis.vcloud

import android.content.Context
import com.elritec.JsHost
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import org.junit.Assert.assertEquals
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
        @Implementation
        fun createAdsLoader(context: Context, settings: ImaSdkSettings, container: AdDisplayContainer): AdsLoader =
            JsHost.answer(AdsLoader::class.java) { method, args -> if (method == "requestAds") requests += args[0] as AdsRequest to container }

        companion object { val requests = mutableListOf<Pair<AdsRequest, AdDisplayContainer>>() }
    }

    private val host = VCloudHost()

    @Before
    fun noRequestsYet() = ImaAdService.requests.clear()

    @After
    fun release() = host.release()

    @Test
    fun preRollInTheVmapReachesImaAsAnAdsRequest() {
        val view = host.mount(host.manager<VCloudAdContainerViewManager>(), 21, "connectionID", host.id)

        host.start(VCloudHost.broadcastInfo(101))

        val (request, container) = host.runUntil { ImaAdService.requests.firstOrNull() }
        assertEquals("http://127.0.0.1:8080/vast/preroll.xml", request.adTagUrl)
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
        host.runUntil { content.isPlaying.takeIf { it } }
        assertEquals(content.duration, request.contentProgressProvider!!.contentProgress.durationMs)
        assertEquals(1, ImaAdService.requests.size) // the pre-roll played once
    }
}
