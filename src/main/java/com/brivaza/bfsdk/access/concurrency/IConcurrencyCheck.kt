/*
 * Abstracts a suspending check that turns app auth limits into a kick decision for a viewer.
 */
package com.brivaza.bfsdk.access.concurrency

import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.enums.BroadcastConcurrencyResult

interface IConcurrencyCheck {
  suspend fun checkConcurrencyForKickAsync(limits: AppAuthLimits): BroadcastConcurrencyResult
}
