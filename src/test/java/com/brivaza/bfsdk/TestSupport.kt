package com.brivaza.bfsdk

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import com.brivaza.bfsdk.adapters.PlayerManager
import com.brivaza.bfsdk.clientapi.BFClient
import com.brivaza.bfsdk.clientapi.OkHttpProvider
import com.brivaza.bfsdk.clientapi.interfaces.BFClientConcurrency
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.CacheListener
import com.brivaza.bfsdk.player.ContentController
import com.brivaza.bfsdk.player.ui.PlayerViewModelValueID
import java.util.Date
import java.time.Duration
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * In-process stand-in for the hosts the SDK calls. Each path answers from its queue (the last answer
 * repeats, unknown paths get 404); every request is kept and logged as "METHOD path". Calls run on
 * the calling thread, so their results wait only for the main looper.
 */
class StubHttp(private val log: MutableList<String> = mutableListOf()) {
    val requests = mutableListOf<Request>()
    private val answers = mutableMapOf<String, ArrayDeque<Pair<Int, String>>>()

    fun answer(path: String, vararg replies: Pair<Int, String>) {
        answers[path] = ArrayDeque(replies.toList())
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .dispatcher(Dispatcher(object : AbstractExecutorService() {
            override fun execute(command: Runnable) = command.run()
            override fun shutdown() {}
            override fun shutdownNow(): MutableList<Runnable> = mutableListOf()
            override fun isShutdown() = false
            override fun isTerminated() = false
            override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
        }))
        .addInterceptor { chain ->
            val request = chain.request()
            requests += request
            log += "${request.method} ${request.url.encodedPath}"
            val queue = answers[request.url.encodedPath]
            val (code, body) = (if (queue != null && queue.size > 1) queue.removeFirst() else queue?.first()) ?: (404 to "")
            Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("stub")
                .body(body.toResponseBody()).build()
        }
        .build()

    /** Makes this the client OkHttpProvider hands out (the state machines' and Kinesis' client). */
    fun shareThroughOkHttpProvider() = OkHttpProvider::class.java.getDeclaredField("okHttpClient")
        .apply { isAccessible = true }.set(null, client)
}

/** Runs the main looper, moving the clock on by the given seconds. */
fun settle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Each expected entry must start an entry of the log, in this order. */
fun assertInOrder(log: List<String>, vararg expected: String) {
    var from = 0
    for (e in expected) {
        val at = (from until log.size).firstOrNull { log[it].startsWith(e) }
        assertTrue("missing '$e' in order in $log", at != null)
        from = at!! + 1
    }
}

const val HOST = "http://127.0.0.1:8080"

/** A VMAP as the server sends it: broadcast 7 of site 5, with Kinesis stats and a state file. */
fun vmapXml(status: String, type: String = "live", start: String = "2099-01-01T18:00:00+0000", extra: String = "") = """
<VMAP>
  <Extensions><Extension type="VolarVMAPExtension">
    <Request ip="10.0.0.1"/>
    <MiscInfo sid="sess-1" lastUpdated="2030-01-01T00:00:00+0000" currentTime="0" prerollTimeout="30" uuid="uuid-1"/>
    <Customer id="3"/><Site id="5" name="Site"/>
    <Broadcast id="7" title="Game" date="$start" status="$status"/>
    <Notifiers><File stateUrl="$HOST/state" eventUrl="$HOST/event"/></Notifiers>
    <Stats><Kinesis streamName="stream" region="us-east-1" key="AKID" secret="SECRET" heartbeat="30000"/><Data status="$type"/></Stats>
    <Content type="$type">$HOST/$type.m3u8</Content>
  </Extension></Extensions>
  $extra
</VMAP>"""

val broadcast7 = BroadcastInfo(7, "Game", "Site", "127.0.0.1:8080", BFBroadcast.BFRequireLogin.No, "", "", false, true)

/**
 * The player side as VCloudPlayerService.internalPlayContent joins it, after the access check has
 * loaded the first VMAP. What reaches the UI, the ad listener and the player goes to [log].
 */
internal class PlayerHarness {
    val log = mutableListOf<String>()
    val http = StubHttp(log).apply { shareThroughOkHttpProvider() }
    private val context = RuntimeEnvironment.getApplication()
    val playerManager = PlayerManager(null, false, ExoPlayer.Builder(context).build(), context, {}, { log += "alert $it" })
    private val client = BFClient(http.client)

    /** Each start has a VMAP container of its own, as the service makes one for each broadcast. */
    fun start(limits: AppAuthLimits? = null): ContentController {
        val vmapContainer = VMAPContainer(broadcast7, client)
        vmapContainer.refreshVmap()
        settle()
        val controller = ContentController(
            playerManager, mutableMapOf(), null, vmapContainer, 0L, limits, client.internalClient as BFClientConcurrency,
            { uri, networkId, pos -> log += "play $uri $networkId $pos" },
            onRequestClientSideAdInsertion = { log += "ad $it" },
            onForceAdStop = {},
            onPostAlert = { log += "alert $it" },
            onPostValue = { id, value -> if (id == PlayerViewModelValueID.IsPosterVisible.ordinal) log += "poster $value" },
            postOverlayData = { log += "overlay ${it?.message}" },
            cacheListener = object : CacheListener {
                override fun onFetchLastPreRollPlayTime() = BFCache.fetchLastPreRollPlayTime(context)
                override fun onSaveLastPreRollPlayTime(timeOfPlay: Date?) { BFCache.saveLastPreRollPlayTimer(context, timeOfPlay ?: return) }
                override fun saveWhenLastNetworkIDWasPlayedForSiteID(siteID: Int, timeOfPlay: Date?) { BFCache.saveWhenLastNetworkIDWasPlayedForSiteID(context, siteID, timeOfPlay ?: return) }
                override fun fetchWhenLastNetworkIDWasPlayedForSiteID(siteID: Int) = BFCache.fetchWhenLastNetworkIDWasPlayedForSiteID(context, siteID)
            },
            player = playerManager.currentPlayer,
            context = context
        )
        vmapContainer.addListener(object : VMAPListener {
            override fun onFetchedVMAP(vmap: VMAP) = controller.onVMAPRefreshed(vmap)
            override fun onVMAPError(vmapFetchError: VMAPFetchError) =
                controller.onVMAPLoadError(vmapFetchError.code, APIError(vmapFetchError.code, vmapFetchError.message))
        })
        return controller
    }
}
