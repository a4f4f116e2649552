/*
 * Models a heartbeat payload as a kotlinx-serializable BaseMessage subclass, carrying the
 * heartbeat interval and time viewed in seconds alongside the shared broadcast, customer, device,
 * app and optional location fields.
 */
package com.brivaza.bfsdk.player.kinesis.v7.messages

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized polymorphically as BaseMessage, the discriminator value is "heartbeat"; because
 * version and messageType have defaults, kotlinx omits them from output unless the format enables
 * encodeDefaults.
 */
@Serializable
@SerialName("heartbeat")
class HeartBeatMessage(

    @SerialName("heartbeatInterval") val heartbeatIntervalInSec: Long,
    @SerialName("timeViewed") val timeViewedInSec: Long,

    override val version: Long = 7,
    @SerialName("timestamp") override val timeStampInSec: Long,

    override val domain: String,
    override val broadcastID: Long,
    override val siteID: Long,
    override val customerID: Long,

    override val playbackType: String,
    override val os: String,
    override val osVersion: String,
    @SerialName("app") override val appName: String,
    override val appVersion: String,
    override val sdk: String,
    override val sdkVersion: String,

    // optional properties
    override val country: String?,
    override val province: String?,
    override val city: String?,

    override val purchaseOrderNumber: String?,

    override val playerUUID: String,

    override val messageType: KinesisMessageType = KinesisMessageType.HeartBeat

) : BaseMessage()
