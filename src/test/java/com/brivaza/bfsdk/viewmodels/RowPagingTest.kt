/*
 * Loads the app config and content layouts through a BFClient and checks several behaviours.
 * Broadcast and video-source-schedule rows page 25 items at a time. Site-scoped content keeps each
 * site's own layout and reports a failed playlist fetch, and a broadcast search keeps its after
 * parameter. The helpers await and until turn the callback APIs into blocking results, and
 * pageThrough calls a row's load method in a fixed order that the page assertions rely on.
 * Interceptors on a separate OkHttpClient either record request URLs or make the playlist path
 * throw.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.StandIn
import com.brivaza.bfsdk.StandIn.await
import com.brivaza.bfsdk.StandIn.runFor
import com.brivaza.bfsdk.StandIn.until
import com.brivaza.bfsdk.clientapi.BFClient
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import com.brivaza.bfsdk.models.appconfig.BFRow
import com.brivaza.bfsdk.models.appconfig.SerializableContentData
import com.brivaza.bfsdk.viewmodels.VideoSourceScheduleRowViewModelUpdate.VSSRowUpdate
import com.brivaza.bfsdk.viewmodels.content.ContentViewModel
import com.brivaza.bfsdk.viewmodels.content.ContentViewModelError
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S12: rows of the stand-in's app config, as ContentViewModel lays them out, page through their lists 25 at a time. */
@RunWith(RobolectricTestRunner::class)
class RowPagingTest {
    private val client = StandIn.client()

    /**
     * Fetches the config afresh on every call; getOrThrow turns a failed fetch into a test
     * failure.
     */
    private fun config() = await<BFAppConfig> { client.fetchAppConfig(StandIn.BASE + "appconfig.json", it) }.getOrThrow()

    /**
     * Sets a callback that records success or failure, then blocks in until while content is still
     * null.
     */
    private fun content(model: ContentViewModel): Result<SerializableContentData> {
        var content: Result<SerializableContentData>? = null
        model.setOnCompleteOrFailCallBack(object : Callback<SerializableContentData, ContentViewModelError> {
            override fun onSuccess(result: SerializableContentData) { content = Result.success(result) }
            override fun onFailure(t: ContentViewModelError) { content = Result.failure(t) }
        })
        return until { content }
    }

    /**
     * single throws when no row, or more than one row, carries the title.
     */
    private fun row(title: String): BFRow = content(ContentViewModel(client, config())).getOrThrow().layout.rows.single { it.title == title }

    /** A client to the stand-in whose requests pass through [interceptor] on their way. */
    private fun clientThrough(interceptor: Interceptor) = BFClient(OkHttpClient.Builder().addInterceptor(interceptor).build())

    /** Two loads at once (the second finds the row busy), one more for page 2, one past the last page. */
    private fun pageThrough(pages: List<*>, load: () -> Unit) {
        // The second load runs while the first is still in flight, and the fromIndex assertions
        // prove it adds no page of its own.
        load(); load()
        until { pages.getOrNull(0) }
        load()
        until { pages.getOrNull(1) }
        // This load asks past the last page; runFor gives it 300 of waiting so any late update
        // would land before the assertions, which expect none.
        load()
        runFor(300)
    }

    @Test
    fun broadcastRowAppendsPageTwoAndThenSendsNothing() {
        val rows = BroadcastRowViewModel(client)
        val pages = mutableListOf<RowRefresh>()
        rows.getUpdateRowEvent().observeForever { pages += it }
        rows.addRow(1, null, row("Coming up").broadcastSearchParams!!)

        pageThrough(pages) { rows.loadMoreBroadcastsForRow(1) }

        // Page two starts at 25, right after the 25 items of page one.
        assertEquals(listOf(0L, 25L), pages.map { it.fromIndex })
        val items = pages.flatMap { it.broadcasts }
        // Indexes 0 to 25 make 26 items, so page two holds one item and the third load has nothing
        // left to fetch.
        assertEquals((0L..25L).toList(), items.map { it.index })
        assertEquals(26, items.map { it.broadcast.id }.distinct().size) // every upcoming broadcast once
    }

    @Test
    fun scheduleRowAppendsPageTwoAndThenSendsNothing() {
        val rows = VideoSourceScheduleRowViewModel(client)
        val pages = mutableListOf<VSSRowUpdate>()
        rows.getUpdate().observeForever { pages += it as VSSRowUpdate }
        rows.addRow(1, null, row("Cameras").videoSourceScheduleSearchParams!!)

        pageThrough(pages) { rows.loadMoreVideoSourceSchedulesForRow(1) }

        // This row's fromIndex is an Int, whereas the broadcast row's is a Long.
        assertEquals(listOf(0, 25), pages.map { it.fromIndex })
        val items = pages.flatMap { it.videoSourceSchedules }
        // Indexes 0 to 26 make 27 items, so page two holds two.
        assertEquals((0..26).toList(), items.map { it.index })
        assertEquals(27, items.map { it.videoSourceSchedule.id }.distinct().size) // every camera of sites 1-3 once
    }

    @Test
    fun siteScreensOfOneConfigKeepTheirOwnLayoutsAndReportAFailedPlaylistFetch() {
        val config = config()
        // The second site is loaded from the same config afterwards, and the first result must
        // still show its own title and site id 1.
        val riverside = content(ContentViewModel(client, BFSite("Riverside Athletics", 1), config)).getOrThrow()
        content(ContentViewModel(client, BFSite("Harbor City FC", 2), config))
        assertEquals("Riverside Athletics", riverside.layout.mobileTitle)
        assertEquals(listOf(1L), riverside.layout.broadcastSearchParams!!.siteIds)

        // Only the playlist path fails with an IOException; every other request proceeds.
        val noPlaylists = clientThrough { if (it.request().url.encodedPath == "/api/viewer/playlist") throw IOException("offline") else it.proceed(it.request()) }
        val playlistSite = BFSite("Riverside Athletics", 1).apply { isPlaylistRows = true }
        // With isPlaylistRows set, the model fetches playlists, and the network failure reaches
        // onFailure as FailedToLoadPlayLists.
        assertEquals(ContentViewModelError.FailedToLoadPlayLists, content(ContentViewModel(noPlaylists, playlistSite, config)).exceptionOrNull())
    }

    @Test
    fun broadcastSearchKeepsItsDateWindowUnderAFilterWithoutDates() {
        val urls = mutableListOf<HttpUrl>()
        val recording = clientThrough { urls += it.request().url; it.proceed(it.request()) }
        // An empty filter with no dates, together with a search that has afterDelta set, still has
        // to send the date window.
        BroadcastViewModel(recording, StandIn.DOMAIN).loadMoreBroadcasts(BroadcastFilterModel(), BFBroadcastSearch().apply { afterDelta = 1_700_000_000_000 })
        // Waits for the first recorded request; queryParameter gives null when "after" is absent,
        // which fails the check.
        assertNotNull(until { urls.firstOrNull() }.queryParameter("after"))
    }
}
