/*
 * Checks the catalogue fetches of a client from StandIn.client(): broadcasts, sites, sections,
 * playlists and video source schedules. Each check compares the ids in the order returned, so the
 * expected order follows the sort the request asks for. Callback calls go through await, which
 * turns the callback into a Result that getOrThrow unwraps. The suspending Async extension forms
 * go through awaitAsync, which hands back the value itself. Fields such as domain, status and
 * requireLogin are checked as they decode from the server's answers.
 */
package com.brivaza.bfsdk.clientapi

import com.brivaza.bfsdk.StandIn
import com.brivaza.bfsdk.StandIn.await
import com.brivaza.bfsdk.StandIn.awaitAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchCurrentVideoSourceScheduleAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchPlaylistsAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchSectionsAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchSitesAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchVideoSourceSchedulesAsync
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.request.CurrentVideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.request.PlaylistRequest
import com.brivaza.bfsdk.clientapi.request.SectionRequest
import com.brivaza.bfsdk.clientapi.request.SiteRequest
import com.brivaza.bfsdk.clientapi.request.VideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.models.api.BFBroadcast.BFRequireLogin
import com.brivaza.bfsdk.models.enums.EndMode
import com.brivaza.bfsdk.models.general.BFBroadcastEnums.ListType
import com.brivaza.bfsdk.models.general.BFBroadcastEnums.Status
import com.brivaza.bfsdk.models.general.BFSortableEnums.SortBy
import com.brivaza.bfsdk.models.general.BFSortableEnums.SortDir
import com.brivaza.bfsdk.models.general.ViewerStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S1: the catalogue lists, as the row view models ask for them. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own client.
     */
    private val client = StandIn.client()

    @Test
    fun broadcastsArePagedFilteredSortedAndStampedWithTheirDomain() {
        val page2 = await<BroadcastResponse> {
            // This asks for page 2 at two per page over site 1, sorted ascending by id. The
            // expected 103 and 106 on that page, with two pages in all, mean the matching list
            // holds three or four broadcasts.
            client.fetchBroadcasts(BroadcastRequest(siteIds = arrayListOf(1), list = ListType.All, page = 2, perPage = 2,
                sortBy = SortBy.id, sortDir = SortDir.Asc), it)
        }.getOrThrow()
        assertEquals(listOf(103L, 106L), page2.broadcasts.map { it.id })
        assertEquals(2L, page2.numPages)
        // distinct() collapses the domains to a single entry, so this holds only if every
        // broadcast on the page carries StandIn.DOMAIN.
        assertEquals(listOf(StandIn.DOMAIN), page2.broadcasts.map { it.domain }.distinct())

        val live = await<BroadcastResponse> {
            // These are sections 10 and 20, kept to broadcasts whose viewer status is Live and
            // sorted newest date first. The expected 104, 101, 105 is therefore a date order, not
            // an id order.
            client.fetchBroadcasts(BroadcastRequest(sectionIds = arrayListOf(10, 20), viewerStatus = ViewerStatus(listOf(ViewerStatus.Option.Live)),
                page = 1, sortBy = SortBy.date, sortDir = SortDir.Desc), it)
        }.getOrThrow()
        assertEquals(listOf(104L, 101L, 105L), live.broadcasts.map { it.id })
    }

    @Test
    fun sitesSectionsPlaylistsAndSchedulesComeFilteredThroughTheAsyncForms() {
        // A descending title sort gives 1, 3, 2, so site titles sort differently from site ids.
        val sites = awaitAsync { client.fetchSitesAsync(SiteRequest(page = 1, sortBy = SortBy.title, sortDir = SortDir.Desc)) }
        assertEquals(listOf(1L, 3L, 2L), sites.sites.map { it.id })
        // Filtering sections by site 1 leaves sections 10 and 11; playlists filtered by broadcast
        // 104 leave only 1001.
        assertEquals(listOf(10L, 11L), awaitAsync { client.fetchSectionsAsync(SectionRequest(sites = arrayListOf(1), page = 1)) }.sections.map { it.id })
        assertEquals(listOf(1001L), awaitAsync { client.fetchPlaylistsAsync(PlaylistRequest(broadcastId = 104, page = 1)) }.playlists.map { it.id })

        // videoSourceSchedules is nullable, so !! makes a missing list fail with an exception
        // rather than an assertion.
        val schedules = awaitAsync { client.fetchVideoSourceSchedulesAsync(VideoSourceScheduleRequest(sites = arrayListOf(1, 2), page = 1)) }
            .videoSourceSchedules!!
        // Each schedule's endMode pairs with its flag in the next check: GameDetection goes with
        // true and Duration with false.
        assertEquals(listOf(EndMode.GameDetection, EndMode.Duration), schedules.map { it.endMode })
        assertEquals(listOf(true, false), schedules.map { it.gameDetectionEnabled })

        // Schedule 500 answers with broadcast 101, stamped with the same domain as the list
        // fetches.
        val current = awaitAsync { client.fetchCurrentVideoSourceScheduleAsync(CurrentVideoSourceScheduleRequest(500)) }
        assertEquals(101L, current.broadcast?.id)
        assertEquals(StandIn.DOMAIN, current.broadcast?.domain)
    }

    @Test
    fun broadcastStatusesAndLoginRulesDecodeFromTheirWireNames() {
        val all = await<BroadcastResponse> {
            // isIncludeDeletions lets deleted broadcasts such as 109 into the list. associateBy
            // keys the broadcasts by id, so getValue throws for any id that page 1 lacks.
            client.fetchBroadcasts(BroadcastRequest(list = ListType.All, isIncludeDeletions = true, page = 1), it)
        }.getOrThrow().broadcasts.associateBy { it.id }
        assertEquals(
            listOf(Status.Streaming, Status.Upcoming, Status.Archived, Status.Stopped, Status.Unset, Status.Deleted),
            listOf(101L, 102L, 103L, 106L, 107L, 109L).map { all.getValue(it).status })
        // A broadcast with no login rule decodes to null, not to BFRequireLogin.No.
        assertEquals(listOf(BFRequireLogin.No, BFRequireLogin.Login, BFRequireLogin.PPV, null),
            listOf(101L, 102L, 104L, 107L).map { all.getValue(it).requireLogin })
    }
}
