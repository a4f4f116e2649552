/*
 * Declares the geolocation client: two suspending lookups that yield a Locator.Info, or null when
 * no location is found, and a callback-based check that reports a GeoCheckResponse or an APIError
 * for a broadcast ID and an optional location.
 */
package com.brivaza.bfsdk.clientapi.interfaces

import android.content.Context
import com.brivaza.bfsdk.access.geo.GeoCheckResponse
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.location.BaseStation
import com.brivaza.bfsdk.location.WifiAccessPoint
import com.brivaza.bfsdk.location.abstract_.Locator
import okhttp3.Request

interface BFClientGeo {

    /**
     * A null result can be passed straight to fetchGeoStatus, whose location parameter is also
     * nullable.
     */
    suspend fun fetchGeoLocation(request: Request, allowIP: Boolean, context: Context): Locator.Info?

    fun fetchGeoStatus(
        broadcastID: Long,
        location: Locator.Info?,
        callback: Callback<GeoCheckResponse, APIError>,
        inDomain: String? = null
    )

    /**
     * Like fetchGeoLocation, this result is nullable, so callers must handle the case where no
     * location is returned.
     */
    suspend fun geolocationLookup(
        context: Context,
        apiKey: String,
        allowIP: Boolean,
        networkOperator: String?,
        networkOperatorName: String?,
        wifis: List<WifiAccessPoint>,
        cells: List<BaseStation>
    ): Locator.Info?
}
