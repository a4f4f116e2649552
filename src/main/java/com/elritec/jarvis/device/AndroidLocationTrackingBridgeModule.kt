/*
 * Bridge module that checks whether the device's location settings meet a location request and, if
 * they don't, asks Play services to show the dialog for enabling them. A call stores its promise
 * in a single field. The settings check finishes in onComplete, which resolves true, rejects, or
 * starts the resolution dialog. The dialog's outcome comes back through onActivityResult under
 * REQUEST_CHECK_SETTINGS. Every path that settles the stored promise also clears the field.
 */
package com.elritec.jarvis.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.location.LocationManager

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.elritec.jarvis.logging.sumo.Hudlog

@Suppress("unused")
class AndroidLocationTrackingBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context), ActivityEventListener, OnCompleteListener<LocationSettingsResponse> {

    // Our promise references for setting up location tracking
    private var promise: Promise? = null


    init {
        // Registering is what lets onActivityResult receive the result of the resolution dialog.
        context.addActivityEventListener(this)
    }

    companion object {
        private const val ERROR_CODE = "android-location-error"
        /**
         * This request code is passed to startResolutionForResult and matched in onActivityResult
         * to pick out this module's result.
         */
        private const val REQUEST_CHECK_SETTINGS = 421
        private const val ERROR_UNKNOWN_API = "unknown-api-exception"
        private const val ERROR_NULL_ACTIVITY = "activity-null"
        private const val ERROR_SEND_INTENT_FAILED = "send-intent-failed"
        private const val ERROR_SETTINGS_CHANGE_UNAVAILABLE = "settings-change-unavailable"
    }

    override fun getName(): String = "AndroidLocationTrackingBridgeModule"

    override fun onCatalystInstanceDestroy() {
        promise = null
        // Unregisters so the torn-down module no longer receives activity results.
        reactApplicationContext?.removeActivityEventListener(this)
        super.onCatalystInstanceDestroy()
    }

    @ReactMethod
    fun promptForEnableLocationIfNeeded(priority: Int, intervalMillis: Int, fastestIntervalMillis: Int, promise: Promise) {
        val activity = currentActivity

        // The task is null only when no activity is attached; that case rejects with
        // ERROR_NULL_ACTIVITY and leaves the stored promise untouched.
        val task = if(activity != null){
            this.promise = promise
            val locationRequest = LocationRequest.create()
            locationRequest.let { request ->
                request.priority = priority
                // The bridge passes Ints, but the request takes Long milliseconds.
                request.interval = intervalMillis.toLong()
                request.fastestInterval = fastestIntervalMillis.toLong()
            }
            val builder = LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
                    .setAlwaysShow(true)

            val settingsClient = LocationServices.getSettingsClient(activity)


            val request = builder.build()
            settingsClient.checkLocationSettings(request)
                    .addOnCompleteListener(this)
        } else {
            null
        }

        task ?: promise.reject(ERROR_CODE, ERROR_NULL_ACTIVITY)
    }

    /**
     * Called when the dialog to enable location has shown
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CHECK_SETTINGS -> {
                // Success is also reported when the dialog didn't return RESULT_OK but the GPS
                // provider is enabled anyway.
                if (resultCode == Activity.RESULT_OK || isLocationProviderEnabled()) {
                    this.promise?.resolve(true)
                } else {
                    this.promise?.resolve(false)
                }
                promise = null
            }

        }
    }

    override fun onNewIntent(intent: Intent?) {}

    /**
     * Called when we've retrieved an api response to see if we need to do anything about getting
     * the app to use GPS
     */
    override fun onComplete(task: Task<LocationSettingsResponse>) {
        try {
            // getResult throws the ApiException when the check failed; returning normally means
            // the settings already satisfy the request.
            task.getResult(ApiException::class.java)
            this.promise?.resolve(true)
            promise = null
        } catch(exception: ApiException) {
            when(exception.statusCode) {
                // The user can fix the settings, so the dialog is shown and the promise stays
                // pending until onActivityResult.
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> attemptToResolve(exception)
                // The settings can't be fixed through a dialog, so the request is rejected.
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> reject(ERROR_SETTINGS_CHANGE_UNAVAILABLE)

                else -> {
                    reject(ERROR_UNKNOWN_API)
                }
            }
        }
    }

    private fun attemptToResolve(exception: ApiException) {
        try {
            // If the exception isn't resolvable, this cast throws ClassCastException, which is
            // caught below.
            val resolvable = exception as ResolvableApiException
            resolvable.startResolutionForResult(currentActivity!!, REQUEST_CHECK_SETTINGS)
        } catch (e: IntentSender.SendIntentException) {
            Hudlog.logError("Failed to show dialog, ${e.localizedMessage}", "EnableLocation", null)
            reject(ERROR_SEND_INTENT_FAILED)
        } catch (e: ClassCastException) {
            reject(ERROR_UNKNOWN_API)
        }
    }

    private fun reject(msg: String) {
        this.promise?.reject(ERROR_CODE, msg)
        promise = null
    }

    private fun isLocationProviderEnabled() : Boolean {
        val locationManager = (currentActivity?.getSystemService(Context.LOCATION_SERVICE)) as LocationManager

        // Only the GPS provider is checked, so network location alone returns false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
}
