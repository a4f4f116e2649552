/*
 * Timer callback for the same wait: if the timer fires first, the coroutine resumes with an empty
 * list instead of scan results.
 */
package com.brivaza.bfsdk.location

import com.brivaza.bfsdk.adapters.Timer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.isActive

class ScanResultsTimeOutCallback(
    private val continuation: Continuation<List<WifiAccessPoint>>
) : Timer.TimerCallback() {
    override fun onTick() {
        if (continuation.context.isActive) {
            continuation.resume(emptyList())
        }
    }
}
