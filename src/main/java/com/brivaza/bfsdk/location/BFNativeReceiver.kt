/*
 * Finds the device position through Android's LocationManager for callers that suspend until an
 * answer arrives. getNativeLocation checks permission and device support, picks a provider, and
 * returns a recent cached fix when there is one. Otherwise it asks for one live fix, using
 * getCurrentLocation with a CancellationSignal on API 30 and up, or requestSingleUpdate below
 * that. Each live path races the location callback against a Timer stored in the shared
 * locationServicesTimeOut field, and whichever finishes first resumes the coroutine with an Info
 * or null.
 */
package com.brivaza.bfsdk.location

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import androidx.annotation.RequiresApi
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.adapters.Timer
import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.location.abstract_.NativeReceiver
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.isActive

class BFNativeReceiver(private val locationManager: LocationManager?) : NativeReceiver {

    /**
     * Asks for fine accuracy and does not need speed, bearing or altitude. getProvider ranks
     * providers by it, and the pre-API 30 path passes it straight to requestSingleUpdate.
     */
    private val lookUpCriteria = Criteria().apply {
        accuracy = Criteria.ACCURACY_FINE
        isSpeedRequired = false
        isBearingRequired = false
        isAltitudeRequired = false
        isCostAllowed = true
        powerRequirement = Criteria.NO_REQUIREMENT
    }

    /**
     * 10000 ms is the delay given to each live lookup's Timer.
     */
    private val timeOutInMiliSec = 10000L
    /**
     * Both live paths share this one field, and their callbacks read it when they run, so they
     * stop whichever Timer was stored last.
     */
    private var locationServicesTimeOut: Timer? = null

    /**
     * The checks throw in order, before LocationManager is touched: missing permission first, then
     * missing location support. A null locationManager yields null, and getProvider can still
     * throw LocationServicesUnavailableOnDevice.
     */
    override suspend fun getNativeLocation(context: Context): Locator.Info? {
        if (!LocationUtil.Native.permissionsGranted(context))
            throw Locator.LocationFailure.LocationServicesPermissionsDenied
        if (!LocationUtil.Native.featureAvailable(context))
            throw Locator.LocationFailure.LocationServicesUnavailableOnDevice
        locationManager?.let { locationManager ->
            val provider = getProvider(locationManager)
            // A cached fix that Locator does not treat as expired is returned as it is, so no live
            // request or timer is started.
            val lastKnownValidLocation = getLastKnownValidLocation(locationManager, provider)
            if (lastKnownValidLocation != null) {
                return lastKnownValidLocation
            }
            // 30 is Android R, the first level with getCurrentLocation. That path queries the
            // chosen provider, while the older path passes the criteria instead.
            if (Build.VERSION.SDK_INT >= 30) {
                return fetchNativeLocation_R_And_Up(context, locationManager, provider)
            }
            return startLocationLookUpWithTimeOut(locationManager, lookUpCriteria)
        }
        return null
    }

    /**
     * Suspends until the listener delivers one fix or the timer fires, then resumes with the
     * converted fix or with null.
     */
    private suspend fun startLocationLookUpWithTimeOut(locationManager: LocationManager, criteria: Criteria): Locator.Info? = suspendCancellableCoroutine { cont ->
        val nativeLocation = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Stopping the timer before resuming keeps the timeout from also resuming with
                // null.
                locationServicesTimeOut?.stopTimer()
                if (cont.context.isActive) {
                    cont.resume(locationReceived(location))
                }
            }
        }
        locationServicesTimeOut = Timer(timeOutInMiliSec, Timer.SINGLE_TICK, object : Timer.TimerCallback() {
            override fun onTick() {
                locationServicesTimeOut?.stopTimer()
                // Removing the listener keeps a late fix from resuming the continuation again.
                locationManager.removeUpdates(nativeLocation)
                BFLog.debug("LOCATION", "Location Services timed out")
                if (cont.context.isActive) {
                    cont.resume(null)
                }
            }
        })
        locationManager.requestSingleUpdate(criteria, nativeLocation, Looper.getMainLooper())
    }

    /**
     * Runs the same race as the older path, but a timeout cancels through the CancellationSignal.
     * Both outcomes pass through getContinuationAndStopTimer, which stops the timer and drops an
     * inactive continuation.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private suspend fun fetchNativeLocation_R_And_Up(context: Context, locationManager: LocationManager, provider: String): Locator.Info? = suspendCancellableCoroutine { cont ->
        val signal = CancellationSignal()
        locationServicesTimeOut = Timer(timeOutInMiliSec, Timer.SINGLE_TICK, object: Timer.TimerCallback(){
            override fun onTick() {
                BFLog.debug("LOCATION", "Location Services timed out")
                // Cancelling the request keeps a late fix from resuming the continuation again.
                signal.cancel()
                getContinuationAndStopTimer(cont, locationServicesTimeOut)?.resume(null)
            }
        })

        // getCurrentLocation may hand back null when it finds no fix, and that case resumes with
        // null just as a timeout does.
        locationManager.getCurrentLocation(provider, signal, context.mainExecutor) { location ->
            location?.let {
                val info = locationReceived(it)
                getContinuationAndStopTimer(cont, locationServicesTimeOut)?.resume(info)
            } ?: getContinuationAndStopTimer(cont, locationServicesTimeOut)?.resume(null)
        }
    }

    /*
        Both the timer and the location callback may try to resume the same continuation, and resuming
        it more than once throws an IllegalStateException. This stops the timer and hands back the
        continuation only while its context is still active.
     */
    private fun getContinuationAndStopTimer(cont: Continuation<Locator.Info?>?, timer: Timer?) : Continuation<Locator.Info?>? {
        timer?.stopTimer()
        BFLog.debug("LOCATION", "fetchNativeLocation_R_And_Up stopped timer")
        when {
            cont == null -> {
                BFLog.debug("LOCATION", "fetchNativeLocation_R_And_Up Continuation was null")
                return null
            }
            !cont.context.isActive -> {
                BFLog.debug("LOCATION", "fetchNativeLocation_R_And_Up Continuation context was not active")
                return null
            }
            else -> {
                return cont
            }
        }
    }

    /**
     * Returns an Info only for a cached fix that has not expired, and records it through
     * Locator.saveLastLocationForSource first. No fix, or an expired one, gives null.
     */
    private fun getLastKnownValidLocation(locationManager: LocationManager, bestAvailableProvider: String): Locator.Info? {
        val location = locationManager.getLastKnownLocation(bestAvailableProvider)
        if (location != null){
            if (!Locator.isLocationInfoExpired(location.time)) {
                val date = Date(location.time)
                BFLog.debug("LOCATION", "Last location fetch time: $date")
                BFLog.debug("LOCATION", "Last location from provider: ${location.provider} : $location")
                return Locator.Info.InfoBuilder().withLatitude(location.latitude)
                    .withLongitude(location.longitude)
                    .withSource(Locator.Source.LocationServices)
                    .build().also { info -> Locator.saveLastLocationForSource(info, false) }
            }
        }
        return null
    }

    /**
     * Keeps only latitude and longitude, tagged as LocationServices. Unlike the cached-fix path,
     * it does not save the result.
     */
    fun locationReceived(location: Location): Locator.Info {
        return Locator.Info.InfoBuilder().withLatitude(location.latitude)
            .withLongitude(location.longitude)
            .withSource(Locator.Source.LocationServices)
            .build()
    }

    private fun getProvider(locationManager: LocationManager): String {
        // gps is chosen when the device lists it and it is switched on. allProviders includes
        // disabled providers, so gps switched off is still returned when no provider is enabled.
        if (locationManager.allProviders.contains("gps") &&
            (locationManager.isProviderEnabled("gps") || locationManager.getBestProvider(lookUpCriteria, true) == null)) {
            return "gps"
        }
        // This is reached when gps is not listed, or is off while some provider is enabled. For
        // example, with gps off and network on, the best enabled provider for lookUpCriteria is
        // returned. With no enabled provider and gps not listed, the method throws.
        val bestProvider =
            locationManager.getBestProvider(lookUpCriteria, true)
                ?: throw Locator.LocationFailure.LocationServicesUnavailableOnDevice
        BFLog.debug("LOCATION", "Provider: $bestProvider: is enabled: ${locationManager.isProviderEnabled(bestProvider)}")
        return bestProvider
    }
}
