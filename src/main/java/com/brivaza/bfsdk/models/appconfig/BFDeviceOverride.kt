/*
 * Holds, for each of seven device families, an optional URL and an optional minimum unlocked
 * version string. Every value defaults to null. The URLs are converted through URLSerializer, and
 * toJsonString encodes the whole object using the shared BFSerializable format.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import java.net.URL
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * Because every property has a null default, decoding JSON that leaves out any key still succeeds
 * and leaves that property null.
 */
@Serializable
class BFDeviceOverride (
    @Serializable(with = URLSerializer::class)
    var roku: URL? = null,
    var rokuMinUnlockedVersion: String? = null,

    @Serializable(with = URLSerializer::class)
    var appleTV: URL? = null,
    var appleTVMinUnlockedVersion: String? = null,

    @Serializable(with = URLSerializer::class)
    var androidTV: URL? = null,
    var androidTVMinUnlockedVersion: String? = null,

    @Serializable(with = URLSerializer::class)
    var amazonFireTV: URL? = null,
    var amazonFireTVMinUnlockedVersion: String? = null,

    @Serializable(with = URLSerializer::class)
    var appleMobile: URL? = null,
    var appleMobileMinUnlockedVersion: String? = null,

    @Serializable(with = URLSerializer::class)
    var androidMobile: URL? = null,
    var androidMobileMinUnlockedVersion: String? = null,

    @Serializable(with = URLSerializer::class)
    var amazonFireMobile: URL? = null,
    var amazonFireMobileMinUnlockedVersion: String? = null
): BFSerializable {

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is looked up in the shared format's own module, so the encoding follows
        // that format's settings.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFDeviceOverride>()), this)
    }
}
