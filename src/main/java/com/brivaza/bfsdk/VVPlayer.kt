/*
 * Builds a player identification string: a fixed VVPlayer/2.1.8 prefix followed by JSON holding
 * the device type and the Android release.
 */
package com.brivaza.bfsdk

import android.content.Context
import android.os.Build

import com.brivaza.bfsdk.extensions.getDeviceType

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object VVPlayer {

    @Serializable
    data class VVPlayerInfo(
        val os: String,
        val osVer: String
    )

    fun info(context: Context) : String {
        val deviceType = context.getDeviceType()
        val osVersion = Build.VERSION.RELEASE
        val info = VVPlayerInfo(
            os = deviceType,
            osVer = osVersion
        )
        val encodedInfo = Json.encodeToString(info)
        /**
         * Default Json gives compact output, for example VVPlayer/2.1.8 {"os":"<device
         * type>","osVer":"14"}.
         */
        return "VVPlayer/2.1.8 $encodedInfo"
    }
}
