package com.brivaza.bfsdk.models.general

import kotlinx.serialization.json.Json

interface BFSerializable {
    fun toJsonString(): String

    companion object {
        /**
         * The shared format for the models. The server sends more keys than the models hold, so
         * unknown keys are skipped.
         */
        val serializer = Json { ignoreUnknownKeys = true }
    }
}
