/*
 * Defines how the SDK gets a device location: a paid lookup, the platform's own location services,
 * and paid reverse geocoding that reports back through a callback. Every result is an Info, which
 * only InfoBuilder can create and which gets its creation time stamped at build. The companion
 * object holds process-wide state: a map of cached Info keyed by source and geocoded flag, and an
 * optional expiry limit. Cached entries are checked against that limit only when they are fetched.
 * It also combines VMAP flags with device permission and feature checks, and builds a SHA-256
 * signature over location fields.
 */
package com.brivaza.bfsdk.location.abstract_

import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.adapters.Crypto
import com.brivaza.bfsdk.clientapi.interfaces.BFClientSender
import com.brivaza.bfsdk.location.BFCellReceiver
import com.brivaza.bfsdk.location.BFWifiReceiver
import com.brivaza.bfsdk.location.LocationUtil
import com.brivaza.bfsdk.models.vmap.VMAP

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Date

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * THINGS I CAN DO AS A LOCATOR:
 *
 * 1. use free location
 * 2. use paid location
 * 3. generate sig
 */
interface Locator {

    /**
     * Returns true unless an implementing class overrides it.
     */
    fun supportsTriangulation(): Boolean {
        return true
    }

    /**
     * The result is nullable, so callers must handle a lookup that produces no Info.
     */
    suspend fun usePaidLocation(context: Context?, apiKey: String?, allowIP: Boolean, useTriangulation: Boolean): Info?

    /**
     * Use the Default Android Location Services to get Locations.
     */
    suspend fun useFreeLocation(applicationContext: Context?): Info?

    /**
     * All locations have Lat / Long - this method will use those and create a city, state, zip etc at whatever level of information can be populated.
     */
    fun usePaidCoding(sender: BFClientSender, context: Context, uncoded: Info, apiKey: String, callback: LocationInfoCallback)

    /**
     * Receives the outcome of usePaidCoding, so failures arrive as LocationFailure values instead
     * of being thrown to the caller.
     */
    abstract class LocationInfoCallback {
        abstract fun onSuccess(locationInfo: Info)
        abstract fun onFailure(reason: LocationFailure)
    }

    /**
     * Each case extends Throwable, so it can be thrown or passed to onFailure. Each case is a
     * singleton object, so callers match on the case type or on identity.
     */
    sealed class LocationFailure : Throwable() {
        object ParametersUnavailableForLocationLookUp : LocationFailure()

        object LocationServicesUnavailableOnDevice : LocationFailure()
        object LocationServicesPermissionsDenied : LocationFailure()
        object LocationServicesTimedOut : LocationFailure()

        object LocationLookUpFailed : LocationFailure()
        object LocationLookUpFailedDeserialize : LocationFailure()

        object GeoCodingFailed : LocationFailure()
        object GeoCodingFailedDeserialize : LocationFailure()

        object Unkown
    }

    /**
     * Things I need to know as a Location Info.
     */
    @Serializable
    class Info private constructor() {

        /**
         * Every property has a private setter, so apart from deserialization only
         * InfoBuilder.build assigns values. Source stays null unless withSource was called, and
         * saveLastLocationForSource skips such an Info.
         */
        @SerialName("source")
        var source: Source? = null
            private set

        /**
         * Epoch milliseconds set by build to the current time. A deserialized Info that lacks this
         * field keeps 0, which isLocationInfoExpired treats as expired.
         */
        @SerialName("creationDate")
        var creationDate: Long = 0
            private set

        /**
         * Optional City of Location
         */
        @SerialName("city")
        var city: String? = null
            private set

        @SerialName("country_code")
        var countryCode: String? = null
            private set

        /**
         * Latitude of Location
         */
        @SerialName("latitude")
        var latitude: Double? = null
            private set

        /**
         * Longitude of Location
         */
        @SerialName("longitude")
        var longitude: Double? = null
            private set

        @SerialName("postal_code")
        var postalCode: String? = null
            private set
        @SerialName("region_name")
        var regionName: String? = null
            private set

        /**
         * Each with method stores its value and returns the same builder so calls can be chained.
         * Calling one twice keeps the last value.
         */
        class InfoBuilder {
            private var source: Source? = null
            private var latitude: Double? = null
            private var longitude: Double? = null
            private var city: String? = null
            private var county: String? = null
            private var regionName: String? = null
            private var countryCode: String? = null
            private var postalCode: String? = null

            fun withSource (source: Source): InfoBuilder {
                this.source = source
                return this
            }
            fun withLatitude(latitude: Double): InfoBuilder {
                this.latitude = latitude
                return this
            }

            fun withLongitude(longitude: Double): InfoBuilder {
                this.longitude = longitude
                return this
            }

            fun withCity(city:String): InfoBuilder {
                this.city = city
                return this
            }

            fun withCounty(county:String): InfoBuilder {
                this.county = county
                return this
            }

            fun withRegionName(regionName:String): InfoBuilder {
                this.regionName = regionName
                return this
            }

            fun withCountryCode(countryCode:String): InfoBuilder {
                this.countryCode = countryCode
                return this
            }

            fun withPostalCode(postalCode:String): InfoBuilder {
                this.postalCode = postalCode
                return this
            }

            /**
             * Each call creates a new Info stamped with the current time, so two builds from one
             * builder get separate timestamps.
             */
            fun build(): Info {
                val info = Info()
                info.source = this.source
                info.latitude = this.latitude
                info.longitude = this.longitude
                info.postalCode = this.postalCode
                info.city = this.city
                info.regionName = this.regionName
                info.countryCode = this.countryCode
                info.creationDate = Date().time

                return info
            }
        }
    }

    /**
     * The enum name becomes part of the cache key built by createLocationKey.
     */
    enum class Source {
        Triangulation,
        LocationServices,
        IP
    }


    companion object {

        var useCachedLocation: Boolean = true

        /**
         * When null, the 10-minute default applies. setExpireTime clamps any stored value to at
         * most 30 minutes.
         */
        private var userSetExpireTimeInMs: Long? = null

        // 10 Minutes: Default Expiration Time for a Location
        private const val defaultLocationExpirationLimitInMs = 600_000L

        // 30 Minutes: max Expiration time for Location
        private const val maxLocationExpirationLimitInMs = 1800000L


        /**
         * mutableMapOf keeps insertion order, so keys.first() in saveLastLocationForSource is the
         * oldest key still present. Overwriting an existing key does not move it to the end.
         */
        private var cachedLocations = mutableMapOf<String, Info>()


        /**
         * Builds a SHA-256 signature over the signing key, IP address and location fields.
         */
        fun sign(location: Info, ipAddress: String, signingKey:String): String {
            val formatter : NumberFormat = DecimalFormat.getNumberInstance()
            formatter.setRoundingMode(RoundingMode.UNNECESSARY)
            // The field order is part of the signature, and anyone checking it must join the same
            // nine fields in the same order, including the empty seventh slot. Coordinates pass
            // through BigDecimal(toString()).toPlainString() so that scientific notation never
            // appears; for example, 1.0E-5 becomes "0.000010" and 37.5 stays "37.5".
            val locationStringParts = arrayListOf(
                signingKey,
                location.city ?: "",
                location.countryCode ?: "",
                ipAddress,
                location.latitude?.let { BigDecimal(it.toString()).toPlainString() } ?: "",
                location.longitude?.let { BigDecimal(it.toString()).toPlainString() } ?: "",
                "",
                location.postalCode,
                location.regionName,
            );

            // Nulls become empty strings, so the separators stay in place. With key "k", a null
            // city, country "US", ip "ip", latitude 37.5, longitude -122.0 and null postal code
            // and region, the result is "k||US|ip|37.5|-122.0|||".
            val locationString = locationStringParts.joinToString(separator = "|", transform = { part -> part ?: "" })
            val sig = Crypto.hex(Crypto.sha256(locationString));
            return sig
        }

        /**
         * Either a Wi-Fi or a cell permission alone is enough, because triangulation can use
         * whichever source is allowed.
         */
        fun deviceHasRequiredTriangulationPermissions(context: Context): Boolean {
            val canScanForWiFiNetworks = LocationUtil.WifiReceiver.permissionsGranted(context.applicationContext)
            val canScanForCellTowers = LocationUtil.CellReceiver.permissionsGranted(context.applicationContext)
            return canScanForWiFiNetworks || canScanForCellTowers
        }

        /**
         * As with the permission check, either cell or Wi-Fi scanning capability alone is enough.
         */
        fun deviceHasRequiredTriangulationFeatures(context: Context): Boolean {
            val deviceCanScanForCellTowers = LocationUtil.CellReceiver.featureAvailable(context.applicationContext)
            val deviceCanScanForWiFiNetworks = LocationUtil.WifiReceiver.featureAvailable(context.applicationContext)
            return deviceCanScanForCellTowers || deviceCanScanForWiFiNetworks
        }

        fun deviceHasRequiredNativePermissions(context: Context): Boolean {
            return LocationUtil.Native.permissionsGranted(context.applicationContext)
        }

        fun deviceHasRequiredNativeFeatures(context: Context): Boolean {
            return LocationUtil.Native.featureAvailable(context)
        }

        /**
         * Reuses the native permission check, so the IP path and the native path pass or fail
         * together on permissions.
         */
        fun deviceHasRequiredIPPermissions(context: Context): Boolean {
            return LocationUtil.Native.permissionsGranted(context.applicationContext)
        }

        /**
         * Always true, so in deviceHasRequiredFeatures the IP branch depends only on the VMAP
         * flags.
         */
        fun deviceHasRequiredIPFeatures(): Boolean {
            // Do we need anything to check for IP Features
            return true
        }

        /**
         * The device qualifies if at least one mode that VMAP enables has its permissions. IP
         * lookup counts only when paid location is also enabled. For example, if paid is off,
         * untrusted is on and the native permission is granted, the result is true even without
         * triangulation permissions.
         */
        fun deviceHasRequiredPermissions(context: Context, vmap: VMAP): Boolean {
            val ppeEnabled = vmap.usePaidGeoLocation()
            val npeEnabled = vmap.allowUntrustedGeoLocation()
            val allowIP = vmap.usePaidGeoLocation() && vmap.allowIpLookup()
            val isCapableOfNativePPE = deviceHasRequiredTriangulationPermissions(context)
            val isCapableOfNPE = deviceHasRequiredNativePermissions(context)
            val isCapableOfIPLookup = deviceHasRequiredIPPermissions(context)

            return (ppeEnabled && isCapableOfNativePPE) ||
                    (npeEnabled && isCapableOfNPE) ||
                    (allowIP && isCapableOfIPLookup)
        }

        /**
         * Mirrors deviceHasRequiredPermissions but checks hardware features, so a device can pass
         * one check and fail the other.
         */
        fun deviceHasRequiredFeatures(context: Context, vmap: VMAP): Boolean {
            val ppeEnabled = vmap.usePaidGeoLocation()
            val npeEnabled = vmap.allowUntrustedGeoLocation()
            val allowIP = vmap.usePaidGeoLocation() && vmap.allowIpLookup()
            val isCapableOfNativePPE = deviceHasRequiredTriangulationFeatures(context)
            val isCapableOfNPE = deviceHasRequiredNativeFeatures(context)
            val isCapableOfIPLookup = deviceHasRequiredIPFeatures()

            return (ppeEnabled && isCapableOfNativePPE) ||
                    (npeEnabled && isCapableOfNPE) ||
                    (allowIP && isCapableOfIPLookup)
        }


        /**
         * An Info with a null source is silently not cached. The entry is stored under the source
         * and geocoded flag, so a new result replaces the earlier one for the same pair.
         */
        fun saveLastLocationForSource(locationInfo: Info, isGeoCoded: Boolean) {
            locationInfo.source?.let { source ->
                val key = createLocationKey(source, isGeoCoded)

                val prevLocation = cachedLocations[key]

                // Keep at most 10 entries: drop the oldest when adding a new key
                if (prevLocation == null && cachedLocations.keys.size >= 10) {
                    val firstKey = cachedLocations.keys.first()
                    cachedLocations.remove(firstKey)
                }

                cachedLocations[key] = locationInfo
                BFLog.debug(TAG, "Cached location Saved: ${locationInfo.source} - GeoCoded: $isGeoCoded with Key $key")
            }
        }

        /**
         * An expired entry is left in the map and null is returned. The entry stays until a later
         * save overwrites it or resetCachedLocations clears it.
         */
        fun fetchLastLocationForSource(source: Source, isGeoCoded: Boolean): Info? {
            val key = createLocationKey(source, isGeoCoded)
            cachedLocations[key]?.let {
                // Only use the cached Location if it is not expired
                if (!isLocationInfoExpired(it.creationDate)) {
                    BFLog.warn(TAG, "Using cached Location")
                    return it
                } else {
                    BFLog.warn(TAG, "Could not use cached Location!")
                }
            }
            return null
        }

        /**
         * With the default of 600,000 ms, a location fetched at time T is still valid at T+600,000
         * because Date.after is strict. It is expired at T+600,001.
         */
        fun isLocationInfoExpired(fetchedTimeInMs: Long): Boolean {
            val nowTime = Date()
            val locationExpirationTime = userSetExpireTimeInMs ?: Locator.defaultLocationExpirationLimitInMs
            val expireLimit = Date(fetchedTimeInMs + locationExpirationTime)
            return nowTime.after(expireLimit)
        }

        /**
         * For example, the IP source with geocoding gives "CachedLocation-IP-true", so each source
         * can hold one geocoded and one uncoded entry.
         */
        fun createLocationKey(source: Source, isGeoCoded: Boolean) : String {
            return "CachedLocation-${source}-${isGeoCoded}"
        }

        fun resetCachedLocations() {
            cachedLocations.clear()
        }

        fun createWifiReceiver(context: Context): WifiReceiver {
            // The safe cast yields null if the service is missing, and that null is passed on to
            // the receiver.
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            return BFWifiReceiver(wifiManager)
        }

        fun createCellReceiver(context: Context): CellReceiver {
            val telephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            return BFCellReceiver(telephonyManager)
        }

        /**
         * Uses the given context directly, unlike the receiver factories, which go through
         * applicationContext.
         */
        fun getLocationManager(context: Context): LocationManager? {
            return context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        }

        /**
         * An input of 3,600,000 is stored as 1,800,000, while 60,000 is kept as given. Null
         * restores the 10-minute default. Zero or negative values pass through, which makes a
         * cached location expire almost at once.
         */
        fun setExpireTime(timeInMs: Long?) {
            // allow setting less than but dont allow more than 30 minutes
            userSetExpireTimeInMs = if (timeInMs != null && timeInMs > maxLocationExpirationLimitInMs) {
                maxLocationExpirationLimitInMs
            } else {
                timeInMs
            }
        }


        const val TAG = "LOCATION"
    }

}
