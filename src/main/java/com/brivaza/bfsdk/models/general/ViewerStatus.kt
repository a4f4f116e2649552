/*
 * Holds a set of viewer states as a bit mask in a Long, where each Option's bit value is the index
 * of its bit in the mask. The list constructor and both membership checks go through a BitSet made
 * by the two private convert functions, so rawValue is the only state the class keeps.
 */
package com.brivaza.bfsdk.models.general

import java.util.BitSet
import kotlinx.serialization.Serializable

@Serializable
class ViewerStatus {

    enum class Option(val bit: Long) {
        Upcoming(0),
        Live(1),
        Archived(2)
    }

    val rawValue : Long

    constructor(rawValue : Long) {
        this.rawValue = rawValue
    }

    constructor(options : List<Option>) {
        val bits : BitSet = BitSet()
        for (option in options) {
            // flip is used rather than set, so an option listed twice ends up cleared: [Live,
            // Live] gives rawValue 0.
            bits.flip(option.bit.toInt())
        }
        this.rawValue = convert(bits)
    }

    operator fun contains(option : Option) : Boolean {
        return convert(this.rawValue).get(option.bit.toInt())
    }

    fun containsAny(options : List<Option>) : Boolean {
        var bits : BitSet = convert(this.rawValue)

        for (option in options) {
            if (bits.get(option.bit.toInt())) {
                return true
            }
        }
        return false
    }

    // Bit i of the long value maps to index i of the set.
    private fun convert(from : Long) : BitSet {
        var value = from
        val bits : BitSet = BitSet()
        var index : Int = 0
        // ushr shifts in zeros, so a negative value also reaches zero. For 5 (binary 101), indexes
        // 0 and 2 are set, which are Upcoming and Archived.
        while (value != 0L) {
            if (value % 2L != 0L) {
                bits.set(index)
            }
            ++index
            value = value ushr 1
        }
        return bits
    }

    private fun convert(bits : BitSet) : Long {
        var value = 0L
        for (i in 0 until bits.length()) {
            value += if (bits.get(i)) (1L shl i) else 0L
        }
        return value
    }
}
