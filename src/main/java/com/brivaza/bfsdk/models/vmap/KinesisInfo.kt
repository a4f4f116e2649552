/*
 * Builds a serializable record from an XML node's children: a Kinesis child supplies the stream,
 * region, key, secret and heartbeat attributes, and a Data child supplies the status.
 */
package com.brivaza.bfsdk.models.vmap

import com.brivaza.bfsdk.adapters.XML
import kotlinx.serialization.Serializable

@Serializable
class KinesisInfo private constructor(
    var streamName: String? = null,
    var region: String? = null,
    var key: String? = null,
    var secret: String? = null,
    var heartBeatIntervalInMs: Int = 60000,
    var status: String = "invalid_status"
) {
    companion object {
        fun fromXML(input: XML.XMLNode): KinesisInfo {
            // Starts from the constructor defaults, so a node with no Kinesis child leaves the
            // four strings null and the heartbeat at 60000.
            val kInfo = KinesisInfo()
            input.children.forEach {
                when (it.tagName) {
                    "Kinesis" -> {
                        val attrs = it.attributes

                        kInfo.streamName = attrs["streamName"] ?: "invalid_stream_name"
                        kInfo.region = attrs["region"] ?: "invalid_region"
                        kInfo.key = attrs["key"] ?: "invalid_key"
                        kInfo.secret = attrs["secret"] ?: "invalid_secret"
                        // A missing heartbeat attribute falls back to 60000, but a non-numeric
                        // value makes toInt throw.
                        kInfo.heartBeatIntervalInMs = (attrs["heartbeat"] ?: "60000").toInt()
                    }

                    "Data" -> {
                        kInfo.status = it.attributes["status"] ?: "invalid_status"
                    }
                }
            }

            return kInfo
        }
    }
}
