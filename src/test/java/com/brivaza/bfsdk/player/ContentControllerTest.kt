/*
 * Runs the content controller through PlayerHarness against stubbed HTTP answers. It checks the
 * harness log for network-ID bumpers, mid-roll breaks, disposal between broadcasts, the
 * concurrency heartbeat and Timer. Each test answers the VMAP path for broadcast 7 before
 * harness.start. It then sets the player's state by hand through playerStateHandler and advances
 * time with settle. Ad breaks are announced the way a stream would announce them, as ID3 TXXX
 * metadata built by adBreak.
 */
package com.brivaza.bfsdk.player

import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import com.brivaza.bfsdk.HOST
import com.brivaza.bfsdk.PlayerHarness
import com.brivaza.bfsdk.adapters.Timer
import com.brivaza.bfsdk.assertInOrder
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.settle
import com.brivaza.bfsdk.vmapXml
import com.elritec.JsHost
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentControllerTest {
    private val harness = PlayerHarness()
    private val log = harness.log
    /**
     * This is a getter, so each read sees whichever player the manager holds at that moment.
     */
    private val player get() = harness.playerManager.currentPlayer

    private fun vod(extra: String) = vmapXml("Archived", type = "vod", extra = extra)

    /**
     * This VMAP has one mid-roll break at ten seconds, with a single ad source and a Count of 1.
     */
    private val midRoll = vod("""
        <AdBreak breakId="m1" timeOffset="00:00:10.00"><Extensions><Extension type="VolarAdBreakExtension">
          <Roll>mid-roll</Roll><AdSource weight="1"><VAST>$HOST/vast/mid</VAST></AdSource><Count>1</Count>
        </Extension></Extensions></AdBreak>""")

    /**
     * The TXXX text is a JSON array that names the adBreakStart event and its duration in seconds.
     * onMetadata delivers it as if it came from the stream.
     */
    private fun adBreak(seconds: Int) = player.onMetadata(Metadata(TextInformationFrame("TXXX", null,
        listOf("""["onVolarData",{"event":"adBreakStart","offset":0,"duration":$seconds}]"""))))

    @Test
    fun onDemandPlaysNetworkIdThenContent() {
        // A NetworkID element inserted before Customer gives the VMAP a bumper URL.
        harness.http.answer("/api/broadcast/vmap/7", 200 to vod("").replace("<Customer", "<NetworkID>$HOST/bumper.m3u8</NetworkID><Customer"))
        harness.start()

        player.playerStateHandler.setValues(mediaType = MediaType.NetworkId, playbackState = PlaybackState.Playing)
        player.playerStateHandler.setValues(playbackState = PlaybackState.Complete)

        // The bumper goes first as play's second argument. Once it completes, content plays with
        // null in that place.
        assertInOrder(log, "play $HOST/vod.m3u8 $HOST/bumper.m3u8 0", "play $HOST/vod.m3u8 null 0")
    }

    @Test
    fun adBreakMetadataStartsTheMidRoll() {
        harness.http.answer("/api/broadcast/vmap/7", 200 to midRoll)
        harness.start()

        adBreak(30)

        assertInOrder(log, "play $HOST/vod.m3u8", "ad $HOST/vast/mid")
        assertEquals(PlaybackState.AdPlaying, player.playerStateHandler.playerState.playbackState)
    }

    @Test
    fun aMidRollBreakEndsAfterAnAdErrorOnceTheBackoffIsOver() {
        harness.http.answer("/api/broadcast/vmap/7", 200 to midRoll)
        val controller = harness.start()
        player.playerStateHandler.setValues(mediaType = MediaType.Content, playbackState = PlaybackState.Playing)

        adBreak(12)
        controller.onClientSideAdError(JsHost.answer(AdErrorEvent::class.java) { _, _ -> null })
        settle(20)  // more than the break's 12 s of ticks, all while the SDK backs off after the error
        Thread.sleep(4500)  // the backoff after one error: 4.32 s of real time
        settle(15)

        assertEquals(PlaybackState.Playing, player.playerStateHandler.playerState.playbackState)
    }

    @Test
    fun aMidRollBreakAfterAnEndedOneLastsAsLongAsAnnounced() {
        harness.http.answer("/api/broadcast/vmap/7", 200 to midRoll)
        harness.start()
        player.playerStateHandler.setValues(mediaType = MediaType.Content, playbackState = PlaybackState.Playing)
        adBreak(12)
        // The first break announces 12 s, so it is over within these 15 settled seconds.
        settle(15)

        adBreak(20)
        // The second break announces 20 s, so it is still playing after 16 seconds and over by 22.
        settle(16)
        assertEquals(PlaybackState.AdPlaying, player.playerStateHandler.playerState.playbackState)
        settle(6)
        assertEquals(PlaybackState.Playing, player.playerStateHandler.playerState.playbackState)
    }

    @Test
    fun aBroadcastStartedDuringAMidRollBreakGetsNoneOfItsAds() {
        harness.http.answer("/api/broadcast/vmap/7", 200 to midRoll)
        val withMidRolls = harness.start()
        adBreak(40)
        withMidRolls.dispose()  // as the service does when another broadcast starts on the same player
        log.clear()

        harness.http.answer("/api/broadcast/vmap/7", 200 to vod(""))
        harness.start()
        settle(40)

        // Only the new broadcast's content play appears, with no ad from the disposed controller's
        // break.
        assertEquals(listOf("play $HOST/vod.m3u8 null 0"), log.filter { it.startsWith("play") || it.startsWith("ad ") })
    }

    @Test
    fun concurrencyHeartbeatKeepsBeating() {
        harness.http.answer("/api/broadcast/vmap/7", 200 to vod(""))
        harness.http.answer("/concurrency", 200 to """{"kick":false}""")
        harness.start(AppAuthLimits("po-1", "$HOST/concurrency", "sig", 5, 60, 10))

        settle(35)
        // Three POSTs to /concurrency are expected over the 35 settled seconds.
        assertEquals(3, log.count { it == "POST /concurrency" })
    }

    @Test
    fun aTimerOfFourTicksTicksFourTimes() {
        var ticks = 0
        // A timer with a count of four must tick exactly four times, however long settle runs
        // afterwards.
        Timer(250, 4, object : Timer.TimerCallback() { override fun onTick() { ticks++ } })
        settle(5)
        assertEquals(4, ticks)
    }
}
