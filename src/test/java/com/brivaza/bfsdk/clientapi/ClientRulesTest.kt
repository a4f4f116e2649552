/*
 * Pins down the rules that client calls share: which failures reach the caller as an APIError, and
 * with which code. It also checks that a cancelled coroutine finishes at once and that a client
 * built from a base URL stamps its domain with the port. The rest covers how a request turns into
 * query pairs and how the nullable date serializers handle null. Errors are read through
 * errorCode, which waits on a callback call and casts its failure to APIError. Local ServerSockets
 * supply a port with nothing listening and a server that stops its reply after one byte.
 */
package com.brivaza.bfsdk.clientapi

import com.brivaza.bfsdk.StandIn
import com.brivaza.bfsdk.StandIn.await
import com.brivaza.bfsdk.StandIn.awaitAsync
import com.brivaza.bfsdk.access.concurrency.BroadcastConcurrencyCheck
import com.brivaza.bfsdk.clientapi.interfaces.fetchConcurrencyStatusAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchGeoStatusAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchSitesAsync
import com.brivaza.bfsdk.clientapi.interfaces.loginTokenUserAsync
import com.brivaza.bfsdk.clientapi.request.Auth0BroadcastAuthRequest
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.request.CurrentVideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.request.SiteRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLoginRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserStatusRequest
import com.brivaza.bfsdk.clientapi.request.VideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.Auth0BroadcastAuthResponse
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.clientapi.response.CurrentVideoSourceScheduleResponse
import com.brivaza.bfsdk.clientapi.response.SiteResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserStatusResponse
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.ConcurrencyLimits
import com.brivaza.bfsdk.models.api.DateSpan
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.enums.BFEndPoints
import com.brivaza.bfsdk.models.general.BFBroadcastEnums.ListType
import com.brivaza.bfsdk.models.general.BFSortableEnums.SortBy
import com.brivaza.bfsdk.models.general.BFSortableEnums.SortDir
import com.brivaza.bfsdk.models.general.ViewerStatus
import com.brivaza.bfsdk.models.serializers.dates.DateAsStringSerializer_CMS_APP_AUTH_USER_Nullable
import com.brivaza.bfsdk.models.serializers.dates.DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable
import com.brivaza.bfsdk.models.serializers.dates.DateAsStringSerializer_CMS_TOKEN_USER_DATE_FORMAT_1_Nullable
import com.brivaza.bfsdk.models.vmap.VMAP
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules every client job rests on: how answers become errors, where a client sends, how queries are built. */
@RunWith(RobolectricTestRunner::class)
class ClientRulesTest {
    private val client = StandIn.client()

    /**
     * exceptionOrNull is null when the call succeeds, and the cast of that null then throws. So an
     * unexpected success, or a failure of another type, ends the test with an exception instead of
     * a code.
     */
    private fun <T> errorCode(call: (Callback<T, APIError>) -> Unit) = (await(call).exceptionOrNull() as APIError).code

    @Test
    fun serverErrorsReachTheCallerAsAPIErrors() {
        // {"success":false,"error":{...}} on a 200: a token the server doesn't know
        assertEquals(401, errorCode<TokenUserStatusResponse> { client.fetchTokenUserStatus(TokenUserStatusRequest("no-such-token", 101), it) })
        // a 404 status: an unknown schedule
        assertEquals(404, errorCode<CurrentVideoSourceScheduleResponse> { client.fetchCurrentVideoSourceSchedule(CurrentVideoSourceScheduleRequest(999), it) })
        // an empty body (a bare 401): an unknown bearer token
        assertEquals(BFClient.CMS_ERROR, errorCode<Auth0BroadcastAuthResponse> { client.fetchAuth0BroadcastAuth(Auth0BroadcastAuthRequest("no-such-token", 101), it) })
        // a body that is not the expected JSON: an app config URL that names a web page
        assertEquals(BFClient.PARSE_ERROR, errorCode<BFAppConfig> { client.fetchAppConfig(StandIn.BASE + "auth/code", it) })
        // the VMAP's error body for an unknown broadcast
        assertEquals(404, errorCode<VMAP> { client.fetchVMAP(999, it) })
        // nothing listening
        val closedPort = ServerSocket(0).use { it.localPort }
        // ServerSocket(0) binds a free port and use closes it at once, so the connection to that
        // port is refused. The refused connection is expected to end as HTTP_IO_ERROR.
        val nowhere = BFClient(baseUrl = "http://127.0.0.1:$closedPort", context = RuntimeEnvironment.getApplication())
        assertEquals(BFClient.HTTP_IO_ERROR, errorCode<SiteResponse> { nowhere.fetchSites(SiteRequest(page = 1), it) })
        // the connection dropped while the body is read
        val cut = BFClient(baseUrl = cutOff(), context = RuntimeEnvironment.getApplication())
        // The server promises 99 bytes and sends one before closing, so the body read fails part
        // way through. This is expected as HTTP_IO_ERROR, not PARSE_ERROR.
        assertEquals(BFClient.HTTP_IO_ERROR, errorCode<SiteResponse> { cut.fetchSites(SiteRequest(page = 1), it) })
        // fetchGeoLocation reports the same cut-off body as null rather than as an error.
        assertNull(awaitAsync { client.internalClient.fetchGeoLocation(Request.Builder().url(cutOff()).build(), false, RuntimeEnvironment.getApplication()) })
    }

    /** A server answering one request with a body cut off after its first byte. */
    private fun cutOff() = ServerSocket(0).let { server ->
        thread { server.use { it.accept().use { c -> c.getInputStream().read(ByteArray(8192)); c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 99\r\n\r\n{".toByteArray()) } } }
        "http://127.0.0.1:${server.localPort}/"
    }

    @Test
    fun aCallerCancelledWhileItsRequestIsOutEndsAtOnce() {
        val api = client.internalClient
        // These limits, and a ConcurrencyLimits copy of them with a device name, give the two
        // concurrency calls a service URL on the test server to post to.
        val limits = AppAuthLimits("order-1", StandIn.BASE + "api/client/concurrency", "", 2, 60, 30)
        // There are six suspending calls, and each sends a request.
        val calls = listOf<suspend () -> Any?>(
            { client.loginTokenUserAsync(TokenUserLoginRequest("device-1")) },
            { client.fetchSitesAsync(SiteRequest(page = 1)) },
            { BroadcastConcurrencyCheck(api, "phone").checkConcurrencyForKickAsync(limits) },
            { api.fetchConcurrencyStatusAsync(ConcurrencyLimits("order-1", limits.serviceUrl, "", 2, 60, 30, "phone")) },
            { api.fetchGeoStatusAsync(105, null) },
            { api.fetchGeoLocation(Request.Builder().url(StandIn.BASE).build(), false, RuntimeEnvironment.getApplication()) })
        // UNDISPATCHED runs each coroutine at once on this thread up to its first suspension
        // point. Its request is therefore already out when cancel is called on the next line.
        val callers = calls.map { call -> CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.UNDISPATCHED) { call() } }
        callers.forEach { it.cancel() }
        // The jobs get 500 ms before the check, and every one of them must be completed by then
        // even though its request is still unanswered.
        StandIn.runFor(500)
        // calls.map { true } builds one true per call, so a failure shows by position which job
        // was still running.
        assertEquals(calls.map { true }, callers.map { it.isCompleted })
    }

    @Test
    fun aClientBuiltFromABaseUrlKeepsItsPortInTheDomainItStamps() {
        // This client is built from the base URL rather than taken from StandIn.client(). It must
        // still stamp StandIn.DOMAIN, port included, and that domain must serve as the host for
        // the VMAP fetch.
        val byUrl = BFClient(baseUrl = StandIn.BASE, context = RuntimeEnvironment.getApplication())
        // single() fails unless the id filter yields exactly one broadcast.
        val broadcast = await<BroadcastResponse> { byUrl.fetchBroadcasts(BroadcastRequest(id = 103, page = 1), it) }.getOrThrow().broadcasts.single()
        assertEquals(StandIn.DOMAIN, broadcast.domain)
        assertEquals(103L, await<VMAP> { byUrl.fetchVMAP(broadcast.id, it, broadcast.domain) }.getOrThrow().broadcastId)
    }

    @Test
    fun requestsBecomeQueryPairsWithoutBlanksDefaultsOrObjects() {
        // The title is a single space, which counts as blank and so gets no query pair.
        val broadcasts = BroadcastRequest(siteSlugs = arrayListOf("riverside", "harbor-fc"), list = ListType.UpcomingOrStreaming,
            sectionIds = arrayListOf(5, 6), title = " ", viewerStatus = ViewerStatus(listOf(ViewerStatus.Option.Upcoming, ViewerStatus.Option.Live)),
            page = 3, sortBy = SortBy.date, sortDir = SortDir.Desc)
        // The expected pairs show the rules: list names turn into snake case, and id lists and
        // slugs are joined with commas. Upcoming and Live become the single viewer_status value 3,
        // and the order follows the request's fields.
        assertEquals(
            listOf("sites" to "riverside,harbor-fc", "list" to "upcoming_or_streaming", "section_id" to "5,6", "viewer_status" to "3",
                "page" to "3", "sort_by" to "date", "sort_dir" to "desc"),
            BFEndPoints.Broadcasts.toQueryPair(Json.encodeToJsonElement(broadcasts)))
        // A default DateSpan is an object and adds no pair, while page and perPage do.
        val schedules = VideoSourceScheduleRequest(sites = arrayListOf(1), dateSpan = DateSpan(), page = 1, perPage = 50)
        assertEquals(listOf("sites" to "1", "page" to "1", "per_page" to "50"),
            BFEndPoints.VideoSourceSchedule.toQueryPair(Json.encodeToJsonElement(schedules)))
    }

    @Test
    fun nullableDatesKeepTheirOwnFormAndWriteNull() {
        val appAuth = DateAsStringSerializer_CMS_APP_AUTH_USER_Nullable
        // The app-auth form reads a date string and writes it back unchanged.
        assertEquals("\"2025-03-01 14:30:00\"", Json.encodeToString(appAuth, Json.decodeFromString(appAuth, "\"2025-03-01 14:30:00\"")))
        // Each of the three nullable serializers must write null as JSON null and read JSON null
        // back as null.
        for (dates in listOf(appAuth, DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable,
                DateAsStringSerializer_CMS_TOKEN_USER_DATE_FORMAT_1_Nullable)) {
            assertEquals("null", Json.encodeToString(dates, null))
            assertNull(Json.decodeFromString(dates, "null"))
        }
    }
}
