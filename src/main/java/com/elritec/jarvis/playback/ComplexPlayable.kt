/*
 * Converts a React Native array of playable maps into ComplexPlayable objects, each holding one or
 * more ExoPlayer media items and the index of the stream to start on. from walks the array and
 * gathers streams from an optional "streams" list and from a top-level "url", then drops playables
 * that end up with none. parseStream builds each MediaItem, tags it with its playable's index and
 * clips it when a duration is given.
 */
package com.elritec.jarvis.playback

import com.facebook.react.bridge.ReadableArray
import com.google.android.exoplayer2.MediaItem
import java.util.ArrayList
import java.util.HashMap

class ComplexPlayable(
    val streams: List<MediaItem>,
    val defaultStreamIndex: Int
) {
    companion object {
        fun from(playableArray: ReadableArray): List<ComplexPlayable> {
            val playables = playableArray.toArrayList()
            if (playables !is ArrayList<*>) return listOf<ComplexPlayable>()

            // index counts only kept playables, so the stream tags match positions in the returned
            // list. For example, with inputs [no streams, one url], the url playable gets index 0.
            var index = 0
            return playables.mapNotNull { playableObj ->
                @Suppress("UNCHECKED_CAST")
                val complexPlayable = playableObj as HashMap<String, Any>
                val streams = mutableListOf<MediaItem>()

                // JavaScript numbers arrive as Double, and a missing or non-numeric value falls
                // back to 0.
                val defaultStreamIndex = (complexPlayable["defaultStreamIndex"] as? Double) ?: 0.0

                @Suppress("UNCHECKED_CAST")
                val multipleStreams = complexPlayable["streams"] as? ArrayList<HashMap<String, Any>>
                multipleStreams?.let {
                    streams.addAll(it.map { stream -> parseStream(stream, index) })
                }

                if (complexPlayable.containsKey("url")) {
                    // A top-level url is appended after any listed streams, so one playable can
                    // use both forms.
                    streams.add(parseStream(complexPlayable, index))
                }

                return@mapNotNull if (streams.isNotEmpty()) {
                    ComplexPlayable(streams, defaultStreamIndex.toInt()).also { index++ }
                } else null
            }
        }

        private fun parseStream(streamMap: HashMap<String, Any>, playableIndex: Int): MediaItem {
            val url = streamMap["url"] as String
            val startTimeSeconds = (streamMap["startTimeSeconds"] as? Double) ?: 0.0
            val durationSeconds = streamMap["durationSeconds"] as? Double

            val builder = MediaItem.Builder()
                .setUri(url)
                .setTag(playableIndex) // (mis)using tag to store playable index per-stream

            // Clipping applies only when a duration exists, and startTimeSeconds alone has no
            // effect. For example, start 2.5 and duration 4 give a clip from 2500 to 6500 ms.
            if (durationSeconds != null) {
                val startMs = startTimeSeconds.toMillis()
                val durationMs = durationSeconds.toMillis()

                builder.setClipStartPositionMs(startMs)
                    .setClipEndPositionMs(startMs + durationMs)
            }

            return builder.build()
        }
    }
}
