/*
 * Holds serializable concurrency limits; no constructor field has a default, so kotlinx decoding
 * rejects input lacking any of them.
 */
package com.brivaza.bfsdk.models.api

import kotlinx.serialization.Serializable

@Serializable
class ConcurrencyLimits(var orderNumber: String,
                        var serviceUrl: String ,
                        var signature : String,
                        var concurrentViewers: Long,
                        var timeout: Long,
                        var heartbeatInterval: Long,
                        var playerFingerprint: String)
