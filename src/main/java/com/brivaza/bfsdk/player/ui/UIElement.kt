/*
 * Enumerates player controls and interaction areas, such as play, seeking and escape, as
 * identifiers.
 */
package com.brivaza.bfsdk.player.ui

enum class UIElement {
    Play,
    Pause,
    Rewind,
    SeekPrevious,
    Forward,
    PlaybackSpeed,
    ClosedCaptions,
    PictureInPicture,
    Options,
    Quality,
    FullScreen,
    Live,
    Casting,
    PlayPause,
    OpenSpace,
    Seeking,
    Escape,
}
