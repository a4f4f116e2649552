package com.brivaza.bfsdk.models.enums

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a scheduled live broadcast ends (VideoSourceSchedule "end_mode"). A value not listed here
 * fails decoding.
 */
@Serializable
enum class EndMode {
    /** Ended by hand */
    @SerialName("manual")
    Manual,

    /** Ended after the expected duration */
    @SerialName("duration")
    Duration,

    /** Ended by game detection */
    @SerialName("game_detection")
    GameDetection
}
