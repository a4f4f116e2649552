/*
 * Builds an outgoing Kinesis request: the message list becomes the encoded data field alongside
 * the partition key and stream name, and the resulting body is rendered to JSON.
 */
package com.brivaza.bfsdk.player.kinesis.v7.messages

import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.adapters.Crypto
import com.brivaza.bfsdk.player.kinesis.KinesisRequestBody
import com.brivaza.bfsdk.player.kinesis.v7.KinesisManager
import kotlinx.serialization.encodeToString

data class KinesisRequestBodyBuilder(val data: ArrayList<BaseMessage>, val partitionKey: String, val streamName: String) {

    fun toJsonString(): String {
        // Log the messages as JSON, then wrap them base64-encoded in the request body
        BFLog.debug(KinesisManager.TAG, BaseMessage.kinesisMessageFormat.encodeToString<ArrayList<BaseMessage>>(data))

        // The list is serialized again here rather than reusing the logged string, so
        // serialization runs twice per call.
        return KinesisRequestBody(
            data = Crypto.base64(BaseMessage.kinesisMessageFormat.encodeToString(data)),
            partitionKey = partitionKey,
            streamName = streamName,
        ).toJsonString()
    }
}
