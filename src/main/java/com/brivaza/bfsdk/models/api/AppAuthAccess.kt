/*
 * Holds an access token and its expiry, keeping the expiry as the raw serialized string and
 * parsing it to a Date only when read. Encodes itself to JSON through the shared BFSerializable
 * serializer.
 */
package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

//Generic Access token and when it's due to expire
@Serializable
class AppAuthAccess : BFSerializable {
    var token: String? = null
    /**
     * Stored as text so that it round-trips through serialization unchanged.
     */
    private var expires: String? = null

    fun setExpires(expires: String?) {
        this.expires = expires
    }

    // Convert the expires date string to an actual date instance
    fun getExpires(): Date {
        try {
            // Expects a date, a space, then 24-hour time, read in the default time zone. If
            // parsing fails or gives no result, the current time is returned, so a missing or
            // malformed expiry reads as expiring now.
            return SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss")
                .parse(expires) ?: Calendar.getInstance().time
        } catch (e: Exception){
            return Calendar.getInstance().time
        }
    }

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is looked up by the type itself, not the runtime instance.
        return format.encodeToString(format.serializersModule.serializer(typeOf<AppAuthAccess>()), this)
    }
}
