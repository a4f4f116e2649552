/*
 * Bundles a domain, customer, broadcast and site IDs, a KinesisInfo and a session ID into one
 * JSON-serializable record.
 */
package com.brivaza.bfsdk.player.kinesis

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.vmap.KinesisInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Each property serializes under a one-letter key from a to f, so renaming a property keeps the
 * JSON unchanged.
 */
@Serializable
public data class KinesisVmapInfo(
    @SerialName("a")
    val domain: String,
    @SerialName("b")
    val customerID: Long,
    @SerialName("c")
    val broadcastID: Long,
    @SerialName("d")
    val siteID: Long,
    @SerialName("e")
    val info: KinesisInfo,
    @SerialName("f")
    val phpSessionID: String,
): BFSerializable {

    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString(this)
    }
}
