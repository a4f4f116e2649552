/*
 * Outcomes of a concurrent-viewer check, from unlimited viewers to kicked.
 */
package com.brivaza.bfsdk.models.enums

enum class BroadcastConcurrencyResult {
    UnlimitedConcurrentViewersAllowed,
    NoViewersAllowed,
    ViewerIsKicked,
    ViewerIsNotKicked
}
