package com.brivaza.bfsdk.adapters

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Parses in UTC, so a time of day such as "00:00:30.00" reads as its length in milliseconds.
 * Formats in the device's time zone, for display.
 */
object DateParser {
    fun parse(value: String?, pattern: String): Date {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.parse(value ?: throw ParseException("No date to parse", 0))!!
    }

    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(date)
}
