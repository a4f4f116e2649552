/*
 * Holds compile-time constants for the default host, its base URL and log tag.
 */
package com.brivaza.bfsdk.player

    object BFSDKSettings {
        const val DEFAULT_DOMAIN      = "media.example"
        const val DEFAULT_BASE_URL    = "https://$DEFAULT_DOMAIN"   // no trailing slash
        const val TAG                 = "BFPlayer"
    }
