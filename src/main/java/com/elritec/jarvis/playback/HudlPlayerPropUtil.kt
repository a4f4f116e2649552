package com.elritec.jarvis.playback

import com.google.android.exoplayer2.Player

/**
 * Any state not listed, such as STATE_BUFFERING, maps to "buffering".
 */
fun reactStateFor(playerState: Int): String = when (playerState) {
    Player.STATE_IDLE -> "idle"
    Player.STATE_READY -> "ready"
    Player.STATE_ENDED -> "ended"
    else -> "buffering"
}

/**
 * Transforms the milliseconds of this value into a playback progress duration in seconds,
 * clamped to be non-negative as this is meant to be a playback duration.
 */
fun Long.toSeconds(): Double = (this / 1000.0).coerceAtLeast(0.0)

/**
 * Truncates toward zero and does not clamp. For example, 1.5 s becomes 1500 ms and 0.0019 s
 * becomes 1 ms.
 */
fun Double.toMillis(): Long = (this * 1000).toLong()
