/*
 * Builds HTTP requests for the BlueFrame endpoints, hands them to a BFClientSender, and turns
 * response bodies into typed results delivered through Callback objects. Each fetch resolves a
 * base URL from an optional per-call domain and the baseUrl lambda, then appends an endpoint path
 * and query parameters derived from the JSON-encoded request DTO. It then passes the sender a
 * lambda that decodes the body. Some fetches wrap the caller's callback to stamp the resolved
 * domain onto results, or to chain a second request, as the platform app config lookup does. The
 * class holds only its constructor dependencies, so both lambdas are read fresh on every request.
 */
package com.brivaza.bfsdk.clientapi.implementations

import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.adapters.XML
import com.brivaza.bfsdk.clientapi.BFClient
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.getBaseUrl
import com.brivaza.bfsdk.clientapi.interfaces.BFClientCore
import com.brivaza.bfsdk.clientapi.interfaces.BFClientSender
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.request.CurrentVideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.request.PlaylistRequest
import com.brivaza.bfsdk.clientapi.request.SectionRequest
import com.brivaza.bfsdk.clientapi.request.SiteRequest
import com.brivaza.bfsdk.clientapi.request.VideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.clientapi.response.CurrentVideoSourceScheduleResponse
import com.brivaza.bfsdk.clientapi.response.ErrorResponse
import com.brivaza.bfsdk.clientapi.response.PlaylistResponse
import com.brivaza.bfsdk.clientapi.response.SectionResponse
import com.brivaza.bfsdk.clientapi.response.SiteResponse
import com.brivaza.bfsdk.clientapi.response.VideoSourceScheduleResponse
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.enums.BFEndPoints
import com.brivaza.bfsdk.models.enums.BFPlatformType
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.vmap.VMAP

import java.net.URL

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Business-logic layer for the BF client. Knows how to assemble URLs,
 * query strings, and DTO parsing for each BlueFrame endpoint.
 *
 * No Android types — depends only on:
 *  - [BFClientSender] to execute HTTP requests,
 *  - [baseUrl] as a lambda for the primary base URL, evaluated on every call, and
 *  - [currentDomain] as a lambda for the current domain (same reason).
 */
internal class BFClientCoreImpl(
    val cacheControl: CacheControl,
    val sender: BFClientSender,
    val baseUrl: () -> String,
    val currentDomain: () -> String
) : BFClientCore {

    /** Fetch and parse the VMAP XML of a broadcast. */
    override fun fetchVMAP(
        broadcastID: Long,
        callback: Callback<VMAP, APIError>,
        inDomain: String?
    ) {
        // The VMAP request is built by the endpoint from the resolved base URL, with no
        // cacheControl passed in, and the body is asked for as a raw string because it is parsed
        // as XML rather than JSON.
        val request = BFEndPoints.Vmap(broadcastID).createGETRequest(getBaseUrl(inDomain, baseUrl()))
        sender.sendReceiveStringBack(request, object : Callback<String, APIError> {
            override fun onFailure(t: APIError) {
                callback.onFailure(t)
            }

            override fun onSuccess(result: String) {
                // XML deserialization and VMAP.fromXML share one try block, so an exception from
                // either step lands in the same catch.
                try {
                    val root = XML.deserialize(result)
                    val parsed = VMAP.fromXML(root)
                    callback.onSuccess(parsed)
                } catch (e: Exception) {
                    BFLog.error("BFClient", "Failed to parse VMAP: ${e.message}")
                    BFLog.error("BFClient", e.toString())

                    // The body may be an API error payload instead of VMAP XML
                    val error = parseError(result)
                    // A decoded server error takes precedence, so the caller sees the API's own
                    // code and message; the generic PARSE_ERROR, carrying the XML exception's
                    // message, goes out only when the body yields no error here.
                    if (error != null) {
                        callback.onFailure(error)
                    } else {
                        callback.onFailure(APIError(BFClient.PARSE_ERROR, "Failed to parse VMAP: ${e.message}"))
                    }
                }
            }

            // Swallows any decoding exception and yields null, which sends the VMAP handler to its
            // generic parse error instead of throwing out of the callback.
            private fun parseError(body: String): APIError? {
                return try {
                    BFSerializable.serializer
                        .decodeFromString<ErrorResponse>(body)
                        .error
                } catch (e: Exception) {
                    null
                }
            }
        })
    }

    /** Fetch remote app config JSON. */
    override fun fetchAppConfig(
        url: String,
        callback: Callback<BFAppConfig, APIError>
    ) {
        // The full URL comes from the caller rather than from the base URL lambda, and the shared
        // cacheControl policy is attached.
        val request = Request.Builder()
            .url(url)
            .get()
            .cacheControl(cacheControl)
            .build()

        sender.send(request, object : Callback<BFAppConfig, APIError> {
            override fun onFailure(t: APIError) = callback.onFailure(t)
            override fun onSuccess(result: BFAppConfig) {
                // The URL that was actually fetched is recorded on the config, so a config loaded
                // through a platform override carries the override URL rather than the first one.
                result.appConfigSrcUrl = url
                callback.onSuccess(result)
            }
        }, { body -> BFSerializable.serializer.decodeFromString<BFAppConfig>(body) })
    }

    /**
     * Fetch an app config and apply any per-platform override URL.
     * Falls back to the base config if the platform has no override.
     */
    override fun fetchAppConfigForPlatform(
        platform: BFPlatformType,
        url: String,
        callback: Callback<BFAppConfig, APIError>
    ) {
        fetchAppConfig(url, object : Callback<BFAppConfig, APIError> {
            override fun onFailure(t: APIError) {
                callback.onFailure(t)
            }

            override fun onSuccess(result: BFAppConfig) {
                // Only the four listed platform types map to override fields; any other type, a
                // missing deviceOverride or a null field gives null, and the base config is
                // returned as it is.
                val override: URL? = when (platform) {
                    BFPlatformType.AndroidTV -> result.deviceOverride?.androidTV
                    BFPlatformType.AmazonFireTV -> result.deviceOverride?.amazonFireTV
                    BFPlatformType.AndroidMobile -> result.deviceOverride?.androidMobile
                    BFPlatformType.AmazonFireMobile -> result.deviceOverride?.amazonFireMobile
                    else -> null
                }
                if (override != null) {
                    // The override is fetched with plain fetchAppConfig and the caller's own
                    // callback. At most one hop happens, and any override inside the second config
                    // is ignored. A failure there reaches the caller without falling back to the
                    // base config.
                    fetchAppConfig(override.toString(), callback)
                } else {
                    callback.onSuccess(result)
                }
            }
        })
    }

    /** Fetch broadcasts list. */
    override fun fetchBroadcasts(
        request: BroadcastRequest,
        callback: Callback<BroadcastResponse, APIError>,
        inDomain: String?
    ) {
        // getBaseUrl receives the per-call domain together with the freshly evaluated primary base
        // URL.
        val url = getBaseUrl(inDomain, baseUrl())
        // The domain stamped on results is fixed before sending: with inDomain null it is whatever
        // currentDomain() returns now, so a domain change while the request is in flight does not
        // affect it.
        val targetDomain = inDomain ?: currentDomain()
        // OkHttp's toHttpUrl throws IllegalArgumentException for a malformed base URL, and that
        // surfaces synchronously from this method rather than through the callback.
        val urlBuilder = url.toHttpUrl().newBuilder()
            .addPathSegments(BFEndPoints.Broadcasts.path())
        // The endpoint turns the encoded request into name/value pairs, and each pair becomes one
        // query parameter in iteration order. A pair ("limit", "20") appends limit=20, with OkHttp
        // percent-encoding the value.
        for ((name, value) in BFEndPoints.Broadcasts.toQueryPair(Json.encodeToJsonElement(request))) {
            urlBuilder.addQueryParameter(name, value)
        }
        // Unlike the sites, sections and playlists requests, this one carries no cacheControl.
        val httpRequest = Request.Builder().get().url(urlBuilder.build()).build()

        sender.send(httpRequest, object : Callback<BroadcastResponse, APIError> {
            override fun onFailure(t: APIError) {
                callback.onFailure(t)
            }

            override fun onSuccess(result: BroadcastResponse) {
                // Each broadcast is tagged with the domain it was fetched from; an empty list
                // passes through unchanged.
                for (broadcast in result.broadcasts) {
                    broadcast.domain = targetDomain
                }
                callback.onSuccess(result)
            }
        }, { body -> BFSerializable.serializer.decodeFromString<BroadcastResponse>(body) })
    }

    /** Fetch sites list. */
    override fun fetchSites(
        request: SiteRequest,
        callback: Callback<SiteResponse, APIError>,
        inDomain: String?
    ) {
        val url = getBaseUrl(inDomain, baseUrl())
        val urlBuilder = url.toHttpUrl().newBuilder()
            .addPathSegments(BFEndPoints.Sites.path())
        for ((name, value) in BFEndPoints.Sites.toQueryPair(Json.encodeToJsonElement(request))) {
            urlBuilder.addQueryParameter(name, value)
        }
        // The request is built and then rebuilt through newBuilder only to attach cacheControl,
        // which gives the same result as setting it on the first builder.
        val httpRequest = Request.Builder().get().url(urlBuilder.build()).build()
            .newBuilder()
            .cacheControl(cacheControl)
            .build()

        // The caller's callback is passed straight to the sender, so sites arrive exactly as
        // decoded, with no domain stamping.
        sender.send(httpRequest, callback, { body ->
            BFSerializable.serializer.decodeFromString<SiteResponse>(body)
        })
    }

    /** Fetch video sections list. */
    override fun fetchSections(
        request: SectionRequest,
        callback: Callback<SectionResponse, APIError>,
        inDomain: String?
    ) {
        // Same URL assembly as sites, differing only in the endpoint path and query pairs.
        val url = getBaseUrl(inDomain, baseUrl())
        val urlBuilder = url.toHttpUrl().newBuilder()
            .addPathSegments(BFEndPoints.Sections.path())
        for ((name, value) in BFEndPoints.Sections.toQueryPair(Json.encodeToJsonElement(request))) {
            urlBuilder.addQueryParameter(name, value)
        }
        val httpRequest = Request.Builder().get().url(urlBuilder.build()).build()
            .newBuilder()
            .cacheControl(cacheControl)
            .build()

        // As with sites, sections go straight to the caller's callback with no post-processing.
        sender.send(httpRequest, callback, { body ->
            BFSerializable.serializer.decodeFromString<SectionResponse>(body)
        })
    }

    /** Fetch playlists. */
    override fun fetchPlaylists(
        request: PlaylistRequest,
        callback: Callback<PlaylistResponse, APIError>,
        inDomain: String?
    ) {
        // Playlists follow the sites pattern: base URL, endpoint path, query pairs from the
        // encoded request, then cacheControl.
        val url = getBaseUrl(inDomain, baseUrl())
        val urlBuilder = url.toHttpUrl().newBuilder()
            .addPathSegments(BFEndPoints.PlayLists.path())
        for ((name, value) in BFEndPoints.PlayLists.toQueryPair(Json.encodeToJsonElement(request))) {
            urlBuilder.addQueryParameter(name, value)
        }
        val httpRequest = Request.Builder().get().url(urlBuilder.build()).build()
            .newBuilder()
            .cacheControl(cacheControl)
            .build()

        sender.send(httpRequest, callback, { body ->
            BFSerializable.serializer.decodeFromString<PlaylistResponse>(body)
        })
    }

    /** Fetch raw video source schedules. */
    override fun fetchVideoSourceSchedules(
        request: VideoSourceScheduleRequest,
        callback: Callback<VideoSourceScheduleResponse, APIError>,
        inDomain: String?
    ) {
        // Schedules are assembled like broadcasts but without domain stamping, so results do not
        // record their source domain.
        val url = getBaseUrl(inDomain, baseUrl())
        val urlBuilder = url.toHttpUrl().newBuilder()
            .addPathSegments(BFEndPoints.VideoSourceSchedule.path())
        for ((name, value) in BFEndPoints.VideoSourceSchedule.toQueryPair(Json.encodeToJsonElement(request))) {
            urlBuilder.addQueryParameter(name, value)
        }
        // No cacheControl is attached to this request.
        val httpRequest = Request.Builder().get().url(urlBuilder.build()).build()

        sender.send(httpRequest, callback, { body ->
            BFSerializable.serializer.decodeFromString<VideoSourceScheduleResponse>(body)
        })
    }

    /** Fetch the current video source schedule. */
    override fun fetchCurrentVideoSourceSchedule(
        request: CurrentVideoSourceScheduleRequest,
        callback: Callback<CurrentVideoSourceScheduleResponse, APIError>,
        inDomain: String?
    ) {
        val url = getBaseUrl(inDomain, baseUrl())
        // Resolved before sending, for the same reason as in fetchBroadcasts.
        val targetDomain = inDomain ?: currentDomain()
        val urlBuilder = url.toHttpUrl().newBuilder()
            .addPathSegments(BFEndPoints.CurrentVideoSourceSchedule.path())
        for ((name, value) in BFEndPoints.CurrentVideoSourceSchedule.toQueryPair(Json.encodeToJsonElement(request))) {
            urlBuilder.addQueryParameter(name, value)
        }
        val httpRequest = Request.Builder().get().url(urlBuilder.build()).build()

        sender.send(httpRequest, object : Callback<CurrentVideoSourceScheduleResponse, APIError> {
            override fun onFailure(t: APIError) {
                callback.onFailure(t)
            }

            override fun onSuccess(result: CurrentVideoSourceScheduleResponse) {
                // Both the response and its nested broadcast get the domain; a null broadcast is
                // skipped by the safe call while the response is still stamped.
                result.domain = targetDomain
                result.broadcast?.domain = targetDomain
                callback.onSuccess(result)
            }
        }, { body ->
            BFSerializable.serializer.decodeFromString<CurrentVideoSourceScheduleResponse>(body)
        })
    }
}
