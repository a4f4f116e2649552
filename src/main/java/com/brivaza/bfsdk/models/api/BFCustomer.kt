/*
 * Models a customer with a required Long id and an optional title, encoded to JSON by the shared
 * BFSerializable serializer.
 */
package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class BFCustomer(
    var id: Long,
    var title: String? = null,
): BFSerializable {
    override fun toJsonString() = BFSerializable.serializer.encodeToString(this)
}
