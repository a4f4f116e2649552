/*
 * Encodes PlayerViewModelValueID entries as Bundle keys made of the package name,
 * ".PlayerViewModelValueID-" and the ordinal, and parses them back. Parsing reads the number after
 * the dash in the last dot segment, so the key builders and parsers must keep this format.
 */
@file:JvmName("PlayerViewModelValueIDKt")

package com.brivaza.bfsdk.player.ui

import android.os.Bundle

fun Bundle.containsAnyPlayerViewModelValueIDKeys(): Boolean {
    return this.keySet().any { it.isPlayerViewModelValueIDKey() }
}
fun String.isPlayerViewModelValueIDKey(): Boolean {
    return this.contains("$packageName.PlayerViewModelValueID")
}

fun String.toPlayerViewModelValueIDOrdinalValue(): Int? {
    // For "com.brivaza.bfsdk.player.ui.PlayerViewModelValueID-3", the last dot segment
    // "PlayerViewModelValueID-3" splits into ["PlayerViewModelValueID", "3"], giving 3. No dash or
    // a non-numeric suffix gives null.
    val valueString = this.split(".").lastOrNull()?.split("-") ?: listOf()
    return (if (valueString.size > 1) valueString[1].toIntOrNull() else null) }

/**
 * A suffix beyond the enum's ordinals, such as 99, throws from values() instead of yielding null.
 */
fun String.toPlayerViewModelValueID(): PlayerViewModelValueID? = toPlayerViewModelValueIDOrdinalValue()?.let { PlayerViewModelValueID.values()[it] }
fun PlayerViewModelValueID.toKey() = "$packageName.PlayerViewModelValueID-${this.ordinal}"
fun Int.toPlayerViewModelValueIDKey() = "$packageName.PlayerViewModelValueID-${this}"
private val packageName = "com.brivaza.bfsdk.player.ui"
val overlayDataKey = "$packageName.overlayData"
val posterUrlKey = "$packageName.posterUrl"
