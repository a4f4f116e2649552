package com.brivaza.bfsdk.models.enums

/**
 * Only NetworkId needs a BroadcastId to reach its ContentUri through the Vmap. Content plays its
 * ContentUri directly, and Nothing carries no values.
 */
enum class MediaType {
    /**
     *
     * MediaType.Nothing: No media. placeholder when components decide to drop
     * all associated values - ContentUri, BroadcastId, etc. which sometimes cannot be done.
     *
     * MediaType.NetworkId : ContentUri must be accessed via VMap, so BroadcastId is needed
     * in order to get the VMap and then the ContentUri.
     *
     * MediaType.Content : ContentUri does not require VMap. It may or may not have associated BroadcastId which may go unused.
     *
     */
    Nothing,

    /**
     * network media..such as broadcast VOD and Live require the use of a Vmap, which means we need the BroadcastId to get the VMap
     * and then from the VMap fetch the content Uri
     */
    NetworkId,
    /**
     * local media...refers to a ContentUri that does not require a VMap and a BroadcastId. it may have one though which may be unused
     */
    Content;
}
