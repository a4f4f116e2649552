/*
 * Holds an optional network RSS URL, null by default, and encodes itself to JSON through the
 * shared BFSerializable.serializer.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class BFNews : BFSerializable {
    /**
     * kotlinx.serialization has no built-in serializer for java.net.URL, so URLSerializer converts
     * it.
     */
    @Serializable(with = URLSerializer::class)
    var networkRssUrl: URL? = null

    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString<BFNews>(this)
    }
}
