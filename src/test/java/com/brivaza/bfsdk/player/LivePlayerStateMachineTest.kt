package com.brivaza.bfsdk.player

import com.brivaza.bfsdk.HOST
import com.brivaza.bfsdk.PlayerHarness
import com.brivaza.bfsdk.assertInOrder
import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.settle
import com.brivaza.bfsdk.vmapXml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LivePlayerStateMachineTest {
    private val harness = PlayerHarness()
    private val log = harness.log
    private val vmapPath = "/api/broadcast/vmap/7"

    @Test
    fun upcomingBroadcastStreamsThenEndsOnTheStateFile() {
        harness.http.answer(vmapPath, 200 to vmapXml("Upcoming"), 200 to vmapXml("Upcoming"), 200 to vmapXml("Streaming"), 200 to vmapXml("Stopped"))
        harness.http.answer("/live.m3u8", 404 to "")
        harness.http.answer("/state", 500 to "", 200 to "L", 200 to "X")  // state file codes: L streaming, X stopped

        harness.start()
        settle(5)   // the next VMAP is still upcoming, so the stream URL is probed
        settle(10)  // then the VMAP says Streaming
        settle(5)   // the first state file fails and is asked again
        settle(5)   // still streaming
        harness.playerManager.currentPlayer.playerStateHandler.setValues(mediaType = MediaType.Content, playbackState = PlaybackState.Playing)
        settle(20)  // the next state file ends the broadcast

        assertInOrder(log,
            "GET $vmapPath", "overlay Broadcast is scheduled to begin on ",
            "GET $vmapPath", "GET /live.m3u8",
            "GET $vmapPath", "overlay Streaming has begun.", "play $HOST/live.m3u8 null -1",
            "GET /state", "GET /state", "poster false", "overlay null",
            "GET /state", "GET $vmapPath", "poster true", "alert broadcastNotStreaming")
        assertEquals(1, log.count { it.startsWith("play") })
        assertFalse(log.any { it.startsWith("alert generalPlayerViewError") })
    }

    @Test
    fun fourthFailedVmapInARowEndsInPlayerError() {
        harness.http.answer(vmapPath, 200 to vmapXml("Upcoming"), 500 to "down")
        harness.start()

        settle(15)
        assertFalse(log.any { it.startsWith("alert") })
        settle(5)
        assertEquals("alert generalPlayerViewError", log.last { it.startsWith("alert") })
    }

    @Test
    fun aReplacedLiveMachineRequestsNothingMoreAndTheNextBroadcastPlaysOn() {
        harness.http.answer(vmapPath, 200 to vmapXml("Streaming"))
        harness.http.answer("/state", 500 to "")  // each failed state file brings the live machine nearer its error state
        val live = harness.start()
        settle(5)
        live.dispose()  // as the service does when another broadcast starts on the same player
        log.clear()

        harness.http.answer(vmapPath, 200 to vmapXml("Archived", type = "vod"))
        harness.start()
        settle(60)

        assertEquals(listOf("play $HOST/vod.m3u8 null 0"), log.filter { it.startsWith("play") })
        assertFalse(log.toString(), log.any { it == "GET /state" || it.startsWith("alert") })
    }
}
