/*
 * Holds a signed-in user's details without a token, turns its stored last-authentication string
 * into a Date on each read, and encodes itself to JSON through the shared BFSerializable format.
 */
package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.reflect.typeOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * AppAuthUser is the inline authenticated user INFO that
 * does not hold the expirable user's token.
 *
 **/
@Serializable
class AppAuthUser : BFSerializable
{
    var id: Long = 0
    var name: String? = null
    var email: String? = null
    var provider: String? = null
    // Read and written under the JSON key "lastAuthenticated"; the Date property below is computed
    // from it.
    @SerialName("lastAuthenticated") var lastAuthenticatedStr: String? = null

    val lastAuthenticated: Date?
        @Throws(ParseException::class)
        get() {
            val exp = lastAuthenticatedStr ?: return null
            // A new US-locale formatter is built on each read, so text that does not match this
            // pattern throws ParseException.
            return SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.US).parse(exp)
        }

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        return format.encodeToString(format.serializersModule.serializer(typeOf<AppAuthUser>()), this)
    }
}
