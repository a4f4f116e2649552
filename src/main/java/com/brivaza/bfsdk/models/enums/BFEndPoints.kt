/*
 * Each subtype names one server route, and path() maps it to a relative path; Vmap and GeoCheck
 * carry an id that becomes the last path segment. The request builders append that path to a
 * caller-supplied base URL, add the given headers and return OkHttp GET or POST requests, while
 * createUri builds an Android Uri from a bare domain. For GETs with parameters, the params object
 * is serialized to JSON and flattened by toQueryPair into query pairs. The objects hold no state,
 * so the methods can be called in any order.
 */
package com.brivaza.bfsdk.models.enums

import android.net.Uri
import com.brivaza.bfsdk.clientapi.BFClient
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

sealed class BFEndPoints {

    object LoginWeb : BFEndPoints()
    object LogoutTokenUser : BFEndPoints()
    object LoginTokenUser : BFEndPoints()
    object FetchTokenUserCode : BFEndPoints()
    object TokenUserStatus : BFEndPoints()
    object Auth0BroadcastAuth : BFEndPoints()
    object AppAuthStart : BFEndPoints()

    class Vmap(val broadcastId: Long) : BFEndPoints()
    class GeoCheck(val id: Long) : BFEndPoints()

    object  Broadcasts : BFEndPoints()
    object  Sites : BFEndPoints()
    object  Sections : BFEndPoints()
    object  PlayLists : BFEndPoints()
    object AvailablePasses : BFEndPoints()
    object PurchaseHistory : BFEndPoints()

    object CurrentVideoSourceSchedule : BFEndPoints()
    object VideoSourceSchedule : BFEndPoints()

    object  DefaultAuthCodeUrl : BFEndPoints()

    /**
     * The when covers every sealed subtype, so a new endpoint will not compile until it gets a
     * branch here; for example Vmap(42) yields "api/broadcast/vmap/42".
     */
    fun path() : String {
        return when (this) {
            is LoginWeb -> "auth/app"
            is LogoutTokenUser -> "api/client/app/logout"
            is LoginTokenUser -> "api/client/app/token"
            is FetchTokenUserCode -> "api/client/app/code"
            is TokenUserStatus -> "api/client/app/auth"
            is Auth0BroadcastAuth -> "api/client/app/authorizeuser"
            is AppAuthStart -> "api/client/broadcast/appAuthStart"
            is Vmap -> "api/broadcast/vmap/$broadcastId"
            is GeoCheck -> "api/broadcast/auth/$id"
            is  Broadcasts -> "api/viewer/broadcast"
            is  Sites -> "api/viewer/site"
            is  Sections -> "api/viewer/section"
            is  PlayLists -> "api/viewer/playlist"
            is AvailablePasses -> "api/client/app/accesspasses"
            is PurchaseHistory -> "api/client/app/purchasehistory"
            is CurrentVideoSourceSchedule -> "api/client/videoSourceSchedule/currentBroadcast"
            is VideoSourceSchedule -> "api/client/videoSourceSchedule"

            is DefaultAuthCodeUrl -> "auth/code"
        }
    }

    /**
     * T is reified so Json.encodeToJsonElement can find T's serializer at the call site; params
     * must encode to a JSON object, or toQueryPair throws.
     */
    internal inline fun <reified T> createGETRequestWithQueryParams(
        baseUrl: String,
        params:T,
        headers: Map<String, String> = emptyMap()
    ) : Request  =
        Request.Builder()
            .get()
            .url(
                baseUrl.toHttpUrl()
                    .newBuilder()
                    .addPathSegments(path())
                    .apply {
                        // Pairs are added in the order of the encoded object's entries.
                        toQueryPair(Json.encodeToJsonElement(params)).forEach {
                            this.addQueryParameter(it.first, it.second)
                        }
                    }
                    .build()
            )
            .apply {
                // addHeader appends, so each map entry becomes one header in the map's iteration
                // order.
                headers.forEach {
                    this.addHeader(
                        name = it.key,
                        value = it.value
                    )
                }
            }
            .build()


    /**
     * Builds the same URL as the query variant but with no parameters; toHttpUrl throws
     * IllegalArgumentException if baseUrl is not a valid http or https URL.
     */
    internal fun createGETRequest(
        baseUrl: String,
        headers: Map<String, String> = emptyMap()
    ) : Request =
        Request.Builder()
            .get()
            .url(
                baseUrl.toHttpUrl()
                    .newBuilder()
                    .addPathSegments(path())
                    .build()
            )
            .apply {
                headers.forEach {
                    this.addHeader(
                        name = it.key,
                        value = it.value
                    )
                }
            }
            .build()

    /**
     * Unlike the GET builders, this one serializes with the caller's encoder, so its settings
     * shape the body; the body carries no media type, so any Content-Type must come from headers.
     */
    internal inline fun <reified T> createPOSTRequest(
        baseUrl: String,
        body: T,
        headers: Map<String, String> = emptyMap(),
        encoder : Json
    ) : Request  =
        Request.Builder()
            .post(encoder.encodeToString(body).toRequestBody(null))
            .url(baseUrl.toHttpUrl().newBuilder().addPathSegments(path()).build())
            .apply {
                headers.forEach {
                    this.addHeader(
                        name = it.key,
                        value = it.value
                    )
                }
            }
            .build()

    /**
     * The scheme is BFClient.debugScheme unless it equals "EMPTY", in which case https is used;
     * domain is used as the authority as given.
     */
    fun createUri(domain: String): Uri = Uri.Builder()
        .scheme(BFClient.debugScheme.takeIf { it != "EMPTY" } ?: "https")
        .authority(domain)
        .path(path())
        .build()

    /**
     * Serializes item with the default Json and delegates to the JsonElement overload.
     */
    inline fun <reified T> toQueryPair(item: T): List<Pair<String, String>> =
        this.toQueryPair(Json.encodeToJsonElement(item))

    /**
     * Only top-level entries count: primitives with non-blank content give one pair, non-empty
     * arrays give one pair with items joined by commas, and nested objects are dropped. For
     * example {"id":5,"tags":["a","b"],"q":""} gives [("id","5"),("tags","a,b")].
     */
    fun toQueryPair(jsonElement: JsonElement): List<Pair<String, String>> =
        mutableListOf<Pair<String, String>>()
            .apply {
                jsonElement.jsonObject.entries.forEach {
                    if (it.value is JsonPrimitive &&  (it.value as JsonPrimitive).content.isNotBlank()) {
                        this.add(Pair(it.key, it.value.jsonPrimitive.content))
                    }
                    (it.value as? JsonArray)?.takeIf { array -> array.isNotEmpty() }?.let { array ->
                        this.add(Pair(it.key, array.joinToString(",") { item -> item.jsonPrimitive.content }))
                    }
                }
            }
            .toList()
}
