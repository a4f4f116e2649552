/*
 * States a broadcast start attempt can end in, from denied to ready.
 */
package com.brivaza.bfsdk.models.enums

enum class BroadcastStartStatus {
    NoAccess,
    VmapEmpty,
    BroadcastEmpty,
    VmapNotValid,
    LoadingVmap,
    ReadyToPlay,
    EmptyContentUri,
    ViewNotAttached
}
