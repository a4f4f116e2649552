/*
 * Bundles a broadcast with optional auth limits and optional Locator.Info; only the broadcast is
 * non-null.
 */
package com.brivaza.bfsdk.access.authentication

import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.general.BroadcastInfo

data class BroadcastPresentation(val broadcast: BroadcastInfo, val limits: AppAuthLimits?, val location: Locator.Info?)
