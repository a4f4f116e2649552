/*
 * Turns the callback-based fetchGeoStatus into a suspending call. It suspends the caller and
 * passes in an adapter callback. The caller then resumes with the GeoCheckResponse, or the
 * APIError is thrown. It must be called from a coroutine, and inDomain defaults to null, as it
 * does on the interface.
 */
package com.brivaza.bfsdk.clientapi.interfaces

import com.brivaza.bfsdk.access.geo.GeoCheckResponse
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.location.abstract_.Locator
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.isActive

/**
 * Callers should expect an APIError to be thrown from this call rather than returned.
 */
suspend fun BFClientGeo.fetchGeoStatusAsync(
    broadcastID: Long,
    location: Locator.Info?,
    inDomain: String? = null
): GeoCheckResponse {
    // Cancelling the caller ends the wait at once; otherwise it stays suspended until one of the
    // two callbacks runs.
    return suspendCancellableCoroutine { continuation ->
        fetchGeoStatus(
            broadcastID,
            location,
            callback = object : Callback<GeoCheckResponse, APIError> {
                override fun onSuccess(result: GeoCheckResponse) {
                    // Once the caller's job is no longer active, a late result is dropped instead
                    // of being used to resume a cancelled continuation.
                    if (continuation.context.isActive) {
                        continuation.resume(result)
                    }
                }

                // resumeWithException needs a Throwable, so APIError is thrown here as an
                // exception.
                override fun onFailure(t: APIError) {
                    if (continuation.context.isActive) {
                        continuation.resumeWithException(t)
                    }
                }
            },
            inDomain
        )
    }
}
