/*
 * Holds the fields shared by Kinesis player messages and two ways to decode them into concrete
 * messages. One is a Json format whose module registers HeartBeatMessage and ActionMessage as
 * subclasses of BaseMessage. The other is a serializer that chooses the subclass by reading the
 * object's "type" value.
 */
package com.brivaza.bfsdk.player.kinesis.v7.messages

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

@Serializable
@Suppress("PROPERTY_WONT_BE_SERIALIZED")
abstract class BaseMessage {

    abstract val domain: String
    abstract val country: String?
    abstract val province: String?
    abstract val city: String?
    abstract val purchaseOrderNumber: String?
    abstract val customerID: Long
    abstract val playbackType: String
    abstract val broadcastID: Long
    abstract val siteID: Long
    abstract val playerUUID: String
    abstract val timeStampInSec: Long
    abstract val sdk: String
    abstract val os: String
    abstract val version: Long
    abstract val sdkVersion: String
    abstract val appVersion: String
    abstract val osVersion: String
    abstract val appName: String

    abstract val messageType: KinesisMessageType

    companion object {

        // Lazy, because building it needs the subclasses' serializers, and a subclass's first use
        // initialises this class before that subclass.
        val kinesisMessageFormat by lazy { Json {
            serializersModule = SerializersModule {
                polymorphic(BaseMessage::class) {
                    subclass(HeartBeatMessage::class)
                    subclass(ActionMessage::class)
                }
            }
            // Without this, properties left at their default values would be omitted from the
            // encoded JSON.
            encodeDefaults = true
        } }

    }

    /**
     * Dispatches on the JSON content itself, so it needs no class discriminator from the
     * serializers module.
     */
    object BaseMessageSerializer : JsonContentPolymorphicSerializer<BaseMessage>(BaseMessage::class) {
        // Picks the concrete message serializer from the string "type" field.
        override fun selectDeserializer(element: JsonElement): DeserializationStrategy<out BaseMessage> {
            val typeEntry = element.jsonObject.entries.find { it.key == "type" } ?: TODO("Missing field")
            // For example, {"type": 1} is rejected here because the primitive is a number, not a
            // string.
            if (!typeEntry.value.jsonPrimitive.isString) TODO("type was not string")
            // Matching is exact: "heartbeat" selects HeartBeatMessage, while "Heartbeat" falls to
            // the else branch and throws.
            return when (val content = typeEntry.value.jsonPrimitive.content) {
                "action" -> ActionMessage.serializer()
                "heartbeat" -> HeartBeatMessage.serializer()
                else -> TODO("Unknown message type $content")
            }
        }
    }
}
