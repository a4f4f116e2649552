/*
 * Holds two broadcast enums: ListType, which serializes through fixed lowercase names for listing
 * filters, and Status, which converts to and from single-letter codes in both directions.
 */
package com.brivaza.bfsdk.models.general

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class BFBroadcastEnums {

    /*
    Selectable type for broadcast listings
     */
    @Serializable
    public enum class ListType {
        /**
         * In serialized form the SerialName strings replace the Kotlin constant names; for
         * example, UpcomingOrStreaming encodes as upcoming_or_streaming.
         */
        @SerialName("all")
        All,
        @SerialName("archived")
        Archived,
        @SerialName("scheduled")
        Scheduled,
        @SerialName("upcoming")
        Upcoming,
        @SerialName("upcoming_or_streaming")
        UpcomingOrStreaming,
        @SerialName("streaming")
        Streaming,
        @SerialName("live")
        Live
    }

    /*
    Enum for available broadcast statuses.
     */
    enum class Status {
        Unset,
        Upcoming,
        Testing,
        Test,
        Streaming,
        Stopped,
        Archiving,
        Archived,
        Deleted,
        Adhoc,
        Unknown;

        companion object {
            /**
             * Matching is exact and case-sensitive, so "s" or any unlisted code maps to Unknown.
             * No input ever yields Unset, Test, Archived or Adhoc.
             */
            fun fromString(body: String): Status {
                return when (body) {
                    "S" -> Upcoming
                    "T" -> Testing
                    "L" -> Streaming
                    "X" -> Stopped
                    "A" -> Archiving
                    "U" -> Deleted
                    else -> Unknown
                }
            }
        }

        /**
         * Reverses fromString for the six mapped statuses, so Streaming gives "L" and "L" gives
         * back Streaming. Every other status falls to the else branch, which fromString reads back
         * as Unknown.
         */
        fun toStringValue(): String {
            return when (this) {
                Upcoming -> "S"
                Testing -> "T"
                Streaming -> "L"
                Stopped -> "X"
                Archiving -> "A"
                Deleted -> "U"
                else -> ""
            }
        }
    }
}
