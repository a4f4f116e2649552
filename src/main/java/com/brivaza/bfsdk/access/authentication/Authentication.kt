/*
 * Pairs a broadcast with app auth limits; the limits may be null.
 */
package com.brivaza.bfsdk.access.authentication

import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.general.BroadcastInfo

data class Authentication(val broadcast: BroadcastInfo, val limits: AppAuthLimits?)
