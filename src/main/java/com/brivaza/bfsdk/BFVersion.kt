/*
 * Wraps a dotted version string and orders it numerically part by part, so equality and hashing
 * agree with that ordering.
 */
package com.brivaza.bfsdk

class BFVersion (val version: String): Comparable<BFVersion> {
    /**
     * Missing parts count as zero, so "1.2" equals "1.2.0", and "1.10" is greater than "1.9"
     * because 10 > 9; a non-numeric part makes toInt throw NumberFormatException.
     */
    override fun compareTo(other: BFVersion): Int {
        val thisParts = version.split(".")
        val otherParts = other.version.split(".")
        val maxLength = maxOf(thisParts.size, otherParts.size)

        for (i in 0 until maxLength) {
            val thisPart = if (i < thisParts.size) thisParts[i].toInt() else 0
            val otherPart = if (i < otherParts.size) otherParts[i].toInt() else 0
            if (thisPart < otherPart) return -1
            if (thisPart > otherPart) return 1
        }
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        return compareTo(other as BFVersion) == 0
    }

    override fun hashCode(): Int {
        // Hashes the numeric parts without trailing zeros, so versions equal by compareTo hash alike.
        return version.split(".").map { it.toInt() }.dropLastWhile { it == 0 }.hashCode()
    }
}
