/*
 * Holds a player's duration and current time as Long values.
 */
package com.brivaza.bfsdk.player.kinesis

internal data class KinesisPlayerInfo(
    val duration: Long,
    val currentTime: Long,
)
