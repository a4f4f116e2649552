/*
 * Collects player analytics events (load, first play, heartbeats) in an in-memory queue and sends
 * them in batches to an AWS Kinesis PutRecord endpoint. Each request is signed with AWS Signature
 * Version 4, using the key, secret and region from the VMAP's Kinesis info. Player callbacks build
 * messages and call sendMessages, which moves up to 30 queued messages into pendingMessages and
 * enqueues one signed OkHttp call. The response callback clears pendingMessages on success, or
 * puts them back at the front of the queue on failure. A companion-level history manager, shared
 * by every instance, decides whether load, first-play and heartbeat messages are due.
 */
package com.brivaza.bfsdk.player.kinesis.v7

import android.os.Build
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.adapters.Crypto
import com.brivaza.bfsdk.clientapi.OkHttpProvider
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.models.vmap.KinesisInfo
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.kinesis.KinesisVmapInfo
import com.brivaza.bfsdk.player.kinesis.v7.messages.Action
import com.brivaza.bfsdk.player.kinesis.v7.messages.ActionMessage
import com.brivaza.bfsdk.player.kinesis.v7.messages.BaseMessage
import com.brivaza.bfsdk.player.kinesis.v7.messages.HeartBeatMessage
import com.brivaza.bfsdk.player.kinesis.v7.messages.KinesisRequestBodyBuilder
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor
import kotlin.math.min
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Builds messages from the constructor values and the domain, IDs and Kinesis info taken from
 * vmapInfo, so every message carries the same player, app and OS fields.
 */
class KinesisManager constructor(
    vmapInfo: KinesisVmapInfo,
    val broadcastUUID: String,
    val phpSessionID: String,
    val playerUUID: String,
    val os: String,
    val appName: String,
    val appVersionName: String,
    private val playbackStatsListener: PlaybackStatsListener,
    private val purchaseOrderNumber: String? = null
) {

    companion object {
        val TAG = KinesisManager::class.java.simpleName
        /**
         * It lives in the companion object, so first-load, first-play and last-heartbeat state
         * outlasts a single manager and is shared by all managers in the process.
         */
        internal val messageHistoryManager = KinesisMessageHistoryManager()
        /**
         * This many heartbeats in a row with zero new play time mark the viewer as idle and stop
         * heartbeats from being queued.
         */
        const val STAGNANT_HEARTBEAT_COUNT = 5

        /**
         * Queue cap: when more than this many messages are waiting, sendMessages keeps only the
         * newest ones.
         */
        private const val _maxMessageQueue: Int = 1000
        private const val _maxMessageSize: Int = 50 * 1024

        /**
         * Epoch seconds from the device clock, shifted by timeOffset seconds.
         */
        private fun getTimeStampInSec(timeOffset: Long = 0L): Long {
            return Calendar.getInstance().timeInMillis / 1000 + timeOffset
        }

        /**
         * Creates the analytics manager for a session, or returns null when the VMAP or the
         * broadcast lacks the data it needs.
         *
         * @param vmap - source of the session, customer, broadcast, site and Kinesis data
         */
        fun createAnalytics(
            playerUUID: String,
            os: String,
            vmap: VMAP,
            broadcast: BroadcastInfo,
            limits: AppAuthLimits?,
            playbackStatsListener: PlaybackStatsListener,
            appName: String,
            appVersionName: String
        ): KinesisManager? {
            // A missing uuid, sid, contentType, kinesisInfo or broadcast domain makes this return
            // null, so no analytics run for the session.
            val broadcastUUID = vmap.uuid ?: return null
            val phpSessionID = vmap.sid ?: return null

            val contentType = vmap.contentType ?: return null
            val customerID = vmap.customerId
            val broadcastID = vmap.broadcastId
            val siteID = vmap.siteId
            val kinesisInfo = vmap.kinesisInfo ?: return null
            val domain = broadcast.domain ?: return null

            // The customer and site IDs are widened to Long here because KinesisVmapInfo stores
            // them that way.
            val kinesisVmapInfo =
                KinesisVmapInfo(domain, customerID.toLong(), broadcastID, siteID.toLong(), kinesisInfo, phpSessionID)

            return KinesisManager(
                kinesisVmapInfo,
                broadcastUUID = broadcastUUID,
                phpSessionID = phpSessionID,
                playerUUID = playerUUID,
                os = os,
                appName,
                appVersionName,
                playbackStatsListener,
                purchaseOrderNumber = limits?.orderNumber
            )
        }
    }

    private var kinesisInfo: KinesisInfo
    private val domain: String
    private val customerID: Long
    private val broadcastID: Long
    private val siteID: Long
    /**
     * Read once at construction, so a later updateKinesisInfo does not change the heartbeat
     * interval.
     */
    val heartBeatIntervalInMs: Int
    private val sdkVersion: String = "2.1.8"
    private val osVersion: String = Build.VERSION.RELEASE

    private val httpClient: OkHttpClient
    /**
     * A var because trimming in sendMessages replaces the list instead of editing it.
     */
    private var messages: MutableList<BaseMessage> = mutableListOf()
    /**
     * Holds the batch of the request that is in flight; while it is non-empty, sendMessages does
     * nothing.
     */
    private val pendingMessages = mutableListOf<BaseMessage>()
    private var timeOffset: Long = 0L
    private var kinesisIngestFailures: Int = 0
    /**
     * Set when more than 30 messages were waiting, so a successful response sends the next batch
     * right away.
     */
    private var sizeLimitedRequest = false

    /**
     * Total play time, in whole seconds, when the last heartbeat was queued; later heartbeats
     * report play time measured from this point.
     */
    private var totalTimePlayedAtLastHeartBeatInSec = 0L
    private var zeroPlayTimeCount = 0

    init {
        this.httpClient = OkHttpProvider.getOkHttpClient(appName, appVersionName)

        this.kinesisInfo = vmapInfo.info
        this.domain = vmapInfo.domain
        this.customerID = vmapInfo.customerID
        this.broadcastID = vmapInfo.broadcastID
        this.siteID = vmapInfo.siteID
        this.heartBeatIntervalInMs = this.kinesisInfo.heartBeatIntervalInMs

    }

    /**
     * Synchronized because the OkHttp callback changes the queues on another thread.
     */
    @Synchronized
    private fun addMessage(message: BaseMessage) {
        messages.add(message)
    }

    /**
     * Flushes on playback times that are multiples of 5 seconds: 10 sends, 12 does not, and 0 is
     * skipped.
     */
    fun onPlaybackTimeChange(playbackTimeInSec: Long) {
        if (playbackTimeInSec > 0L && playbackTimeInSec % 5 == 0L) {
            sendMessages()
        }
    }

    fun playerLoaded() {
        // The message is always built, but it is queued only when the history manager reports that
        // the first load is still unsent.
        val message = createActionMessage(Action.Load)
        if (messageHistoryManager.shouldSendFirstLoadMessage(message)) {
            addMessage(message)
            messageHistoryManager.firstLoadSent(message)
        }
        // Runs even when no Load message was queued, so anything already waiting is flushed.
        sendMessages()
    }

    fun onIsPlayingChanged(isPlaying: Boolean) {
        val message = createActionMessage(Action.FirstPlay)
        if (messageHistoryManager.shouldSendFirstPlayMessage(message) && isPlaying) {
            addMessage(message)
            messageHistoryManager.firstPlaySent(message)
        }
        // When playback resumes, the idle counter is reset, so heartbeats can be queued again.
        if (isPlaying){
            zeroPlayTimeCount = 0
        }
    }

    fun heartBeat() {
        // The previous heartbeat for this broadcast is read before heartBeatSent records the new
        // one, so the interval check compares against the older heartbeat.
        val previousHeartBeat = messageHistoryManager.lastHeartBeatFrom(broadcastID)
        val timeViewedSinceLastHeartBeatInSec = getTimeViewedSinceLastHeartBeatInSec()
        val message = createHeartBeatMessage(
            heartbeatIntervalInMs = heartBeatIntervalInMs.toLong(),
            timeViewedSinceLastHeartBeatInSec
        )
        val shouldSendHeartBeat =
            messageHistoryManager.shouldSendHeartBeat(
                previousHeartBeat,
                message,
                (heartBeatIntervalInMs / 1000).toLong()
            )

        var stagnantHeartBeats = false
        // Example: five heartbeats in a row with no new play time bring the count to 5, which sets
        // stagnant, and the idle log below runs only on that fifth heartbeat.
        if (timeViewedSinceLastHeartBeatInSec == 0L) {
            zeroPlayTimeCount++
        } else {
            zeroPlayTimeCount = 0
        }

        if (zeroPlayTimeCount >= STAGNANT_HEARTBEAT_COUNT) {
            stagnantHeartBeats = true
        }

        if (zeroPlayTimeCount == STAGNANT_HEARTBEAT_COUNT) {
            BFLog.info(
                TAG,
                "Time played was zero for $zeroPlayTimeCount heart beats. User is idle. Stopping heart beats."
            )
        }

        if (shouldSendHeartBeat && !stagnantHeartBeats) {
            // The baseline moves only when a heartbeat is queued, so play time from skipped
            // heartbeats is added to the next one, within the cap in createHeartBeatMessage.
            totalTimePlayedAtLastHeartBeatInSec =
                (playbackStatsListener.playbackStats?.totalPlayTimeMs ?: 0L).floorDiv(1000L)
            addMessage(message)
            messageHistoryManager.heartBeatSent(message)
            sendMessages()
        }
    }

    /**
     * Only one request is in flight at a time. A non-empty pendingMessages means a call is still
     * out, so this returns without sending, and queued messages wait for the next call. The queues
     * are touched under this manager's lock, since the response callback runs on OkHttp's thread.
     */
    @Synchronized
    fun sendMessages() {
        val sendMessages = mutableListOf<BaseMessage>()

        // An empty pendingMessages means no request is in flight; otherwise nothing is sent, and
        // messages stay queued until a later call.
        if (pendingMessages.size == 0) {
            // Example: with 1005 queued, the 5 oldest are dropped and the newest 1000 are kept.
            if (messages.size > _maxMessageQueue) {
                messages = messages.takeLast(_maxMessageQueue).toMutableList()
            }

            // Batches hold at most 30 messages: with 45 queued, 30 are sent, the flag is set and
            // 15 remain.
            val messagesToSendCount = Math.min(messages.size, 30)
            sizeLimitedRequest = messages.size > 30

            if (messagesToSendCount > 0) {
                val messagesToSend = messages.take(messagesToSendCount)
                pendingMessages.addAll(messagesToSend)
                sendMessages.addAll(messagesToSend)
                messages.removeAll(messagesToSend)
            }

            if (sendMessages.size > 0) {
                // When the stream name is null, the literal "empty" is used as the stream name.
                var bodyBuilder = KinesisRequestBodyBuilder(ArrayList(sendMessages), playerUUID, kinesisInfo.streamName ?: "empty")
                val bodyString = bodyBuilder.toJsonString()
                BFLog.debug(TAG, bodyString)

                val dateFormat = "yyyyMMdd"
                val dateTimeFormat = "yyyyMMdd'T'HHmmss'Z'"
                // SigV4 needs UTC times: a yyyyMMdd date for the credential scope and a basic ISO
                // date-time for X-Amz-Date.
                val utc = TimeZone.getTimeZone("GMT")

                val formatter: SimpleDateFormat = SimpleDateFormat(dateFormat, Locale.US)
                formatter.timeZone = utc

                val dateTimeFormatter: SimpleDateFormat = SimpleDateFormat(dateTimeFormat, Locale.US)
                dateTimeFormatter.timeZone = utc

                // Both strings come from one instant, so the scope date and X-Amz-Date agree.
                val now = Calendar.getInstance().time
                val date = formatter.format(now)
                val datetime = dateTimeFormatter.format(now)

                val scope = credential(date, kinesisInfo.region ?: "")

                val httpRequestBuilder = Request.Builder()
                    .url("https://kinesis.${kinesisInfo.region}.amazonaws.com")
                    .post(bodyString.toRequestBody())

                // These header values must match the ones written into canonicalRequest, or the
                // signature will not verify; OkHttp adds the signed host header from the URL.
                httpRequestBuilder.addHeader("Content-Type", "application/x-amz-json-1.1")
                httpRequestBuilder.addHeader("X-Amz-Date", datetime)
                httpRequestBuilder.addHeader("X-Amz-Target", "Kinesis_20131202.PutRecord")

                // The signed headers list is lowercase and in alphabetical order, as SigV4
                // requires, and it names the same four headers that the canonical request
                // contains.
                val request = canonicalRequest(
                    datetime,
                    signedHeaders = "content-type;host;x-amz-date;x-amz-target",
                    requestBody = bodyString,
                    kinesisInfo.region ?: ""
                )

                // Signing chain: hash the canonical request, build the string to sign, derive the
                // date key from the secret, then derive the signature with the region.
                val hashedRequest = hashedRequest(request)
                val signedRequest = signedRequest(datetime, scope, hashedRequest)
                val kDate = kDate(date, kinesisInfo.secret ?: "")
                val signature = sig(kDate, signedRequest, kinesisInfo.region ?: "")
                val authHeader = authorizationHeader(
                    kinesisInfo.key ?: "",
                    scope,
                    signedHeaders = "content-type;host;x-amz-date;x-amz-target",
                    signature
                )

                httpRequestBuilder.addHeader("Authorization", authHeader)

                val rq = httpRequestBuilder.build()
                // enqueue returns at once, and the callbacks run later on OkHttp's thread.
                httpClient.newCall(rq).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        error()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response body after either branch runs.
                        response.use {
                            if (it.isSuccessful) {
                                success()
                            } else {
                                error()
                            }
                        }
                    }

                    // Locks on the manager, not the anonymous callback, so the queues share one
                    // lock with sendMessages.
                    private fun success() = synchronized(this@KinesisManager) {
                        BFLog.debug(TAG, "Player Analytics sent successfully")
                        kinesisIngestFailures = 0
                        pendingMessages.clear()
                        // A new send happens only after the current batch succeeds, so a large
                        // backlog drains 30 messages at a time.
                        if (sizeLimitedRequest) {
                            sendMessages()
                        }
                    }

                    // The failed batch goes back to the front of messages, so order is kept; it is
                    // retried on the next sendMessages call, and the failure count is reset by the
                    // next success.
                    private fun error() = synchronized(this@KinesisManager) {
                        BFLog.warn(TAG, "Send error")
                        kinesisIngestFailures++
                        // re-add messages to the message queue
                        messages.addAll(0, pendingMessages)
                        pendingMessages.clear()
                    }
                })
            }
        }
    }

    /**
     * heartBeat runs before the new info is stored, so the heartbeat sent on a status change still
     * reports the previous status.
     */
    fun updateKinesisInfo(kinesisInfo: KinesisInfo) {
        if (this.kinesisInfo.status != kinesisInfo.status) {
            heartBeat() // If we received a different status, the kinesis stream status has changed.
        }
        this.kinesisInfo = kinesisInfo
    }

    /**
     * Clamped at zero, so a total play time below the baseline reports nothing instead of a
     * negative value.
     */
    private fun getTimeViewedSinceLastHeartBeatInSec(): Long {
        val totalTimePlayedInSec =
            (playbackStatsListener.playbackStats?.totalPlayTimeMs ?: 0L).floorDiv(1000L)
        return Math.max(0L, totalTimePlayedInSec - totalTimePlayedAtLastHeartBeatInSec)
    }

    private fun createHeartBeatMessage(
        heartbeatIntervalInMs: Long,
        timeViewedSinceLastHeartBeatInSec: Long
    ): HeartBeatMessage {
        // Example: 30000 ms gives a 30 s interval and a 31.5 s cap; 40 s viewed is reported as 31,
        // and 20 s as 20.
        val heartbeatIntervalInSec = heartbeatIntervalInMs.floorDiv(1000L)
        // Reported play time is capped slightly above the heartbeat interval
        val maxAllowedTimePlayed = heartbeatIntervalInSec * 1.05F
        val timePlayed = floor(min(timeViewedSinceLastHeartBeatInSec.toFloat(), maxAllowedTimePlayed))
        return HeartBeatMessage(
            heartbeatIntervalInSec,
            timePlayed.toLong(),
            timeStampInSec = getTimeStampInSec(timeOffset),
            domain = domain,
            broadcastID = broadcastID,
            siteID = siteID,
            customerID = customerID,
            playbackType = kinesisInfo.status,
            os = os,
            osVersion = osVersion,
            appName = appName,
            appVersion = appVersionName,
            sdk = "bfandroidsdk",
            sdkVersion = sdkVersion,
            country = null,
            province = null,
            city = null,
            purchaseOrderNumber = purchaseOrderNumber,
            playerUUID = playerUUID
        )
    }

    private fun createActionMessage(action: Action): ActionMessage {
        return ActionMessage(
                action,
                timeStampInSec = getTimeStampInSec(timeOffset),
                domain = domain,
                broadcastID = broadcastID,
                siteID = siteID,
                customerID = customerID,
                playbackType = kinesisInfo.status,
                os = os,
                osVersion = osVersion,
                appName = appName,
                appVersion = appVersionName,
                sdk = "bfandroidsdk",
                sdkVersion = sdkVersion,
                country = null,
                province = null,
                city = null,
                purchaseOrderNumber = purchaseOrderNumber,
                playerUUID = playerUUID
            )
    }

    /**
     * SigV4 date key: the secret with "AWS4" in front keys an HMAC over the yyyyMMdd date.
     */
    private fun kDate(date: String, secret: String): Crypto.ByteArray {
        return Crypto.hmac(Crypto.bytes("AWS4" + secret), date)
    }

    /**
     * Credential scope string; the same string goes into the string to sign and the Authorization
     * header.
     */
    private fun credential(date: String, region: String): String {
        return """$date/$region/kinesis/aws4_request"""
    }

    private fun canonicalRequest(
        datetime: String,
        signedHeaders: String,
        requestBody: String,
        region: String
    ): String {
        // Canonical request lines: method, path "/", empty query string, the headers, a blank
        // line, the signed header list, then the hex hash of the body.
        return """
                    POST
                    /
                    
                    content-type:application/x-amz-json-1.1
                    host:kinesis.$region.amazonaws.com
                    x-amz-date:$datetime
                    x-amz-target:Kinesis_20131202.PutRecord
                    
                    $signedHeaders
                    ${hashedRequest(requestBody)}
                    """.trimIndent()
    }

    /**
     * Hex-encoded SHA-256 of the text, used for both the body hash and the canonical-request hash.
     */
    private fun hashedRequest(requestBody: String): String {
        return Crypto.hex(Crypto.sha256(requestBody))
    }

    /**
     * String to sign: the algorithm name, the request time, the credential scope and the hashed
     * canonical request, one per line.
     */
    private fun signedRequest(datetime: String, credential: String, hashedRequest: String): String {
        return """
                    AWS4-HMAC-SHA256
                    $datetime
                    $credential
                    $hashedRequest
                    """.trimIndent()
    }

    /**
     * Goes on from the date key with region, service and "aws4_request" keys, then signs the
     * string to sign with the last key.
     */
    private fun sig(kDate: Crypto.ByteArray, stringToSign: String, region: String): String {
        val kRegion = Crypto.hmac(kDate, region)
        val kService = Crypto.hmac(kRegion, "kinesis")
        val kSigning = Crypto.hmac(kService, "aws4_request")
        val signature = Crypto.hmac(kSigning, stringToSign)
        return Crypto.hex(signature)
    }

    private fun authorizationHeader(
        kinesisInfoKey: String,
        credential: String,
        signedHeaders: String,
        signature: String
    ): String {
        // The Authorization value is made from the access key plus scope, the signed header list
        // and the hex signature.
        return "AWS4-HMAC-SHA256 " +
                "Credential=${kinesisInfoKey}/${credential}, " +
                "SignedHeaders=${signedHeaders}, " +
                "Signature=${signature}"
    }


}
