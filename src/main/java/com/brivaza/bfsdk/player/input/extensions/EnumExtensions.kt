package com.brivaza.bfsdk.player.input.extensions

/**
 * Returns the constant of [T] named [type], or null when [type] is null or names no constant.
 */
public inline fun <reified T : Enum<T>> safeValueOf(type: String?): T? {
    return if (type == null) {
        null
    } else {
        // enumValueOf throws on any name that doesn't exactly match a constant, case included;
        // that becomes null.
        try {
            enumValueOf<T>(type)
        } catch (error : Exception) {
            null
        }
    }
}
