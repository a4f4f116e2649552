/*
 * Holds optional singular and plural display labels for broadcasts, sites, sections and apps, and
 * encodes them to a string through the shared format held in BFSerializable.serializer.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Every label defaults to null, so an instance can be built with any subset of labels.
 */
@Serializable
class BFLabels( var broadcastLabel: String? = null, var broadcastLabelPlural: String? = null,
                var siteLabel: String? = null, var siteLabelPlural: String? = null,
                var sectionLabel: String? = null, var sectionLabelPlural: String? = null,
                var appLabel: String? = null, var appLabelPlural: String? = null) : BFSerializable {

    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString(this)
    }
}
