/*
 * Decides whether this device's viewer must be kicked for going over a broadcast's
 * concurrent-viewer limit. The limit count is checked first: -1 and 0 answer at once with no
 * network call. Any other value is packed with the device GUID into ConcurrencyLimits and sent to
 * the client, and the response's kick flag picks the result. Client failures become
 * ViewerIsNotKicked, and the suspending variant wraps the callback form.
 */
package com.brivaza.bfsdk.access.concurrency

import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.interfaces.BFClientConcurrency
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.ConcurrencyResponse
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.ConcurrencyLimits
import com.brivaza.bfsdk.models.enums.BroadcastConcurrencyResult
import kotlinx.coroutines.isActive
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class BroadcastConcurrencyCheck(private val client: BFClientConcurrency, private val deviceGUID: String) : IConcurrencyCheck {

  companion object {
    /**
     * Sentinel value of concurrentViewers meaning no limit is enforced.
     */
    const val UNLIMITED_CONCURRENT_VIEWERS_ALLOWED = -1L
    const val NO_VIEWERS_ALLOWED = 0L
  }

  /**
   * Reports only through callback.onSuccess. For example, a concurrentViewers of 3 triggers a
   * server request, whereas -1 or 0 returns before any request is made.
   */
  fun checkConcurrencyForKick(limits: AppAuthLimits, callback: Callback<BroadcastConcurrencyResult, APIError>) {
    if (limits.concurrentViewers == UNLIMITED_CONCURRENT_VIEWERS_ALLOWED) {
      callback.onSuccess(BroadcastConcurrencyResult.UnlimitedConcurrentViewersAllowed)
      return
    }

    if (limits.concurrentViewers == NO_VIEWERS_ALLOWED) {
      callback.onSuccess(BroadcastConcurrencyResult.NoViewersAllowed)
      return
    }

    // Copies the auth limits field by field and adds this device's GUID to form the request
    // payload.
    val concurrencyLimits = ConcurrencyLimits(
        limits.orderNumber,
        limits.serviceUrl,
        limits.signature,
        limits.concurrentViewers,
        limits.timeout,
        limits.heartbeatInterval,
        deviceGUID
    )

    BFLog.info("BroadcastConcurrencyCheck", "Checking concurrency")
    client.fetchConcurrencyStatus(concurrencyLimits, object : Callback<ConcurrencyResponse, APIError> {
      override fun onSuccess(result: ConcurrencyResponse) {
        val viewerState = if (result.kick) {
          BroadcastConcurrencyResult.ViewerIsKicked
        } else {
          BroadcastConcurrencyResult.ViewerIsNotKicked
        }

        BFLog.info("BroadcastConcurrencyCheck", "Concurrency result $viewerState")
        callback.onSuccess(viewerState)
      }

      override fun onFailure(t: APIError) {
        // If we failed to get a successful NOT-KICK response back from our server, grant the viewer access
        // and move along.
        BFLog.warn("BroadcastConcurrencyCheck", "Concurrency failed. Granting viewer access. ${t.message}")
        callback.onSuccess(BroadcastConcurrencyResult.ViewerIsNotKicked)
      }
    })
  }

  override suspend fun checkConcurrencyForKickAsync(limits: AppAuthLimits): BroadcastConcurrencyResult {
    return suspendCancellableCoroutine { continuation ->
      checkConcurrencyForKick(limits, object : Callback<BroadcastConcurrencyResult, APIError> {
        override fun onFailure(t: APIError) {
          // Once the coroutine is no longer active, for example after cancellation, the callback
          // result is dropped instead of being resumed into it.
          if (!continuation.context.isActive) return
          continuation.resumeWithException(t)
        }

        override fun onSuccess(result: BroadcastConcurrencyResult) {
          if (!continuation.context.isActive) return
          continuation.resume(result)
        }
      })
    }
  }

}
