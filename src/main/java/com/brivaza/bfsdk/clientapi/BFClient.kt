package com.brivaza.bfsdk.clientapi

import android.content.Context
import android.net.Uri
import com.brivaza.bfsdk.clientapi.interfaces.BFClientAuth
import com.brivaza.bfsdk.clientapi.interfaces.BFClientCore
import com.brivaza.bfsdk.clientapi.interfaces.BFClientSender
import com.brivaza.bfsdk.clientapi.interfaces.BFClientUrlBuilder
import com.brivaza.bfsdk.clientapi.request.AppAuthStartRequest
import com.brivaza.bfsdk.clientapi.request.Auth0BroadcastAuthRequest
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.request.CurrentVideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.request.PlaylistRequest
import com.brivaza.bfsdk.clientapi.request.SectionRequest
import com.brivaza.bfsdk.clientapi.request.SiteRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserCodeRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLogOutRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLoginRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserStatusRequest
import com.brivaza.bfsdk.clientapi.request.VideoSourceScheduleRequest
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.AppAuthStartResponse
import com.brivaza.bfsdk.clientapi.response.Auth0BroadcastAuthResponse
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.clientapi.response.CurrentVideoSourceScheduleResponse
import com.brivaza.bfsdk.clientapi.response.PlaylistResponse
import com.brivaza.bfsdk.clientapi.response.SectionResponse
import com.brivaza.bfsdk.clientapi.response.SiteResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserCodeResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLogOutResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLoginResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserStatusResponse
import com.brivaza.bfsdk.clientapi.response.VideoSourceScheduleResponse
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.enums.BFPlatformType
import com.brivaza.bfsdk.models.vmap.VMAP
import okhttp3.OkHttpClient

/**
 * ## Summary
 * The primary client facilitates communication with the blueframe API.
 *
 * ## Platform Information
 * By default, requests to the blueframe API include information that identifies the device from which the request originated.
 * If calling this library from a mobile application, you need to set `isMobileApp` to `true`. If you do not do so, the browser
 * will be opened as if the user was on a desktop when processing an auth request. If being called from a desktop environment,
 * use an executor to call the asynchronous methods of the client.
 */
class BFClient : BFClientCore, BFClientAuth, BFClientUrlBuilder {
    /**
     * Error codes are negative and spaced five apart; keep any new code negative and distinct from
     * these.
     */
    companion object {
        /**
         * TAG is a compile-time const, but the error codes below are plain vals, so Java reaches
         * them through BFClient.Companion getters.
         */
        const val TAG = "BFClient"

        /// JSON Parsing error.
        val PARSE_ERROR: Int = -15

        /// There was an issue getting data from the API.
        val HTTP_IO_ERROR: Int = -20

        /// An error has occurred while processing the request.
        val CMS_ERROR: Int = -25

        /**
         * These sit in the companion, so every BFClient in the process shares them; -1 and "EMPTY"
         * remain until internal code assigns other values.
         */
        internal var debugPort: Int = -1
        internal var debugScheme: String = "EMPTY"
    }

    /**
     * Each constructor assigns this exactly once. Every public member forwards here, so the
     * constructors differ only in how it is built.
     */
    internal val internalClient: BFClientInternal

    /** The current domain for the blueframe API. */
    val currentDomain: String
        get() = internalClient.currentDomain

    /** The current base url for the blueframe API. */
    val baseUrl: String
        get() = internalClient.baseUrl

    /**
     * Like the other getters in this class, this reads through on every access and is never cached
     * here.
     */
    internal val sender: BFClientSender
        get() = internalClient.clientSender

    internal val httpClient: OkHttpClient
        get() = internalClient.httpClient

    /**
     * The value comes from the internal client; this class neither sets it nor checks it.
     */
    val maxCacheSize: Long
        get() = internalClient.maxCacheSize

    /**
     * This is an instance property despite its constant-style name, and its value comes from the
     * internal client.
     */
    val DEFAULT_REQUEST_TIMEOUT: Long
        get() = internalClient.DEFAULT_REQUEST_TIMEOUT

    /** Use this constructor to provide a custom okhttp3.OkHttpClient. */
    constructor(okHttpClient: OkHttpClient, baseUrl: String = "https://vcloud.brivaza.com") {
        // The caller's OkHttpClient goes to the internal client, and this path takes no Context.
        internalClient = BFClientInternal(okHttpClient, baseUrl)
    }

    /**
     * Here baseUrl is a full URL, while the next constructor takes a bare domain. Both accept a
     * String plus a Context, so name the first argument or pass connectionTimeOut to make clear
     * which one is meant.
     */
    constructor(baseUrl: String = "https://vcloud.brivaza.com", connectionTimeOut: Long = 30, context: Context) {
        internalClient = BFClientInternal(baseUrl, connectionTimeOut, context)
    }

    /** Use this constructor to provide a specific domain for the blueframe API. */
    constructor(defaultDomain: String = "vcloud.brivaza.com", context: Context) {
        // Unlike baseUrl in the constructors above, the default here has no scheme.
        internalClient = BFClientInternal(defaultDomain, context)
    }

    // Domain management strategy
    fun setDomain(domain: String) {
        // This changes the domain the instance keeps, and currentDomain and baseUrl read the
        // result. A per-call inDomain argument leaves it unchanged.
        internalClient.setDomain(domain)
    }

    /**
     * Fetches the VMAP XML for the requested broadcast ID.
     *
     * @param broadcastID The integer ID of the broadcast.
     * @param callback Callback with the VMAP if successful, or an error.
     * @param inDomain An optional domain string. This overrides the domain of the send caller if
     * provided, but does not override the domain stored in the `BFClient` instance calling this
     * method.
     */
    override fun fetchVMAP(broadcastID: Long, callback: Callback<VMAP, APIError>, inDomain: String?) {
        // Every fetch method only forwards. The outcome reaches the caller through callback, as
        // either the value or an APIError, and never as a return value.
        internalClient.fetchVMAP(broadcastID, callback, inDomain)
    }

    /** Fetches the app config for the requested `url`. */
    override fun fetchAppConfig(url: String, callback: Callback<BFAppConfig, APIError>) {
        internalClient.fetchAppConfig(url, callback)
    }

    /**
     * This matches fetchAppConfig but also passes the platform; neither method offers an inDomain
     * override.
     */
    override fun fetchAppConfigForPlatform(platform: BFPlatformType, url: String, callback: Callback<BFAppConfig, APIError>) {
        internalClient.fetchAppConfigForPlatform(platform, url, callback)
    }

    /**
     * Fetches all broadcasts.
     *
     * @param request A `BroadcastRequest` object. All fields of `BroadcastRequest` are required.
     * @param callback A callback with either a `BroadcastResponse` or an error.
     * @param inDomain An optional domain string. This overrides the domain of the send caller if
     * provided, but does not override the domain stored in the `BFClient` instance calling this
     * method.
     */
    override fun fetchBroadcasts(request: BroadcastRequest, callback: Callback<BroadcastResponse, APIError>, inDomain: String?) {
        internalClient.fetchBroadcasts(request, callback, inDomain)
    }

    /**
     * Fetches all sites.
     *
     * @param request A `SiteRequest` object. All fields of `SiteRequest` are required.
     * @param callback A callback with either a `SiteResponse` or an error.
     * @param inDomain An optional domain string. This overrides the domain of the send caller if
     * provided, but does not override the domain stored in the `BFClient` instance calling this
     * method.
     */
    override fun fetchSites(request: SiteRequest, callback: Callback<SiteResponse, APIError>, inDomain: String?) {
        internalClient.fetchSites(request, callback, inDomain)
    }

    /**
     * Fetches all sections.
     *
     * @param request A `SectionRequest` object. All fields of `SectionRequest` are required.
     * @param callback A callback with either a `SectionResponse` or an error.
     * @param inDomain An optional domain string. This overrides the domain of the send caller if
     * provided, but does not override the domain stored in the `BFClient` instance calling this
     * method.
     */
    override fun fetchSections(request: SectionRequest, callback: Callback<SectionResponse, APIError>, inDomain: String?) {
        internalClient.fetchSections(request, callback, inDomain)
    }

    /**
     * Fetches all playlists.
     *
     * @param request A `PlaylistRequest` object. All fields of `PlaylistRequest` are required.
     * @param callback A callback with either a `PlaylistResponse` or an error.
     * @param inDomain An optional domain string. This overrides the domain of the send caller if
     * provided, but does not override the domain stored in the `BFClient` instance calling this
     * method.
     */
    override fun fetchPlaylists(request: PlaylistRequest, callback: Callback<PlaylistResponse, APIError>, inDomain: String?) {
        internalClient.fetchPlaylists(request, callback, inDomain)
    }

    /**
     * Fetches all schedules.
     *
     * @param request A `VideoSourceScheduleRequest` object.
     * @param callback A callback with either a `VideoSourceScheduleResponse` or an error.
     * @param inDomain An optional domain string. This overrides the domain of the send caller if
     * provided, but does not override the domain stored in the `BFClient` instance calling this
     * method.
     */
    override fun fetchVideoSourceSchedules(request: VideoSourceScheduleRequest, callback: Callback<VideoSourceScheduleResponse, APIError>, inDomain: String?) {
        internalClient.fetchVideoSourceSchedules(request, callback, inDomain)
    }

    override fun fetchCurrentVideoSourceSchedule(request: CurrentVideoSourceScheduleRequest, callback: Callback<CurrentVideoSourceScheduleResponse, APIError>, inDomain: String?) {
        internalClient.fetchCurrentVideoSourceSchedule(request, callback, inDomain)
    }

    override fun fetchTokenUserStatus(request: TokenUserStatusRequest, callback: Callback<TokenUserStatusResponse, APIError>, inDomain: String?) {
        internalClient.fetchTokenUserStatus(request, callback, inDomain)
    }

    /**
     * This still forwards so existing callers keep working; new code should call
     * fetchTokenUserCode.
     */
    @Deprecated("This function is deprecated. Please use fetchTokenUserCode instead")
    override fun fetchAppAuthStart(request: AppAuthStartRequest, callback: Callback<AppAuthStartResponse, APIError>, inDomain: String?) {
        internalClient.fetchAppAuthStart(request, callback, inDomain)
    }

    override fun logOutTokenUser(request: TokenUserLogOutRequest, callback: Callback<TokenUserLogOutResponse, APIError>, inDomain: String?) {
        internalClient.logOutTokenUser(request, callback, inDomain)
    }

    override fun loginTokenUser(request: TokenUserLoginRequest, callback: Callback<TokenUserLoginResponse, APIError>, inDomain: String?) {
        internalClient.loginTokenUser(request, callback, inDomain)
    }

    override fun fetchTokenUserCode(request: TokenUserCodeRequest, callback: Callback<TokenUserCodeResponse, APIError>, inDomain: String?) {
        internalClient.fetchTokenUserCode(request, callback, inDomain)
    }

    override fun fetchAuth0BroadcastAuth(request: Auth0BroadcastAuthRequest, callback: Callback<Auth0BroadcastAuthResponse, APIError>, inDomain: String?) {
        internalClient.fetchAuth0BroadcastAuth(request, callback, inDomain)
    }

    /**
     * Unlike the fetch methods, the URL builders return synchronously and take no callback. The
     * redirectQueryItems map is handed to the internal builder as given.
     */
    override fun payWallRedirectUrl(
        code: String,
        broadcastID: Long,
        scheme: String,
        host: String,
        path: String,
        redirectQueryItems: Map<String, String>,
        inDomain: String?
    ): String {
        return internalClient.payWallRedirectUrl(code, broadcastID, scheme, host, path, redirectQueryItems, inDomain)
    }

    override fun tokenUserLoginUrl(
        deviceGuid: String,
        scheme: String,
        host: String,
        path: String,
        redirectQueryItems: Map<String, String>,
        inDomain: String?
    ): String {
        return internalClient.tokenUserLoginUrl(deviceGuid, scheme, host, path, redirectQueryItems, inDomain)
    }

    /**
     * This is the plain String counterpart of defaultAuthCodeUrl, for use where an android.net.Uri
     * is not wanted.
     */
    override fun defaultAuthCodeUrlString(inDomain: String?): String {
        return internalClient.defaultAuthCodeUrlString(inDomain)
    }

    override fun defaultAuthCodeUrl(inDomain: String?): Uri {
        return internalClient.defaultAuthCodeUrl(inDomain)
    }
}
