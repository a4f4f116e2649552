/*
 * Carries a data string, partition key and stream name that serialize to JSON under the keys Data,
 * PartitionKey and StreamName.
 */
package com.brivaza.bfsdk.player.kinesis

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
public class KinesisRequestBody(
    @SerialName("Data")
    public val data: String,
    @SerialName("PartitionKey")
    public val partitionKey: String,
    @SerialName("StreamName")
    public val streamName: String,
) : BFSerializable {

    override fun toJsonString(): String {
        // The SerialName keys, not the property names, appear in the output.
        return BFSerializable.serializer.encodeToString(this)
    }
}
