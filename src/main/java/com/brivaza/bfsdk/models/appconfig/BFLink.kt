/*
 * Models a link as a required label plus an optional URL, encoded through the shared
 * BFSerializable format.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import java.net.URL

/**
 * kotlinx.serialization has no built-in serializer for java.net.URL, so URLSerializer handles it.
 */
@Serializable
class BFLink( var label: String, @Serializable(with = URLSerializer::class)
        var url: URL? = null) : BFSerializable {

    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString(this)
    }
}
