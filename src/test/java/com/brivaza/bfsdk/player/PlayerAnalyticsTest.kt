/*
 * Checks what a PlayerManager sends for analytics: the signed PutRecord request for the load
 * message, and heartbeats while content plays. It also checks the time viewed after the service's
 * cleanup, and two player behaviours around the saved position and pausing. StubHttp, shared
 * through the OkHttp provider, answers every request and keeps it in requests. Tests read each
 * body and decode its base64 Data field into a JSON array of messages. The signature check
 * rebuilds the request's signature with AWS Signature Version 4 and compares it with the
 * Authorization header.
 */
package com.brivaza.bfsdk.player

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.brivaza.bfsdk.StubHttp
import com.brivaza.bfsdk.adapters.PlayerManager
import com.brivaza.bfsdk.adapters.XML
import com.brivaza.bfsdk.broadcast7
import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.settle
import com.brivaza.bfsdk.vmapXml
import com.elritec.jarvis.vcloud.VCloudHost
import java.time.Duration
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerAnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()
    // The AWS host can't be reached: requests are answered here, before they leave the client.
    private val http = StubHttp().apply { shareThroughOkHttpProvider(); answer("/", 200 to "{}") }
    /**
     * Positions handed to the PlayerManager's last callback are collected here.
     */
    private val saved = mutableListOf<Long>()
    private val playerManager = PlayerManager(null, false, ExoPlayer.Builder(context).build(), context, {}, {}, { saved += it })
    private val player get() = playerManager.currentPlayer

    // The history of sent messages is kept per broadcast for the whole process, so each test has its own.
    private fun startAnalytics(broadcastId: Int) = playerManager.setPlayerAnalytics("player-1", "Mobile",
        VMAP.fromXML(XML.deserialize(vmapXml("Streaming").replace("id=\"7\"", "id=\"$broadcastId\""))), broadcast7, null, "Fan", "1.0")

    /**
     * This writes the request body into an okio Buffer and reads it back as UTF-8; a request with
     * no body throws.
     */
    private fun bodyOf(request: Request) = Buffer().also { request.body!!.writeTo(it) }.readUtf8()
    /**
     * The Data field holds base64 of a JSON array, with one object per message.
     */
    private fun messagesOf(body: String) = Json.parseToJsonElement(String(Base64.getDecoder().decode(
        Json.parseToJsonElement(body).jsonObject["Data"]!!.jsonPrimitive.content))).jsonArray.map { it.jsonObject }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun sha256(text: String) = hex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
    /**
     * HMAC-SHA256 keyed with raw bytes serves both to derive the signing key and to sign.
     */
    private fun hmac(key: ByteArray, text: String) =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())

    @Test
    fun loadMessageGoesOutSignedForKinesis() {
        startAnalytics(7)

        // Starting analytics sends only the load message, so single() fails if any other request
        // went out.
        val request = http.requests.single()
        val body = bodyOf(request)
        val envelope = Json.parseToJsonElement(body).jsonObject
        assertEquals("https://kinesis.us-east-1.amazonaws.com/", request.url.toString())
        assertEquals("stream", envelope["StreamName"]!!.jsonPrimitive.content)
        assertEquals("player-1", envelope["PartitionKey"]!!.jsonPrimitive.content)
        val message = messagesOf(body).single().mapValues { it.value.jsonPrimitive.content }
        // Only the listed keys are compared, so the message may carry more fields.
        assertEquals(mapOf("type" to "action", "action" to "load", "broadcastID" to "7", "siteID" to "5", "customerID" to "3",
            "domain" to "127.0.0.1:8080", "playbackType" to "live", "app" to "Fan", "appVersion" to "1.0", "playerUUID" to "player-1"),
            message.filterKeys { it in listOf("type", "action", "broadcastID", "siteID", "customerID", "domain", "playbackType", "app", "appVersion", "playerUUID") })

        // AWS Signature Version 4, worked out here from the request as it leaves
        val amzDate = request.header("X-Amz-Date")!!
        // These names must appear in the same order in the canonical request and in the
        // Authorization header.
        val signedHeaders = "content-type;host;x-amz-date;x-amz-target"
        // The canonical request joins these parts with newlines: method, path, an empty query and
        // the four lower-case headers with their values. Then come a blank line, the signed header
        // list and the body's SHA-256.
        val canonical = listOf("POST", "/", "", "content-type:${request.header("Content-Type")}",
            "host:${request.url.host}", "x-amz-date:$amzDate", "x-amz-target:${request.header("X-Amz-Target")}", "",
            signedHeaders, sha256(body)).joinToString("\n")
        // The first eight characters of X-Amz-Date are its yyyyMMdd date, which starts the
        // credential scope.
        val scope = "${amzDate.take(8)}/us-east-1/kinesis/aws4_request"
        // The signing key is an HMAC chain through date, region, service and aws4_request,
        // starting from the secret key prefixed with AWS4.
        val key = listOf(amzDate.take(8), "us-east-1", "kinesis", "aws4_request").fold("AWS4SECRET".toByteArray(), ::hmac)
        // The string to sign joins the algorithm, the timestamp, the scope and the hash of the
        // canonical request.
        val signature = hex(hmac(key, "AWS4-HMAC-SHA256\n$amzDate\n$scope\n${sha256(canonical)}"))
        assertEquals("Kinesis_20131202.PutRecord", request.header("X-Amz-Target"))
        assertEquals("AWS4-HMAC-SHA256 Credential=AKID/$scope, SignedHeaders=$signedHeaders, Signature=$signature",
            request.header("Authorization"))
    }

    @Test
    fun heartbeatsKeepComingWhileContentPlays() {
        startAnalytics(8)
        player.onIsPlayingChanged(true)
        // Content counts as playing once isPlaying is true and the current item is the one tagged
        // source_content.
        player.onMediaItemTransition(MediaItem.Builder().setUri("http://127.0.0.1:8080/vod.m3u8").setTag("source_content").build(),
            Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED)
        repeat(2) {
            Thread.sleep(1100)  // a heartbeat within the same second as the last one is dropped
            settle(30)
        }

        // Types are collected from every message of every request, since one body can carry
        // several messages.
        val types = http.requests.flatMap { messagesOf(bodyOf(it)) }.map { it["type"]!!.jsonPrimitive.content }
        assertEquals(3, types.count { it == "heartbeat" })
    }

    @Test
    fun aHeartbeatAfterTheServiceCleanedUpThePlayerReportsTheTimeViewed() {
        playerManager.playerCleanup()  // as the service does before each broadcast
        startAnalytics(9)
        player.setMediaItem(MediaItem.fromUri(VCloudHost.content()))
        player.prepare()
        player.play()
        // The main looper idles in 50 ms steps, with short real sleeps so playback can move on.
        // This stops once position reaches 4000 ms or after 600 rounds.
        repeat(600) { if (player.currentPosition < 4000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) } }
        player.setPlayerIsInActive()  // sends a heartbeat

        val heartbeat = http.requests.flatMap { messagesOf(bodyOf(it)) }.last { it["type"]!!.jsonPrimitive.content == "heartbeat" }
        // About four seconds have played, and timeViewed reports them as the whole number 4.
        assertEquals(4, heartbeat["timeViewed"]!!.jsonPrimitive.content.toInt())
    }

    @Test
    fun reachingTheEndOfContentResetsTheSavedPosition() {
        player.playerStateHandler.setValues(mediaType = MediaType.Content, playbackState = PlaybackState.Playing)
        player.setState(PlaybackState.Complete)

        // Content that completes saves position 0 exactly once, so the next play starts from the
        // beginning.
        assertEquals(listOf(0L), saved)
    }

    @Test
    fun aPausedPlayerStaysPausedThroughBufferingAndReady() {
        player.pause()
        player.onPlaybackStateChanged(Player.STATE_BUFFERING)
        player.onPlaybackStateChanged(Player.STATE_READY)
        // pause cleared playWhenReady, and the buffering and ready states that follow must not set
        // it again.
        assertFalse(player.playWhenReady)
    }
}
