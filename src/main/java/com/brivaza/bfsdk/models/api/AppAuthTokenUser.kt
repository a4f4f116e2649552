package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.reflect.typeOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * AppAuthTokenUser(
 * var token: String, var id: Long, var name: String?, var email: String?,
 * var provider: String?, var expiresStr: String? = null, var type: Long = 0): BFSerializable {
 *
 * AppAuthTokenUser is the inline authenticated user that
 * does hold the expirable user's token.
 *
 **/
@Serializable
class AppAuthTokenUser(
    var token: String, var id: Long, var name: String?, var email: String?,
    var provider: String?, @SerialName("expires") var expiresStr: String? = null, var type: Long = 0)
    : BFSerializable
{
    // Parsed again on every read, in the device's default time zone. A string that does not match
    // the pattern throws ParseException.
    val expires: Date?
        get() {
            val exp = expiresStr ?: return null
            return SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.US).parse(exp)
        }

    // A missing expiry counts as expired, so a token without one is never treated as valid.
    fun isExpired(): Boolean {
        val exp = expires ?: return true
        return exp.time < Date().time
    }

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        return format.encodeToString(format.serializersModule.serializer(typeOf<AppAuthTokenUser>()), this)
    }
}
