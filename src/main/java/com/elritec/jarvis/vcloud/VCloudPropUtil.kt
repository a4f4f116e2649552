/*
 * Converts React Native prop maps into SDK broadcast objects, and SDK playback states into strings
 * for the JavaScript side. parseBroadcastInfo reads each field through the typed getters, and each
 * getter calls verifyProperty first. A missing key or a wrong type therefore aborts parsing with
 * an exception instead of returning a partial BroadcastInfo. toReactState goes the other way,
 * giving one string per PlaybackState value.
 */
package com.elritec.jarvis.vcloud

import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

/**
 * Fields are read in order and the first missing or mistyped one throws; requireLogin is the only
 * field given a default, and only for an unknown string value.
 */
@Throws(MissingPropertyException::class, InvalidPropertyTypeException::class)
fun parseBroadcastInfo(map: ReadableMap): BroadcastInfo {
    val title: String = map.getStringOrThrow("title")
    // The id arrives as a JavaScript number, is read as an Int, then widened to the Long the SDK
    // model takes.
    val id = map.getIntOrThrow("id").toLong()
    val siteTitle = map.getStringOrThrow("siteTitle")
    val domain = map.getStringOrThrow("domain")
    val requireLoginValue = map.getStringOrThrow("requireLogin")
    // Unknown values fall back to no login requirement
    val requireLogin = when (requireLoginValue) {
        "login" -> BFBroadcast.BFRequireLogin.Login
        "ppv" -> BFBroadcast.BFRequireLogin.PPV
        else -> BFBroadcast.BFRequireLogin.No
    }
    val nowPlayingPosterImageUrl = map.getStringOrThrow("nowPlayingPosterImageURL")
    val posterImageUrl = map.getStringOrThrow("posterImageURL")
    val isRegionBlocking = map.getBoolOrThrow("isRegionBlocking")
    val isLiveBroadcast = map.getBoolOrThrow("isLiveBroadcast")

    return BroadcastInfo(
        id = id,
        broadcastTitle = title,
        siteTitle = siteTitle,
        domain = domain,
        requireLogin = requireLogin,
        nowPlayingPosterImageURL = nowPlayingPosterImageUrl,
        posterImageURL = posterImageUrl,
        isRegionBlocking = isRegionBlocking,
        isLiveBroadcast = isLiveBroadcast
    )
}

@Throws(InvalidPropertyTypeException::class, MissingPropertyException::class)
fun ReadableMap.getStringOrThrow(propertyName: String): String {
    verifyProperty(propertyName, ReadableType.String)
    // The non-null assertion relies on verifyProperty: a JS null has type Null, so it is rejected
    // before getString runs.
    return getString(propertyName)!!
}

@Throws(InvalidPropertyTypeException::class, MissingPropertyException::class)
fun ReadableMap.getIntOrThrow(propertyName: String): Int {
    verifyProperty(propertyName, ReadableType.Number)
    return getInt(propertyName)
}

@Throws(InvalidPropertyTypeException::class, MissingPropertyException::class)
fun ReadableMap.getBoolOrThrow(propertyName: String): Boolean {
    verifyProperty(propertyName, ReadableType.Boolean)
    return getBoolean(propertyName)
}

@Throws(InvalidPropertyTypeException::class, MissingPropertyException::class)
fun ReadableMap.verifyProperty(propertyName: String, expectedType: ReadableType) {
    // Presence is checked first, so an absent key gives MissingPropertyException; title: null is
    // present with type Null and gives InvalidPropertyTypeException("title", "Null", "String").
    if (!hasKey(propertyName)) throw MissingPropertyException(propertyName)
    val type = getType(propertyName)
    if (type != expectedType) throw InvalidPropertyTypeException(propertyName, type.name, expectedType.name)
}

fun PlaybackState.toReactState(): String {
    // The when has no else branch, so it must name every PlaybackState; Playing maps to
    // "playable", not "playing".
    return when (this) {
        PlaybackState.Unset -> "unknown"
        PlaybackState.Idle -> "idle"
        PlaybackState.Buffering -> "buffering"
        PlaybackState.Playing -> "playable"
        PlaybackState.Stalled -> "stalled"
        PlaybackState.Complete -> "complete"
        PlaybackState.AdPlaying -> "ad-playing"
        PlaybackState.Error -> "error"
        PlaybackState.Blocked -> "blocked"
    }
}
