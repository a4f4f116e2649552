package com.elritec.jarvis.vcloud

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Result of a broadcast access check as resolved to JS. Absent values are sent as null.
 */
class AccessCheckStatus(
    val isAuthorized: Boolean,
    val code: Int? = null,
    val message: String? = null,
    val accessPassId: Long? = null,
) {
    fun toWritableMap(): WritableMap = Arguments.createMap().apply {
        putBoolean("isAuthorized", isAuthorized)
        if (code != null) putInt("code", code) else putNull("code")
        putString("message", message)
        if (accessPassId != null) putDouble("accessPassId", accessPassId.toDouble()) else putNull("accessPassId")
    }
}
