/*
 * Decides whether the device may play this broadcast, based on where it is.
 * getBroadcastGeoBlockedStatus checks the features and permissions the VMAP asks for, then gets a
 * location through getDeviceLocation. It may geocode that location through processUncodedLocation
 * and geoCode, then sends it to the server in geoCheck, and handleGeoCheckResponse turns the
 * verdict into a success value or a thrown failure. Callback-based Locator and client calls are
 * wrapped with suspendCancellableCoroutine so they can be awaited. The location field is the only
 * state written, and only after a check passes.
 */
package com.brivaza.bfsdk.access.geo

import android.content.Context
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BFAlertCodes
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.interfaces.BFClientCore
import com.brivaza.bfsdk.clientapi.interfaces.BFClientGeo
import com.brivaza.bfsdk.clientapi.interfaces.BFClientSender
import com.brivaza.bfsdk.clientapi.interfaces.fetchGeoStatusAsync
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.models.vmap.VMAP
import kotlinx.coroutines.isActive
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Each instance serves one broadcast: every check reads the constructor's broadcast, so checking
 * another broadcast needs a new instance.
 */
class BroadcastGeoBlockChecker(
    private val context: Context,
    private val clientCore: BFClientCore,
    private val clientGeo: BFClientGeo,
    private val clientSender: BFClientSender,
    private val locator: Locator,
    private val broadcast: BroadcastInfo
): IGeoChecker {

    /**
     * Stays null until a check passes; a later failing check does not reset it, so it can hold the
     * location from an earlier success.
     */
    override var location: Locator.Info? = null

    /**
     * Returns a success value or throws: a GeoBlockCheckFailure subtype, or whatever geoCode or
     * the server fetch throws, such as a Locator.LocationFailure.
     */
    override suspend fun getBroadcastGeoBlockedStatus(vmap: VMAP): GeoBlockCheckSuccess {

        if (!broadcast.isRegionBlocking) {
            return GeoBlockCheckSuccess.IsNotGeoBlocked
        }

        // These flags record what the VMAP requests. Triangulation and IP both need paid
        // geolocation, while native services only need untrusted geolocation allowed.
        val usesTriangulation = vmap.usePaidGeoLocation() && locator.supportsTriangulation()
        val usesNativeServices = vmap.allowUntrustedGeoLocation()
        val usesIP = vmap.usePaidGeoLocation() && vmap.allowIpLookup()
        val deviceSupportsTriangulation = Locator.deviceHasRequiredTriangulationFeatures(context)
        val deviceSupportsNativeServices = Locator.deviceHasRequiredNativeFeatures(context)
        val deviceSupportsIP = Locator.deviceHasRequiredIPFeatures()
        val hasRequiredTriPermissions = Locator.deviceHasRequiredTriangulationPermissions(context)
        val hasRequiredNativePermissions = Locator.deviceHasRequiredNativePermissions(context)
        val hasRequiredIPPermissions = Locator.deviceHasRequiredIPPermissions(context)

        // One requested method with device support is enough. Example: the VMAP requests only
        // native services and the device lacks them but supports triangulation, so the result is
        // false, because triangulation was not requested.
        val deviceHasRequiredFeatures = ((usesTriangulation && deviceSupportsTriangulation) ||
                (usesNativeServices && deviceSupportsNativeServices) ||
                (usesIP && deviceSupportsIP))

        if (!deviceHasRequiredFeatures) {
            BFLog.debug("LOCATION", "deviceHasRequiredFeatures false")
            // The server is still queried, with a null location, only to obtain its block message
            // for the exception.
            val geoCheckFailed = geoCheck(broadcast, null)
            throw GeoBlockCheckFailure.DeviceDoesNotHaveRequiredFeatures(geoCheckFailed.blockMessage)
        }

        // This check is separate from the feature check. The method that passes here can differ
        // from the one that passed there. In that case getDeviceLocation finds no requested,
        // usable method, and the call ends in UndeterminedLocation.
        val deviceHasRequiredPermissions = ((usesTriangulation && hasRequiredTriPermissions) ||
                (usesNativeServices && hasRequiredNativePermissions) ||
                (usesIP && hasRequiredIPPermissions))

        if (!deviceHasRequiredPermissions) {
            BFLog.debug("LOCATION", "deviceHasRequiredPermissions false")
            val geoCheckFailed = geoCheck(broadcast, null)
            throw GeoBlockCheckFailure.DeviceDoesNotHaveRequiredPermissions(geoCheckFailed.blockMessage)
        }

        // These flags ignore the VMAP and describe only the device. getDeviceLocation combines
        // them with the request flags, and for IP with the VMAP's own settings.
        val useTri = (deviceSupportsTriangulation && hasRequiredTriPermissions)
        val useNative = (deviceSupportsNativeServices && hasRequiredNativePermissions)
        val useIP = (deviceSupportsIP && hasRequiredIPPermissions)

        val uncodedLocation = getDeviceLocation(vmap, usesTriangulation, useTri, usesNativeServices, useNative, useIP)
        if (uncodedLocation == null) {
            throw GeoBlockCheckFailure.UndeterminedLocation(null)
        }

        // A failed geocode arrives as a thrown LocationFailure from geoCode rather than as null
        // here.
        val location = processUncodedLocation(vmap, uncodedLocation) ?: throw GeoBlockCheckFailure.UndeterminedLocation("Failed to process location")
        val geoCheckResponse = geoCheck(broadcast, location)
        return handleGeoCheckResponse(geoCheckResponse, broadcast, location)
    }

    /**
     * Only a non-blocked response returns, so the return type is narrowed to
     * IsNotInGeoBlockedRegion. A blocked response throws, using the server's message or a
     * formatted alert code when the server sends none.
     */
    private fun handleGeoCheckResponse(geoCheckResponse: GeoCheck, broadcast: BroadcastInfo, location: Locator.Info): GeoBlockCheckSuccess.IsNotInGeoBlockedRegion {
        val isInGeoBlockedRegion = geoCheckResponse.isGeoBlocked
        if (isInGeoBlockedRegion) {
            throw GeoBlockCheckFailure.IsInGeoBlockedRegion(broadcast, geoCheckResponse.blockMessage
                ?: BFAlertCodes.formatErrorMessage(BFAlertCode.geoBlockIsInGeoBlockedRegion))
        }
        this.location = location
        return GeoBlockCheckSuccess.IsNotInGeoBlockedRegion(broadcast, location)
    }

    /**
     * The location may be null. The feature and permission failure paths call this with null only
     * to fetch a block message.
     */
    private suspend fun geoCheck(
        broadcast: BroadcastInfo,
        location: Locator.Info?
    ): GeoCheck {
        BFLog.debug("LOCATION","Requesting Geo Check")
        val json = Json

        BFLog.debug("LOCATION", "Checking access with Location: ${json.encodeToString(location)}")

        val geoCheckResponse = clientGeo.fetchGeoStatusAsync(
            broadcastID = broadcast.id,
            location = location
        )
        // Only geoBlocked == 1 counts as blocked. Any other value, such as 0 or 2, is treated as
        // not blocked.
        return GeoCheck(geoCheckResponse.geoBlocked == 1, geoCheckResponse.blockMessage)
    }


    /**
     * geoCode already returns the uncoded location when paid geocoding is off, so both branches of
     * the when give the same result in that case.
     */
    suspend fun processUncodedLocation(vmap: VMAP, uncodedLocation: Locator.Info): Locator.Info? {
        BFLog.debug("LOCATION", "Processing location")
        val codedLocation = geoCode(vmap, uncodedLocation)
        return when (vmap.usePaidGeoCoding()) {
            true -> codedLocation
            false -> uncodedLocation
        }
    }

    /**
     * Wraps the callback-based Locator in a suspend call. Each callback resumes the continuation
     * once, with the coded location or by throwing the failure reason.
     */
    private suspend fun geoCode(vmap: VMAP, uncodedLocation: Locator.Info): Locator.Info? {
        return suspendCancellableCoroutine { continuation ->
            if (vmap.usePaidGeoCoding()) {
                BFLog.debug("LOCATION", "Attempting Geo Code")
                // The VMAP's API key is passed through to the geocoding call.
                locator.usePaidCoding(clientSender, context, uncodedLocation, vmap.googleMapsApiKey ,object : Locator.LocationInfoCallback() {
                    override fun onSuccess(locationInfo: Locator.Info) {
                        if (!continuation.context.isActive) {
                            // The continuation was canceled before it completed
                            return
                        }
                        continuation.resume(locationInfo)
                    }

                    override fun onFailure(reason: Locator.LocationFailure) {
                        if (!continuation.context.isActive) {
                            // The continuation was canceled before it completed
                            return
                        }
                        continuation.resumeWithException(reason)
                    }
                })
            } else {
                // With paid geocoding off, the input location is returned unchanged, without
                // contacting any service.
                BFLog.debug("LOCATION", "VMAP does not allow for geoCoding. Using uncoded location instead")
                if (!continuation.context.isActive) {
                    // The continuation was canceled before it completed
                    return@suspendCancellableCoroutine
                }
                continuation.resume(uncodedLocation)
            }
        }
    }

    /**
     * Triangulation is tried first, with IP lookup allowed inside it when permitted. Native
     * location services are the fallback. IP lookup alone is used when the VMAP requests it and
     * neither of the others can be used. Returns null when no requested and usable method yields
     * a location.
     */
    private suspend fun getDeviceLocation(vmap: VMAP, requestingTri: Boolean, canUseTri: Boolean, requestingNative: Boolean, canUseNative: Boolean, canUseIp: Boolean): Locator.Info? {
        BFLog.debug("LOCATION", "Requesting Device Location")
        // Example: triangulation is requested and usable but returns null, and native services are
        // requested but unusable. The call then logs and returns null. IP lookup alone is not
        // tried here, because it was already allowed inside triangulateLocation.
        if (requestingTri && canUseTri) {
            // The else branch is the value of this return expression, so the null it gives is
            // returned directly.
            return triangulateLocation(vmap, canUseIp) ?: if (requestingNative && canUseNative) {
                locationServicesLocation() ?: run {
                    BFLog.debug("LOCATION", "All Location services failed to get location")
                    return null
                }
            } else {
                BFLog.debug("LOCATION", "All Location services failed to get location")
                null
            }
        } else if (requestingNative && canUseNative) {
            // run with return exits getDeviceLocation itself after logging, not just the lambda.
            return locationServicesLocation() ?: run {
                BFLog.debug("LOCATION", "All Location services failed to get location")
                return null
            }
        } else if (vmap.usePaidGeoLocation() && vmap.allowIpLookup() && canUseIp) {
            return IPLocation(vmap)
        }
        BFLog.debug("LOCATION", "All Location services failed to get location")
        return null
    }


    private suspend fun triangulateLocation(
        vmap: VMAP,
        canUseIp: Boolean
    ): Locator.Info? {
        // useTriangulation is always on here. IP lookup is added only when both the VMAP and the device
        // permit it.
        return locator.usePaidLocation(
            context = context,
            apiKey = vmap.googleMapsApiKey,
            allowIP = vmap.allowIpLookup() && canUseIp,
            useTriangulation = true
        )
    }

    /**
     * Native device services, with no API key.
     */
    private suspend fun locationServicesLocation(): Locator.Info? {
        return locator.useFreeLocation(context)
    }

    /**
     * Paid lookup from IP address only: triangulation is off and IP is always allowed, so callers
     * must check the VMAP and the device first.
     */
    private suspend fun IPLocation(
        vmap: VMAP
    ): Locator.Info? {
        return locator.usePaidLocation(
            context = context,
            apiKey = vmap.googleMapsApiKey,
            allowIP = true,
            useTriangulation = false
        )
    }

    /**
     * Fetches the VMAP for a broadcast, passing the broadcast's domain as the last argument. A
     * failed fetch is thrown to the awaiting caller as the APIError.
     */
    private suspend fun getVMap(broadcast: BFBroadcast): VMAP {
        return suspendCancellableCoroutine { continuation ->
            clientCore.fetchVMAP(broadcast.id, object : Callback<VMAP, APIError> {
                override fun onSuccess(result: VMAP) {
                    if (!continuation.context.isActive) {
                        // The continuation was canceled before it completed
                        return
                    }
                    continuation.resume(result)
                }

                override fun onFailure(t: APIError) {
                    if (!continuation.context.isActive) {
                        // The continuation was canceled before it completed
                        return
                    }
                    continuation.resumeWithException(t)
                }

            }, broadcast.domain)
        }
    }

    /**
     * Delegates to Locator's VMAP-based feature check. Callers can ask this without starting a
     * location lookup or a server request.
     */
    fun deviceHasRequiredFeatures(vmap: VMAP): Boolean {
        return Locator.deviceHasRequiredFeatures(context, vmap)
    }

    /**
     * Like deviceHasRequiredFeatures, this hands the whole VMAP to Locator. It does not reuse the
     * per-method flag logic in getBroadcastGeoBlockedStatus.
     */
    fun deviceHasRequiredPermissions(vmap: VMAP): Boolean {
        return Locator.deviceHasRequiredPermissions(context, vmap)
    }
}
