/*
 * Holds one PlayerState value and, whenever a field is set, replaces it with a modified copy and
 * hands the old and new states to a registered listener. Each single-field setter and the batch
 * setValues follow the same order: copy the current state, derive the new one, call the listener,
 * then store the new state. Because of that order, playerState still returns the previous value
 * while the listener runs. setOverridePlayerState is the only path that swaps the state without
 * notifying anyone. The listener is a no-op until setOnStateChange is called, so changes made
 * before then are stored but never reported.
 */
package com.brivaza.bfsdk.player.forwardingplayer

import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.player.PlayerState

internal class PlayerStateHandler(initialState: PlayerState) {

    /**
     * Backing variable.
     */

    private var mPlayerState = initialState

    /**
     * Callbacks.
     */

    private var onStateChange: (previous: PlayerState, current: PlayerState) -> Unit = { _, _ ->

    }

    /**
     * Updates state.
     */

    fun setMediaType(mediaType: MediaType) {
        // The listener fires even when the new value equals the old one, so a listener that cares
        // only about real changes must compare the two states itself; every single-field setter
        // below behaves the same way.
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(mediaType = mediaType)
        onStateChange(
            previousState,
            currentState
        )
        // Storing after the callback means a listener reading playerState sees the old state, and
        // if the listener throws, the new value is never stored.
        mPlayerState = currentState
    }

    fun setPlaybackState(playbackState: PlaybackState) {
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(playbackState = playbackState)
        onStateChange(
            previousState,
            currentState
        )
        mPlayerState = currentState
    }

    /**
     * The value is passed through unchecked, so setErrorMessage(null) clears any stored message
     * and still notifies.
     */
    fun setErrorMessage(errorMessage: String?) {
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(errorMessage = errorMessage)
        onStateChange(
            previousState,
            currentState
        )
        mPlayerState = currentState
    }

    fun setSourceStartPositionMs(sourceStartPositionMs: Long) {
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(sourceStartPositionMs = sourceStartPositionMs)
        onStateChange(
            previousState,
            currentState
        )
        mPlayerState = currentState
    }

    fun setDidSeekToStartPosition(didSeekToStartPosition: Boolean) {
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(didSeekToStartPosition = didSeekToStartPosition)
        onStateChange(
            previousState,
            currentState
        )
        mPlayerState = currentState
    }

    fun setFirstContentPlay(firstContentPlay: Boolean) {
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(firstContentPlay = firstContentPlay)
        onStateChange(
            previousState,
            currentState
        )
        mPlayerState = currentState
    }

    fun setSeekingEnabled(seekingEnabled: Boolean) {
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(seekingEnabled = seekingEnabled)
        onStateChange(
            previousState,
            currentState
        )
        mPlayerState = currentState
    }

    fun setCurrentItemIndex(currentItemIndex: Int) {
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(currentItemIndex = currentItemIndex)
        onStateChange(
            previousState,
            currentState
        )
        mPlayerState = currentState
    }

    fun setIsCurrentlyPlaying(isCurrentlyPlaying: Boolean) {
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(isCurrentlyPlaying = isCurrentlyPlaying)
        onStateChange(
            previousState,
            currentState
        )
        mPlayerState = currentState
    }

    fun setContentDuration(contentDuration: Float) {
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(contentDuration = contentDuration)
        onStateChange(
            previousState,
            currentState
        )
        mPlayerState = currentState
    }

    fun setCurrentTime(currentTime: Float) {
        val previousState = mPlayerState.copy()
        val currentState = previousState.copy(currentTime = currentTime)
        onStateChange(
            previousState,
            currentState
        )
        mPlayerState = currentState
    }

    /**
     * A null argument means leave that field as it is, except for errorMessage, where null is
     * applied like any other value; all accepted changes are reported together in one listener
     * call.
     */
    fun setValues(
        mediaType: MediaType? = null,
        firstContentPlay: Boolean? = null,
        errorMessage: String? = null,
        sourceStartPositionMs: Long? = null,
        didSeekToStartPosition: Boolean? = null,
        seekingEnabled: Boolean? = null,
        playbackState: PlaybackState? = null,
        currentItemIndex: Int? = null,
        isCurrentlyPlaying: Boolean? = null,
        currentTime: Float? = null,
        contentDuration: Float? = null
    ) {
        // The previous state given to the listener is taken before any field is touched.
        val initialState = mPlayerState.copy()
        var state = initialState.copy()
        // Comparisons read playerState, which still equals initialState here because mPlayerState
        // is only assigned at the end; an equal value leaves the field untouched but does not stop
        // the notification.
        if (mediaType != null && mediaType != playerState.mediaType) {
            state = state.copy(mediaType = mediaType)
        }
        if (firstContentPlay != null && firstContentPlay != playerState.firstContentPlay) {
            state = state.copy(firstContentPlay = firstContentPlay)
        }
        // errorMessage has no null check, so a call that omits it clears a stored message: with a
        // non-null message stored, setValues(currentTime = 5f) yields a state with errorMessage
        // null and currentTime 5f, and the listener sees both changes at once.
        if (errorMessage != playerState.errorMessage) {
            state = state.copy(errorMessage = errorMessage)
        }
        if (sourceStartPositionMs != null && sourceStartPositionMs != playerState.sourceStartPositionMs) {
            state = state.copy(sourceStartPositionMs = sourceStartPositionMs)
        }
        if (didSeekToStartPosition != null && didSeekToStartPosition != playerState.didSeekToStartPosition) {
            state = state.copy(didSeekToStartPosition = didSeekToStartPosition)
        }
        if (seekingEnabled != null && seekingEnabled != playerState.seekingEnabled) {
            state = state.copy(seekingEnabled = seekingEnabled)
        }
        if (playbackState != null && playbackState != playerState.playbackState) {
            state = state.copy(playbackState = playbackState)
        }
        if (currentItemIndex != null && currentItemIndex != playerState.currentItemIndex) {
            state = state.copy(currentItemIndex = currentItemIndex)
        }
        if (isCurrentlyPlaying != null && isCurrentlyPlaying != playerState.isCurrentlyPlaying) {
            state = state.copy(isCurrentlyPlaying = isCurrentlyPlaying)
        }
        if (currentTime != null && currentTime != playerState.currentTime) {
            state = state.copy(currentTime = currentTime)
        }
        if (contentDuration != null && contentDuration != playerState.contentDuration) {
            state = state.copy(contentDuration = contentDuration)
        }
        // The listener is called exactly once per setValues, even when no field differed, in which
        // case previous and current are equal.
        onStateChange(
            initialState,
            state
        )
        mPlayerState = state
    }

    /**
     * Callbacks.
     */

    fun setOnStateChange(onStateChange: (previous: PlayerState, current: PlayerState) -> Unit) {
        // Replaces any earlier listener rather than adding to it.
        this.onStateChange = onStateChange
    }

    /**
     * Setter.
     */

    fun setOverridePlayerState(state: PlayerState) {
        // Unlike every other setter, this skips the listener, so observers are not told about the
        // switch and the next notification's previous state will be this one.
        this.mPlayerState = state
    }

    /**
     * Getters.
     */

    val playerState: PlayerState
        get() = mPlayerState

}
