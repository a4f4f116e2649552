/*
 * Declares the callback-based fetch operations of the client: each method takes its input plus a
 * Callback and returns nothing, delivering either the typed result or an APIError through that
 * callback. Two methods load a BFAppConfig from a URL, one of them for a given BFPlatformType. The
 * rest take a request object, or a broadcast ID for VMAP, plus an optional inDomain.
 * BFClientCoreAsync wraps every method here as a suspend function, and those wrappers depend on
 * each call invoking exactly one callback method, once.
 */
package com.brivaza.bfsdk.clientapi.interfaces

import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.request.CurrentVideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.request.PlaylistRequest
import com.brivaza.bfsdk.clientapi.request.SectionRequest
import com.brivaza.bfsdk.clientapi.request.SiteRequest
import com.brivaza.bfsdk.clientapi.request.VideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.clientapi.response.CurrentVideoSourceScheduleResponse
import com.brivaza.bfsdk.clientapi.response.PlaylistResponse
import com.brivaza.bfsdk.clientapi.response.SectionResponse
import com.brivaza.bfsdk.clientapi.response.SiteResponse
import com.brivaza.bfsdk.clientapi.response.VideoSourceScheduleResponse
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.enums.BFPlatformType
import com.brivaza.bfsdk.models.vmap.VMAP

interface BFClientCore {
    fun fetchAppConfig(url: String, callback: Callback<BFAppConfig, APIError>)

    fun fetchAppConfigForPlatform(platform: BFPlatformType, url: String, callback: Callback<BFAppConfig, APIError>)

    /**
     * Kotlin forbids an override from declaring its own default value, so the null default for
     * inDomain set here is the one every implementation inherits.
     */
    fun fetchBroadcasts(
        request: BroadcastRequest,
        callback: Callback<BroadcastResponse, APIError>,
        inDomain: String? = null
    )

    fun fetchSites(
        request: SiteRequest,
        callback: Callback<SiteResponse, APIError>,
        inDomain: String? = null
    )

    fun fetchSections(
        request: SectionRequest,
        callback: Callback<SectionResponse, APIError>,
        inDomain: String? = null
    )

    fun fetchPlaylists(
        request: PlaylistRequest,
        callback: Callback<PlaylistResponse, APIError>,
        inDomain: String? = null
    )

    fun fetchVideoSourceSchedules(
        request: VideoSourceScheduleRequest,
        callback: Callback<VideoSourceScheduleResponse, APIError>,
        inDomain: String? = null
    )

    fun fetchCurrentVideoSourceSchedule(
        request: CurrentVideoSourceScheduleRequest,
        callback: Callback<CurrentVideoSourceScheduleResponse, APIError>,
        inDomain: String? = null
    )

    /**
     * Unlike the other domain-scoped fetches, this one is keyed by a Long broadcast ID instead of
     * a request object, but it follows the same Callback contract.
     */
    fun fetchVMAP(
        broadcastID: Long,
        callback: Callback<VMAP, APIError>,
        inDomain: String? = null
    )
}
