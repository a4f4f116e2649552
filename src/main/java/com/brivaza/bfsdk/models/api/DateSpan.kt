package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.dates.DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable
import java.util.Date
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * This class holds two dates, a from date and a to date.
 * This is used when you need to access a set of data
 * that has a date range.
 */
@Serializable
class DateSpan(
        @Serializable(with = DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable::class)
        var from: Date? = null,
        @Serializable(with = DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable::class)
        var to: Date? = null) : BFSerializable {

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is looked up through the format's own module, so serializers registered
        // there apply; null dates go through the nullable date serializer.
        return format.encodeToString(format.serializersModule.serializer(typeOf<DateSpan>()), this)
    }
}
