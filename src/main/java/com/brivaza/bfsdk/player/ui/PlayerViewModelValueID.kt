package com.brivaza.bfsdk.player.ui

/**
 * Bundle keys are built from each entry's ordinal, for example "...PlayerViewModelValueID-3" for
 * IsPlaying. Reordering, inserting or removing entries changes the keys of later entries, so a key
 * written under one ordering maps to a different value or none. New entries should only be
 * appended.
 */
enum class PlayerViewModelValueID {
    /**
     * Current closed captions enabled state
     */
    ClosedCaptionsEnabled,

    /**
     * Current player view ui visible state
     */
    IsUIVisible,

    /**
     * Poster visible state
     */
    IsPosterVisible,

    /**
     * Current playing state
     */
    IsPlaying,

    /**
     * Current live broadcast state
     */
    IsLiveBroadcast,

    /**
     * Current playback position state
     * True when the live broadcast position is at the end of the stream
     */
    IsPlaybackAtLive,

    /**
     * Current full screen mode state
     */
    IsInFullScreen,

    /**
     * Current buffering state
     */
    IsBuffering,

    /**
     * Current casting state
     */
    IsCasting,

    /**
     * Current audio only state
     */
    IsInAudioOnlyMode,

    /**
     * Current option available state
     */
    HasOption,

    /**
     * Current casting available state
     * True if casting is available
     */
    HasCasting,

    /**
     * Current closed caption available state
     * True if closed captions are available
     */
    HasClosedCaptions,

    /**
     * Current picture in picture available state
     */
    HasPictureInPicture,

    /**
     * Current escape button available state
     */
    HasEscapeButton,

    /**
     * Current is options menu open state
     */
    IsOptionsMenuOpen,

    /**
     * Current is quality menu open state
     */
    IsQualityMenuOpen,

    /**
     * Current is playback speed menu open state
     */
    IsPlaybackSpeedMenuOpen,

    /**
     * Current is closed caption menu open state
     */
    IsClosedCaptionMenuOpen,
}
