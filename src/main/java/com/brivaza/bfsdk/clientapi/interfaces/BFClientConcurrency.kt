package com.brivaza.bfsdk.clientapi.interfaces

import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.ConcurrencyResponse
import com.brivaza.bfsdk.models.api.ConcurrencyLimits
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.isActive

/**
 * Interface for concurrency api calls
 */
interface BFClientConcurrency {
    /**
     * Fetches status of current concurrency limits
     *
     * @param limit target limit
     * @param callback result call back
     */
    fun fetchConcurrencyStatus(limit: ConcurrencyLimits, callback: Callback<ConcurrencyResponse, APIError>)
}

/**
 * Kotlin Coroutine suspending funciton, will resume or throw a coroutine exception based on call result
 *
 * @receiver concurrency api
 * @param limit target limit
 */
suspend fun BFClientConcurrency.fetchConcurrencyStatusAsync(limit: ConcurrencyLimits): ConcurrencyResponse = suspendCancellableCoroutine { cont ->
    this.fetchConcurrencyStatus(limit, object : Callback<ConcurrencyResponse, APIError> {
        // Only one of onSuccess or onFailure may fire per call, because suspendCancellableCoroutine
        // rejects a second resume with IllegalStateException.
        override fun onSuccess(result: ConcurrencyResponse) {
            // With no Job in the context this always resumes. Once the Job is inactive, the
            // outcome is discarded.
            if(!cont.context.isActive) {
                return
            }
            cont.resume(result)
        }
        override fun onFailure(t: APIError) {
            if(!cont.context.isActive) {
                return
            }
            // The failure is thrown to the caller as APIError.
            cont.resumeWithException(t)
        }
    })
}
