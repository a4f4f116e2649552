/*
 * Collects fixed user-facing text for broadcast status, playback errors, geoblocking and
 * concurrent-viewer limits as compile-time constants, so each message is defined once.
 */
package com.brivaza.bfsdk.player

object DisplayMessages {
    /**
     * Several messages embed a newline that splits them into two lines, so a view showing them
     * needs room for more than one line.
     */
    const val _archivingMessage = "Broadcast is being prepared for on demand viewership.\nPlease try again later."
    const val _archivedMessage = "Broadcast is now available for on demand playback"
    const val _unavailableMessage = "Broadcast has been made unavailable.\nPlease contact the broadcaster for more information."
    const val _notStreamingMessage = "Broadcaster is not currently streaming."
    const val _startingSoonMessage = "Broadcast will be starting soon."
    const val _startMessage = "Streaming has begun.\nPlease wait while the broadcast loads."
    const val _playerErrorMessage = "Player Error.\nPlease try again later."
    const val _contentFailedMessage = "Failed to load content.\nPlease try again later."
    const val _contentMissingMessage = "Error: Content is missing."
    const val _audioOnlyMessage = "Audio Only"
    /**
     * Ends with a trailing space and no full stop, so any text appended to it stays separated by
     * one space.
     */
    const val _scheduledMessage = "Broadcast is scheduled to begin "
    const val _delayedMessage = "Broadcast has been delayed."
    const val _noValidLocationMessage = "Your location could not be determined accurately, and this broadcast is geoblocked."
    const val _playerBlockedMessage = "Sorry, but some regions have been blocked from being able to access this content."
    const val _limitConcurrentMessage = "There are too many viewers using this purchase ID. Please turn off some devices before opening a new player."
}
