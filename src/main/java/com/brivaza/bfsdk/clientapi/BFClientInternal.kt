/*
 * Turns a domain or base URL into one OkHttp client and a set of feature clients (content, auth,
 * URL building, geo and concurrency), then forwards each interface method to one of them. Each
 * constructor builds or adopts the HTTP client, fixes baseUrl and currentDomain, and wraps the
 * client in a single sender that all networked feature clients share. Every feature client except
 * the concurrency one reads baseUrl and currentDomain through lambdas, so a later setDomain
 * changes where their subsequent calls go. The top-level getBaseUrl and createBaseUrlFrom turn a
 * bare domain into that base URL.
 */
package com.brivaza.bfsdk.clientapi

import android.content.Context
import android.net.Uri
import android.os.Handler

import com.brivaza.bfsdk.access.geo.GeoCheckResponse
import com.brivaza.bfsdk.clientapi.implementations.BFClientAuthImpl
import com.brivaza.bfsdk.clientapi.implementations.BFClientConcurrencyImpl
import com.brivaza.bfsdk.clientapi.implementations.BFClientCoreImpl
import com.brivaza.bfsdk.clientapi.implementations.BFClientGeoImpl
import com.brivaza.bfsdk.clientapi.implementations.BFClientSenderImpl
import com.brivaza.bfsdk.clientapi.implementations.BFClientUrlBuilderImpl
import com.brivaza.bfsdk.clientapi.interfaces.BFClientAuth
import com.brivaza.bfsdk.clientapi.interfaces.BFClientConcurrency
import com.brivaza.bfsdk.clientapi.interfaces.BFClientCore
import com.brivaza.bfsdk.clientapi.interfaces.BFClientGeo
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
import com.brivaza.bfsdk.clientapi.response.ConcurrencyResponse
import com.brivaza.bfsdk.clientapi.response.CurrentVideoSourceScheduleResponse
import com.brivaza.bfsdk.clientapi.response.PlaylistResponse
import com.brivaza.bfsdk.clientapi.response.SectionResponse
import com.brivaza.bfsdk.clientapi.response.SiteResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserCodeResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLogOutResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLoginResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserStatusResponse
import com.brivaza.bfsdk.clientapi.response.VideoSourceScheduleResponse
import com.brivaza.bfsdk.extensions.getAppName
import com.brivaza.bfsdk.extensions.getAppVersionName
import com.brivaza.bfsdk.extensions.isMobileApp
import com.brivaza.bfsdk.location.BaseStation
import com.brivaza.bfsdk.location.WifiAccessPoint
import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.models.api.ConcurrencyLimits
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.enums.BFPlatformType
import com.brivaza.bfsdk.models.vmap.VMAP

import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request


fun getBaseUrl(domain: String?, defaultBaseUrl: String): String {
    if (domain == "127.0.0.1:8080") {
        return "http://127.0.0.1:8080/"
    } else if (domain == null) {
        return defaultBaseUrl
    } else {
        return createBaseUrlFrom(domain)
    }
}

/**
 * The trailing slash in the result comes from HttpUrl, which renders an empty path as "/". host()
 * throws IllegalArgumentException for a value it cannot parse as a host, and that exception
 * reaches whoever called getBaseUrl, including setDomain and the domain constructor.
 */
fun createBaseUrlFrom(providedDomain: String): String {
    return HttpUrl.Builder()
        .scheme("https")
        .host(providedDomain)
        .build()
        .toString()
}

//BFClient API service using OKHTTP
internal class BFClientInternal : BFClientCore, BFClientAuth, BFClientUrlBuilder, BFClientGeo, BFClientConcurrency {

    //Private
    private val cacheControl = CacheControl.Builder().maxAge(15, TimeUnit.MINUTES).build()
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, the size limit of the disk cache built by the two
     * Context constructors; the custom-client constructor does not read it. Property initializers
     * run before a secondary constructor's body, so this value and cacheControl are already set
     * when the constructors use them.
     */
    var maxCacheSize = 50L * 1024 * 1024 // 50 MiB
        private set

    //Public
    val clientCore: BFClientCore
    val clientGeo: BFClientGeo
    val clientAuth: BFClientAuth
    val clientConcurrency: BFClientConcurrency
    /**
     * The URL builder gets only the two lambdas and no sender or HTTP client, so its methods build
     * strings and Uris without sending anything.
     */
    val clientUrlBuilder: BFClientUrlBuilder
    /**
     * One sender wraps httpClient and is handed to every networked feature client, so they share
     * its connection pool, cache and cookie jar.
     */
    val clientSender: BFClientSender
    internal val httpClient: OkHttpClient
    /**
     * Seconds. Only the domain constructor applies it. The base-URL constructor uses its own
     * connectionTimeOut without updating this value, so this still reports 30 there.
     */
    val DEFAULT_REQUEST_TIMEOUT = 30L
    var baseUrl: String
        private set
    /**
     * In the two URL constructors this is the parsed URL's authority, which includes a port when
     * one is written explicitly.
     */
    var currentDomain: String
        private set

    /**
     * The clients read baseUrl and currentDomain through lambdas rather than copies, so a new
     * domain reaches them on their next call without rebuilding anything. The result is https
     * with no path, except for the local address that getBaseUrl sends to http.
     */
    fun setDomain(domain: String) {
        currentDomain = domain
        baseUrl = getBaseUrl(domain, baseUrl)
    }

    //Implementations for use of default base url by domain host
    constructor(defaultDomain: String = "api.videohost.example", context: Context) {

        //Create the URL builder
        clientUrlBuilder = BFClientUrlBuilderImpl(
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )

        //Create chached okhttp instance
        val cacheDir = context.applicationContext.cacheDir
        // The cache sits directly in the application's cache directory rather than a per-instance
        // folder, so every instance built with a Context points its cache at the same directory.
        val cache = okhttp3.Cache(cacheDir, maxCacheSize)
        // The cookie jar is the BFCookieJar singleton, so cookies are shared in memory by every
        // client built through the Context constructors. The user agent values come from the
        // Context extension functions.
        this.httpClient = OkHttpClient.Builder()
            .cache(cache)
            .readTimeout(DEFAULT_REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .connectTimeout(DEFAULT_REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .cookieJar(BFCookieJar.cookieJar)
            .addInterceptor(UserAgentInterceptor(context.getAppName(), context.getAppVersionName(),  context.isMobileApp()))
            .build()

        //Create the clients
        currentDomain = defaultDomain
        baseUrl = getBaseUrl(defaultDomain, "")
        // The sender must be created after httpClient, because it captures that instance, and
        // before the feature clients, which all receive it.
        clientSender = BFClientSenderImpl(httpClient)
        clientCore = BFClientCoreImpl(
            cacheControl = this.cacheControl,
            sender = this.clientSender,
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )
        // Geo is the only feature client given httpClient directly as well as the sender.
        clientGeo = BFClientGeoImpl(
            httpClient = this.httpClient,
            sender = this.clientSender,
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )
        clientAuth = BFClientAuthImpl(
            sender = this.clientSender,
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )
        // The concurrency client receives no baseUrl or currentDomain lambda, so setDomain has no
        // path into it through this class.
        clientConcurrency = BFClientConcurrencyImpl(
            sender = this.clientSender
        )

    }

    //Implementation for use of a custom OKHTTP client with default base url
    //provide base url for alternate implementations
    constructor(okHttpClient : OkHttpClient, baseUrl : String = "https://api.videohost.example") {

        //Create the URL builder
        clientUrlBuilder = BFClientUrlBuilderImpl(
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )

        // Ensure the provided OkHttpClient has the correct User-Agent interceptor
        val clientBuilder = okHttpClient.newBuilder()

        // Check if a UserAgentInterceptor is already present
        val hasUserAgentInterceptor = clientBuilder.interceptors()
            .any { it is UserAgentInterceptor }

        // newBuilder copies the supplied client's application interceptors into this list, and
        // only that list is checked, not network interceptors. If none is a UserAgentInterceptor,
        // one is added with "app-testing", "0000" and a null mobile flag. The caller's own client
        // is left unchanged.
        if (!hasUserAgentInterceptor) {
            // Add the default UserAgentInterceptor if not present
            clientBuilder.addInterceptor(UserAgentInterceptor("app-testing", "0000", null))
        }

        // A client built from newBuilder keeps the original's connection pool, dispatcher, cache
        // and timeouts, so those settings come from the caller, not from this class.
        this.httpClient = clientBuilder.build()

        //If the url can't be parsed, fall back to invalid placeholders
        val url = baseUrl.toHttpUrlOrNull()
        // Both properties get placeholders first so they are assigned on every path.
        // toHttpUrlOrNull returns null for a string without an http or https scheme, such as
        // "api.videohost.example", and in that case the placeholders stay.
        this.baseUrl = "Invalid baseUrl"
        this.currentDomain = "Invalid domain"
        if (url != null) {
            this.baseUrl = url.toString()
            this.currentDomain = url.toUrl().authority
        }

        //Create the clients
        clientSender = BFClientSenderImpl(httpClient)
        clientCore = BFClientCoreImpl(
            cacheControl = this.cacheControl,
            sender = this.clientSender,
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )
        clientGeo = BFClientGeoImpl(
            httpClient = this.httpClient,
            sender = this.clientSender,
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )
        clientAuth = BFClientAuthImpl(
            sender = this.clientSender,
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )
        clientConcurrency = BFClientConcurrencyImpl(
            sender = this.clientSender,
        )
    }

    //Implementation for use of default implementation based on passed base url
    constructor(baseUrl: String = "https://api.videohost.example", connectionTimeOut : Long = 30, context: Context) {

        //Create the URL builder
        clientUrlBuilder = BFClientUrlBuilderImpl(
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )

        //Create chached okhttp instance
        val cacheDir = context.applicationContext.cacheDir
        val cache = okhttp3.Cache(cacheDir, maxCacheSize)
        // connectionTimeOut is in seconds and sets both read and connect timeouts. A value of 10
        // gives 10 s for each, OkHttp treats 0 as no timeout, and a negative value makes the
        // builder throw.
        this.httpClient = OkHttpClient.Builder()
            .cache(cache)
            .readTimeout(connectionTimeOut, TimeUnit.SECONDS)
            .connectTimeout(connectionTimeOut, TimeUnit.SECONDS)
            .cookieJar(BFCookieJar.cookieJar)
            .addInterceptor(UserAgentInterceptor(context.getAppName(), context.getAppVersionName(), context.isMobileApp()))
            .build()

        //If the url can't be parsed, fall back to invalid placeholders
        val url = baseUrl.toHttpUrlOrNull()
        // The parsing matches the custom-client constructor, but these placeholders are spelled
        // with underscores.
        this.baseUrl = "Invalid_baseUrl"
        this.currentDomain = "Invalid_domain"
        if (url != null) {
            this.baseUrl = url.toString()
            this.currentDomain = url.toUrl().authority
        }

        //Create the clients
        clientSender = BFClientSenderImpl(httpClient)
        clientCore = BFClientCoreImpl(
            cacheControl = this.cacheControl,
            sender = this.clientSender,
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )
        clientGeo = BFClientGeoImpl(
            httpClient = this.httpClient,
            sender = this.clientSender,
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )
        clientAuth = BFClientAuthImpl(
            sender = this.clientSender,
            baseUrl = { this.baseUrl },
            currentDomain = { this.currentDomain },
        )
        clientConcurrency = BFClientConcurrencyImpl(
            sender = this.clientSender,
        )
    }

    //Function Delegations
    override fun fetchVMAP(
        broadcastID: Long,
        callback: Callback<VMAP, APIError>,
        inDomain: String?,
    ) {
        // Content and schedule calls, from VMAP through the current schedule, go to clientCore,
        // with inDomain passed unchanged.
        clientCore.fetchVMAP(broadcastID, callback, inDomain)
    }

    override fun fetchAppConfig(
        url: String,
        callback: Callback<BFAppConfig, APIError>,
    ) {
        // App config takes a full URL and no inDomain, so the result of this call does not depend
        // on baseUrl or setDomain at this level.
        clientCore.fetchAppConfig(url, callback)
    }

    override fun fetchAppConfigForPlatform(
        platform: BFPlatformType,
        url: String,
        callback: Callback<BFAppConfig, APIError>
    ) {
        clientCore.fetchAppConfigForPlatform(platform, url, callback)
    }

    override fun fetchBroadcasts(
        request: BroadcastRequest,
        callback: Callback<BroadcastResponse, APIError>,
        inDomain: String?,
    ) {
        clientCore.fetchBroadcasts(request, callback, inDomain)
    }

    override fun fetchSites(
        request: SiteRequest,
        callback: Callback<SiteResponse, APIError>,
        inDomain: String?,
    ) {
        clientCore.fetchSites(request, callback, inDomain)
    }

    override fun fetchSections(
        request: SectionRequest,
        callback: Callback<SectionResponse, APIError>,
        inDomain: String?,
    ) {
        clientCore.fetchSections(request, callback, inDomain)
    }

    override fun fetchPlaylists(
        request: PlaylistRequest,
        callback: Callback<PlaylistResponse, APIError>,
        inDomain: String?,
    ) {
        clientCore.fetchPlaylists(request, callback, inDomain)
    }

    override fun fetchVideoSourceSchedules(
        request: VideoSourceScheduleRequest,
        callback: Callback<VideoSourceScheduleResponse, APIError>,
        inDomain: String?,
    ) {
        clientCore.fetchVideoSourceSchedules(request, callback, inDomain)
    }

    override fun fetchCurrentVideoSourceSchedule(
        request: CurrentVideoSourceScheduleRequest,
        callback: Callback<CurrentVideoSourceScheduleResponse, APIError>,
        inDomain: String?,
    ) {
        clientCore.fetchCurrentVideoSourceSchedule(request, callback, inDomain)
    }

    override fun fetchTokenUserStatus(
        request: TokenUserStatusRequest,
        callback: Callback<TokenUserStatusResponse, APIError>,
        inDomain: String?,
    ) {
        // The token-user calls and the Auth0 broadcast call go to clientAuth, which reads the same
        // baseUrl and currentDomain lambdas.
        clientAuth.fetchTokenUserStatus(request, callback, inDomain)
    }

    @Deprecated("This function is deprecated. Please use fetchTokenUserCode instead")
    override fun fetchAppAuthStart(
        request: AppAuthStartRequest,
        callback: Callback<AppAuthStartResponse, APIError>,
        inDomain: String?,
    ) {
        clientAuth.fetchAppAuthStart(request, callback, inDomain)
    }

    override fun logOutTokenUser(
        request: TokenUserLogOutRequest,
        callback: Callback<TokenUserLogOutResponse, APIError>,
        inDomain: String?,
    ) {
        clientAuth.logOutTokenUser(request, callback, inDomain)
    }

    override fun loginTokenUser(
        request: TokenUserLoginRequest,
        callback: Callback<TokenUserLoginResponse, APIError>,
        inDomain: String?,
    ) {
        clientAuth.loginTokenUser(request, callback, inDomain)
    }

    override fun fetchTokenUserCode(
        request: TokenUserCodeRequest,
        callback: Callback<TokenUserCodeResponse, APIError>,
        inDomain: String?,
    ) {
        clientAuth.fetchTokenUserCode(request, callback, inDomain)
    }
    override fun fetchAuth0BroadcastAuth(
        request: Auth0BroadcastAuthRequest,
        callback: Callback<Auth0BroadcastAuthResponse, APIError>,
        inDomain: String?,
    ) {
        clientAuth.fetchAuth0BroadcastAuth(request, callback, inDomain)
    }

    override fun payWallRedirectUrl(
        code: String,
        broadcastID: Long,
        scheme: String,
        host: String,
        path: String,
        redirectQueryItems: Map<String, String>,
        inDomain: String?,
    ): String {
        // The URL-building methods return synchronously and take inDomain as an alternative to the
        // stored domain. The redirect scheme, host, path and query items describe the address that
        // is passed along inside the result.
        return clientUrlBuilder.payWallRedirectUrl(code, broadcastID, scheme, host, path, redirectQueryItems, inDomain)
    }

    override fun tokenUserLoginUrl(
        deviceGuid: String,
        scheme: String,
        host: String,
        path: String,
        redirectQueryItems: Map<String, String>,
        inDomain: String?,
    ): String {
        return clientUrlBuilder.tokenUserLoginUrl(deviceGuid, scheme, host, path, redirectQueryItems, inDomain)
    }

    override fun defaultAuthCodeUrlString(
        inDomain: String?,
    ): String {
        return clientUrlBuilder.defaultAuthCodeUrlString(inDomain)
    }

    override fun defaultAuthCodeUrl(
        inDomain: String?,
    ): Uri {
        return clientUrlBuilder.defaultAuthCodeUrl(inDomain)
    }

    /**
     * Geo status reports through a callback, while the two geo methods below are suspend functions
     * that return their result directly.
     */
    override fun fetchGeoStatus(
        broadcastID: Long,
        location: Locator.Info?,
        callback: Callback<GeoCheckResponse, APIError>,
        inDomain: String?,
    ) {
        clientGeo.fetchGeoStatus(broadcastID, location, callback, inDomain)
    }

    /**
     * This is a suspend call and must be made from a coroutine. A null result is passed straight
     * through.
     */
    override suspend fun fetchGeoLocation(
        request: Request,
        allowIP: Boolean,
        context: Context
        ): Locator.Info? {
        return clientGeo.fetchGeoLocation(request, allowIP, context)
    }

    override suspend fun geolocationLookup(
        context: Context,
        apiKey: String,
        allowIP: Boolean,
        networkOperator: String?,
        networkOperatorName: String?,
        wifis: List<WifiAccessPoint>,
        cells: List<BaseStation>
    ): Locator.Info? {
        return clientGeo.geolocationLookup(context, apiKey, allowIP, networkOperator, networkOperatorName, wifis, cells)
    }

    /**
     * Unlike the other networked calls, this one takes no inDomain.
     */
    override fun fetchConcurrencyStatus(
        limit: ConcurrencyLimits,
        callback: Callback<ConcurrencyResponse, APIError>
    ) {
        clientConcurrency.fetchConcurrencyStatus(limit, callback)
    }

    //Send a request with a Handler. Get a Response object in return.
    fun <T> send(
        request: Request,
        callback: Callback<T, APIError>,
        responseDecoder: (String) -> T,
        handler: Handler
    ) {
        // responseDecoder turns the response body string into T. The request, callback, decoder
        // and Handler go unchanged to the sender shared with the feature clients.
        clientSender.send(request, callback, responseDecoder, handler)
    }

    //For requests looking for a string response use this method
    fun sendReceiveStringBack(
        request: Request,
        callback: Callback<String, APIError>,
        handler: Handler
    ) {
        // This is the same sender path without a decoder, so the callback receives the body as a
        // String.
        clientSender.sendReceiveStringBack(request, callback, handler)
    }
}
