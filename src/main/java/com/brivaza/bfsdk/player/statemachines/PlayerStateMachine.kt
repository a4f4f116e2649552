package com.brivaza.bfsdk.player.statemachines

import androidx.media3.common.Player
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.VMAPContainer
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.ui.OverlayData
import com.brivaza.bfsdk.player.ui.PlayerViewModelValueID
import okhttp3.OkHttpClient

/**
 * Media type, duration, current time and error message are read from their providers on each
 * access. Duration and current time are -1 when no provider is given.
 */
abstract class PlayerStateMachine(
    val vmapContainer: VMAPContainer,
    val httpClient: OkHttpClient,
    val onSetState: (PlaybackState) -> Unit = {},
    val player: Player,
    val onPostAlert: (BFAlertCode) -> Unit,
    val onPostValue: (Int,Boolean) -> Unit,
    val postOverlayData: (OverlayData?) -> Unit,
    private val currentMediaType: (() -> MediaType)? = null,
    private val playerDuration: () -> Float = { -1f },
    private val playerCurrentTime: () -> Float = { -1f },
    private val playerErrorMessage: () -> String? = { null },
) {
    /**
     * The MediaType of item currently loaded. Nothing before a media file is set.
     */
    val mediaType: MediaType get() = currentMediaType?.invoke() ?: MediaType.Nothing

    /**
     * The duration of the media item in seconds.
     */
    val duration: Float get() = playerDuration()

    /**
     * The current playback position of the current media in seconds.
     */
    val currentTime: Float get() = playerCurrentTime()

    /**
     * The player's error message, if any.
     */
    val errorMessage: String? get() = playerErrorMessage()

    /**
     *  The most recently set playback state.
     */
    var currentPlaybackState: PlaybackState? = null
        protected set

    /**
     *  The most recently set broadcast state.
     */
    var currentBroadcastState: BFBroadcastEnums.Status? = null
        protected set

    /**
     * The ongoing block-playing reason, if any.
     */
    var blockReason: BFAlertCode? = null
        protected set

    /**
     * Whether the most recent content has reached the end of playback.
     */
    protected var contentReachedEndOfPlayback = false

    // Read from vmapContainer on every access, so it follows refreshes of the container.
    val vmap: VMAP?
        get() = vmapContainer.vmap

    /** Most recent overlay state. */
    var lastOverlayData: OverlayData? = null
    fun setPlayerUiOverlayMessage(
        message: String,
        isLoading: Boolean,
    ) {
        // also() posts the new overlay before the field is assigned, so the callback still sees
        // the previous lastOverlayData.
        lastOverlayData =
            OverlayData(
                message = message,
                isLoading = isLoading,
            ).also(postOverlayData)
    }

    fun hidePlayerUiOverlay() {
        // Cleared before posting null, unlike the set path, so the callback already sees no
        // overlay.
        lastOverlayData = null
        postOverlayData(null)
    }

    fun showPlayerUiPoster() {
        // The value id is the enum ordinal, so reordering PlayerViewModelValueID changes what
        // listeners receive.
        onPostValue(PlayerViewModelValueID.IsPosterVisible.ordinal, true)
    }

    fun hidePlayerUiPoster() {
        onPostValue(PlayerViewModelValueID.IsPosterVisible.ordinal, false)
    }

    fun setPlayerUiAsLiveBroadcast() {
    }

    fun showPlayerUiControls() {
    }

    fun hidePlayerUiControls() {
    }

    fun disablePlayerUiControls() {
    }

    fun enablePlayerUiControls() {
    }

    fun disableControls() {
    }

    fun enableControls() {
    }

    fun showPlayerUiBuffering() {
    }

    fun hidePlayerUiBuffering() {
    }

    abstract fun setPlaybackState(incomingPlaybackState: PlaybackState)

    abstract fun setBroadcastState(incomingBroadcastState: BFBroadcastEnums.Status)

    abstract fun onVMAPRefreshed(
        vmap: VMAP?,
        statusCode: Int?,
        error: APIError?,
    )

    abstract fun onPlayNextAssets()

    abstract fun dispose()
}
