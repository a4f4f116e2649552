package com.brivaza.bfsdk.models.vmap

import com.brivaza.bfsdk.adapters.DateParser
import com.brivaza.bfsdk.adapters.XML
import java.util.Random

/**
 * Only the first child of each Extensions node whose type is VolarAdBreakExtension is parsed; any
 * later matches are ignored.
 */
class AdBreak(input: XML.XMLNode) {
    enum class BreakType {
        Linear
    }

    private enum class RollType {
        Preroll,
        Midroll,
        Postroll,
    }

    private inner class AdSource(val weight: Int, val url: String)

    val breakId: String?
    private val sources = mutableListOf<AdSource>()
    val breakType = BreakType.Linear
    /**
     * Stays -1 when the break has no timeOffset attribute.
     */
    var timeOffset: Long = -1
    private var roll: RollType? = null
    var count: Int = 0
        private set
    var interval: Long = 0
        private set
    var contentSkip: Long = 0
        private set

    init {
        breakId = input.attributes["breakId"]
        input.attributes["timeOffset"]?.let {
            timeOffset = DateParser.parse(it, "HH':'mm':'ss'.'SS").time
        }
        input.children.forEach {
            if (it.tagName == "Extensions") {
                for (e in it.children) {
                    if (e.attributes["type"] == "VolarAdBreakExtension") {
                        parseBFExtension(e)
                        break
                    }
                }
            }
        }
    }

    private fun parseBFExtension(extension: XML.XMLNode) {
        extension.children.forEach {
            val attrs = it.attributes
            // Roll text other than pre-roll or post-roll becomes Midroll. A missing AdSource weight
            // or child throws.
            when (it.tagName) {
                "Roll" -> roll = when (it.text) {
                    "pre-roll" -> RollType.Preroll
                    "post-roll" -> RollType.Postroll
                    else -> RollType.Midroll
                }
                "AdSource" -> sources.add(AdSource(attrs["weight"]!!.toInt(), it.children[0].text!!))
                "Count" -> count = Integer.valueOf(it.text)
                "Interval" -> interval =
                    DateParser.parse(it.text, "HH':'mm':'ss'.'SS").time // duration in ms
                "ContentSkip" -> contentSkip = DateParser.parse(it.text, "HH':'mm':'ss'.'SS").time
            }
        }
    }

    fun isPreroll(): Boolean = roll == RollType.Preroll
    fun isMidroll(): Boolean = roll == RollType.Midroll

    fun getVast(): String {
        // Example: weights 1 and 3 give a total of 4, and dice falls in [0, 4).
        var remaining = sources.fold(0.toDouble()) { acc, adSource ->
            acc + adSource.weight
        }
        val dice = Random().nextDouble() * remaining

        // Weighted random pick: the first source whose remaining weight drops to the dice value
        val source = sources.firstOrNull { s ->
            remaining -= s.weight
            // With weights 1 and 3, the first source wins only when dice is at least 3 (1 in 4).
            // The last source always matches, but an empty list throws.
            remaining <= dice
        }!!

        // The brackets are escaped so each placeholder matches literally; the URLs get a fixed
        // string, the timestamp and cache breaker the current time so each request differs.
        return source.url.replace(Regex("""\[referrer_url]"""), "bfsdk")
            .replace(Regex("""\[description_url]"""), "bfsdk")
            .replace(Regex("""\[timestamp]"""), System.currentTimeMillis().toString())
            .replace(Regex("""\[CACHEBREAKER]"""), System.currentTimeMillis().toString())
    }
}
