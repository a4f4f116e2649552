/*
 * Resolves a location either from the native receiver or from the triangulation service, by IP or
 * by triangulation, and then fills in address fields with a Google Geocoding request. When
 * Locator.useCachedLocation is set, each path first checks Locator's per-source cache and stores
 * fresh results back. The boolean flag on fetch and save keeps plain coordinates (false) apart
 * from geocoded ones (true). usePaidCoding returns nothing; its result arrives later through the
 * LocationInfoCallback, from inside the sender's callback.
 */
package com.brivaza.bfsdk.location

import android.content.Context

import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.interfaces.BFClientSender
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.location.abstract_.NativeReceiver
import com.brivaza.bfsdk.location.abstract_.Triangulation

import java.util.Locale

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BFLocator(private val triangulator: Triangulation, private val nativeReceiver: NativeReceiver) : Locator {

    override fun supportsTriangulation() = super.supportsTriangulation()

    override suspend fun useFreeLocation(applicationContext: Context?): Locator.Info? {
        // A cache hit returns early. On a miss, the !! throws if the context is null.
        if(Locator.useCachedLocation) Locator.fetchLastLocationForSource(Locator.Source.LocationServices, false)?.let { return it }
        return nativeReceiver.getNativeLocation(applicationContext!!.applicationContext)?.apply { Locator.saveLastLocationForSource(this, false) }
    }

    override suspend fun usePaidLocation(context: Context?, apiKey: String?, allowIP: Boolean, useTriangulation: Boolean): Locator.Info? {
        // useTriangulation false selects the IP lookup and true selects triangulation, with
        // allowIP passed on. Each branch checks its own source's cache, and apiKey and context
        // must be non-null.
        val locationInfo: Locator.Info? = if (!useTriangulation) {
            if(Locator.useCachedLocation) Locator.fetchLastLocationForSource(Locator.Source.IP, false)?.let { return it }
            triangulator.getIPLocation(apiKey!!, context!!)
        } else {
            if(Locator.useCachedLocation) Locator.fetchLastLocationForSource(Locator.Source.Triangulation, false)?.let { return it }
            triangulator.getTriangulationLocation(allowIP, apiKey!!, context!!)
        }
        // Only non-null results are cached, so a null result lets the next call try again.
        return locationInfo?.apply { Locator.saveLastLocationForSource(this, false) }
    }

    override fun usePaidCoding(sender: BFClientSender, applicationContext: Context, uncoded: Locator.Info, apiKey: String, callback: Locator.LocationInfoCallback) {
        // An info that already has a postal code counts as coded and is returned without any
        // request.
        if(uncoded.postalCode != null) return callback.onSuccess(uncoded)

        // The coded cache is keyed by the uncoded info's source, and an info without a source
        // skips the cache.
        if(Locator.useCachedLocation) uncoded.source?.let {
            Locator.fetchLastLocationForSource(it, true)?.let { cached -> return callback.onSuccess(cached) }
        }

        // A null coordinate is sent as the text "null"; onSuccess then reports GeoCodingFailed
        // without parsing the response.
        val locationString = "${uncoded.latitude},${uncoded.longitude}"
        val url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=$locationString&key=$apiKey"
        val geoDecodeRequest = Request.Builder().url(url).get().build()

        sender.sendReceiveStringBack(geoDecodeRequest, object : Callback<String, APIError> {
            override fun onSuccess(result: String) {
                try {
                    if(uncoded.latitude != null && uncoded.longitude != null && uncoded.source != null) {
                        // The builder is seeded with the original coordinates and source, so the
                        // coded info keeps them.
                        val infoBuilder = Locator.Info.InfoBuilder().withLatitude(uncoded.latitude!!).withLongitude(uncoded.longitude!!).withSource(uncoded.source!!)
                        val mainObj = JSONObject(result)
                        val resultsArray = mainObj.getJSONArray("results")
                        // Only the first result is read. An empty results array still builds and
                        // caches an info holding only coordinates and source.
                        if(resultsArray.length() >= 1) {
                            val componentArray = resultsArray.getJSONObject(0).getJSONArray("address_components")
                            for (a in 0 until componentArray.length()) {
                                val component = componentArray.getJSONObject(a)
                                // Each component is matched by its first type only. For example,
                                // long_name "Travis County" of type administrative_area_level_2
                                // gives the county "travis".
                                when (component.getJSONArray("types").getString(0)) {
                                    "locality" -> infoBuilder.withCity(component.getString("short_name"))
                                    "administrative_area_level_1" -> infoBuilder.withRegionName(component.getString("short_name"))
                                    "administrative_area_level_2" -> infoBuilder.withCounty(component.getString("long_name").lowercase(Locale.ENGLISH).replace(" county", ""))
                                    "country" -> infoBuilder.withCountryCode(component.getString("short_name"))
                                    "postal_code" -> infoBuilder.withPostalCode(component.getString("long_name"))
                                }
                            }
                        }
                        val finalLocationInfo = infoBuilder.build()
                        Locator.saveLastLocationForSource(finalLocationInfo, true)
                        callback.onSuccess(finalLocationInfo)
                    }
                    else callback.onFailure(Locator.LocationFailure.GeoCodingFailed)
                } catch (e: JSONException) {
                    // A malformed body, a missing results key or a missing field ends up here. The
                    // error is logged and reported as a deserialize failure.
                    BFLog.debug("LOCATOR", e.localizedMessage)
                    callback.onFailure(Locator.LocationFailure.GeoCodingFailedDeserialize)
                }
            }

            // Request failures are reported as GeoCodingFailed, the same value used for missing
            // coordinates.
            override fun onFailure(t: APIError) = callback.onFailure(Locator.LocationFailure.GeoCodingFailed)
        })
    }

}
