/*
 * Turns each callback fetch of BFClientCore into a suspend extension function of the same shape,
 * so a coroutine can await a result or catch an APIError instead of implementing Callback. Each
 * wrapper suspends in suspendCancellableCoroutine and starts the matching core call with an
 * anonymous Callback. The seven domain-scoped wrappers pass inDomain through unchanged, so leaving
 * it out gives the same null the core default would. onSuccess resumes the caller with the value,
 * and onFailure makes the suspended call throw the APIError. Both first return early when the
 * caller's Job is no longer active. All nine wrappers share this body and differ only in argument,
 * result type and core method.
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
import kotlinx.coroutines.isActive
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bridges the callback API to a suspend function. suspendCancellableCoroutine allows a single
 * resume, so the implementation must call exactly one of onSuccess or onFailure, once; a second
 * call throws IllegalStateException. Cancelling the caller ends its wait here at once.
 */
suspend fun BFClientCore.fetchAppConfigAsync(url: String): BFAppConfig = suspendCancellableCoroutine { cont ->
    fetchAppConfig(url, object : Callback<BFAppConfig, APIError> {
        override fun onSuccess(result: BFAppConfig) {
            // A result that arrives after the caller's Job is no longer active is dropped, as the
            // cancellation has already resumed the caller. A context with no Job counts as active,
            // so such callers always receive the result.
            if (!cont.context.isActive) return
            cont.resume(result)
        }

        // Failures get the same activity check, so an error reported after cancellation is dropped
        // and the caller sees only its CancellationException.
        override fun onFailure(t: APIError) {
            if (!cont.context.isActive) return
            // APIError must be a Throwable for this call to compile; the exception surfaces at the
            // await point, so callers wrap the suspend call in try/catch.
            cont.resumeWithException(t)
        }
    })
}

/**
 * Same bridge as fetchAppConfigAsync with the platform forwarded first; there is no inDomain here
 * because the core method takes none.
 */
suspend fun BFClientCore.fetchAppConfigForPlatformAsync(platform: BFPlatformType, url: String): BFAppConfig = suspendCancellableCoroutine { cont ->
    fetchAppConfigForPlatform(platform, url, object : Callback<BFAppConfig, APIError> {
        override fun onSuccess(result: BFAppConfig) {
            // isActive is read when the callback fires, not when the request starts, so a Job
            // cancelled mid-request drops the late result.
            if (!cont.context.isActive) return
            cont.resume(result)
        }

        override fun onFailure(t: APIError) {
            if (!cont.context.isActive) return
            cont.resumeWithException(t)
        }
    })
}

/**
 * inDomain goes after the callback object because that is the core method's parameter order;
 * passing it positionally in any other slot would not compile.
 */
suspend fun BFClientCore.fetchBroadcastsAsync(request: BroadcastRequest, inDomain: String? = null): BroadcastResponse = suspendCancellableCoroutine { cont ->
    fetchBroadcasts(request, object : Callback<BroadcastResponse, APIError> {
        override fun onSuccess(result: BroadcastResponse) {
            if (!cont.context.isActive) return
            cont.resume(result)
        }

        override fun onFailure(t: APIError) {
            if (!cont.context.isActive) return
            cont.resumeWithException(t)
        }
    }, inDomain)
}

suspend fun BFClientCore.fetchSitesAsync(request: SiteRequest, inDomain: String? = null): SiteResponse = suspendCancellableCoroutine { cont ->
    fetchSites(request, object : Callback<SiteResponse, APIError> {
        override fun onSuccess(result: SiteResponse) {
            if (!cont.context.isActive) return
            cont.resume(result)
        }

        override fun onFailure(t: APIError) {
            if (!cont.context.isActive) return
            cont.resumeWithException(t)
        }
    }, inDomain)
}

suspend fun BFClientCore.fetchSectionsAsync(request: SectionRequest, inDomain: String? = null): SectionResponse = suspendCancellableCoroutine { cont ->
    fetchSections(request, object : Callback<SectionResponse, APIError> {
        override fun onSuccess(result: SectionResponse) {
            if (!cont.context.isActive) return
            cont.resume(result)
        }

        override fun onFailure(t: APIError) {
            if (!cont.context.isActive) return
            cont.resumeWithException(t)
        }
    }, inDomain)
}

suspend fun BFClientCore.fetchPlaylistsAsync(request: PlaylistRequest, inDomain: String? = null): PlaylistResponse = suspendCancellableCoroutine { cont ->
    fetchPlaylists(request, object : Callback<PlaylistResponse, APIError> {
        override fun onSuccess(result: PlaylistResponse) {
            if (!cont.context.isActive) return
            cont.resume(result)
        }

        override fun onFailure(t: APIError) {
            if (!cont.context.isActive) return
            cont.resumeWithException(t)
        }
    }, inDomain)
}

/**
 * The request and optional inDomain are the only inputs; the trailing comma after inDomain has no
 * effect on calls.
 */
suspend fun BFClientCore.fetchVideoSourceSchedulesAsync(
    request: VideoSourceScheduleRequest,
    inDomain: String? = null,
): VideoSourceScheduleResponse = suspendCancellableCoroutine { cont ->
    fetchVideoSourceSchedules(request, object : Callback<VideoSourceScheduleResponse, APIError> {
        // Reached once per call; a second invocation by the implementation would hit the
        // single-resume rule described on fetchAppConfigAsync.
        override fun onSuccess(result: VideoSourceScheduleResponse) {
            if (!cont.context.isActive) return
            cont.resume(result)
        }

        override fun onFailure(t: APIError) {
            if (!cont.context.isActive) return
            cont.resumeWithException(t)
        }
    }, inDomain)
}

/**
 * Mirrors fetchVideoSourceSchedulesAsync, but its request and result types are the single
 * current-schedule variants.
 */
suspend fun BFClientCore.fetchCurrentVideoSourceScheduleAsync(
    request: CurrentVideoSourceScheduleRequest,
    inDomain: String? = null,
): CurrentVideoSourceScheduleResponse = suspendCancellableCoroutine { cont ->
    fetchCurrentVideoSourceSchedule(request, object : Callback<CurrentVideoSourceScheduleResponse, APIError> {
        override fun onSuccess(result: CurrentVideoSourceScheduleResponse) {
            if (!cont.context.isActive) return
            cont.resume(result)
        }

        override fun onFailure(t: APIError) {
            if (!cont.context.isActive) return
            cont.resumeWithException(t)
        }
    }, inDomain)
}

/**
 * Keyed by a Long broadcast ID rather than a request object; the VMAP passed to onSuccess becomes
 * this function's return value.
 */
suspend fun BFClientCore.fetchVMAPAsync(broadcastID: Long, inDomain: String? = null): VMAP = suspendCancellableCoroutine { cont ->
    fetchVMAP(broadcastID, object : Callback<VMAP, APIError> {
        override fun onSuccess(result: VMAP) {
            if (!cont.context.isActive) return
            cont.resume(result)
        }

        // The failure path is identical to every other wrapper's, so error handling written for
        // one wrapper applies unchanged here.
        override fun onFailure(t: APIError) {
            if (!cont.context.isActive) return
            cont.resumeWithException(t)
        }
    }, inDomain)
}
