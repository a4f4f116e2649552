/*
 * Models one player action event as a serializable message, carrying the action with session,
 * device, app, SDK and optional location fields. It overrides each parent property so the
 * serializer writes it under the listed key, with version defaulting to 7 and messageType to
 * Action.
 */
package com.brivaza.bfsdk.player.kinesis.v7.messages

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic serialization writes "action" as this class's type discriminator. Some keys differ
 * from the property names, such as timeStampInSec as "timestamp" and appName as "app".
 */
@Serializable
@SerialName("action")
internal class ActionMessage(
    @SerialName("action") val action: Action,
    @SerialName("version") override val version: Long = 7,
    @SerialName("timestamp") override val timeStampInSec: Long,
    @SerialName("domain") override val domain: String,
    @SerialName("broadcastID") override val broadcastID: Long,
    @SerialName("siteID") override val siteID: Long,
    @SerialName("customerID") override val customerID: Long,
    @SerialName("playbackType") override val playbackType: String,
    @SerialName("os") override val os: String,
    @SerialName("osVersion") override val osVersion: String,
    @SerialName("app") override val appName: String,
    @SerialName("appVersion") override val appVersion: String,
    @SerialName("sdk") override val sdk: String,
    @SerialName("sdkVersion") override val sdkVersion: String,
    @SerialName("country") override val country: String?,
    @SerialName("province") override val province: String?,
    @SerialName("city") override val city: String?,
    @SerialName("purchaseOrderNumber") override val purchaseOrderNumber: String?,
    @SerialName("playerUUID") override val playerUUID: String,
    override val messageType: KinesisMessageType = KinesisMessageType.Action
): BaseMessage()
