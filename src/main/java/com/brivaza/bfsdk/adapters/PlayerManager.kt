/*
 * Routes playback commands to whichever of two players is current: a local ExoPlayer or, when
 * casting is enabled and a CastContext exists, a CastPlayer. Each player sits behind its own
 * forwarding wrapper. Cast session callbacks call setCurrentPlayer, which passes the old player's
 * state to the new one and stops the old one. Listeners, analytics and Kinesis info are pushed to
 * both wrappers, so whichever becomes current is already set up. Content is loaded by
 * startContentPlayback, which always works on the local wrapper.
 */
package com.brivaza.bfsdk.adapters

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BFCache
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.models.vmap.KinesisInfo
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.forwardingplayer.BFForwardingPlayer
import com.brivaza.bfsdk.player.forwardingplayer.ForwardingCastPlayer
import com.brivaza.bfsdk.player.forwardingplayer.ForwardingLocalPlayer
import com.brivaza.bfsdk.player.listeners.StateChangeListener
import com.google.android.gms.cast.framework.CastContext

class PlayerManager(
    castContext: CastContext?,
    var castingEnabled: Boolean,
    localPlayer: ExoPlayer,
    val context: Context,
    var onMediaRouteChangeToCasting : (Boolean) -> Unit = {},
    onPostAlert: (BFAlertCode) -> Unit,
    onSavePlayerCurrentPosition: (Long) -> Unit = {}

) : Player.Listener, SessionAvailabilityListener {

    companion object {
        const val DEFAULT_REWIND_RATE = 15_000L // in ms

        const val DEFAULT_FAST_FORWARD_RATE = 30_000L // in ms
        const val TAG = "PlayerManager"
        const val KEY_NETWORK_ID_TAG = "network_id"
        const val KEY_SOURCE_CONTENT_TAG = "source_content"
        /**
         * These offsets are how far behind the live edge a live item may play: 10 s minimum, 15 s
         * target, 30 s maximum. Min and max speed are both 1.0, so the player cannot speed up or
         * slow down to hold the target.
         */
        const val MIN_LIVE_OFFSET : Long = 10_000
        const val TARGET_LIVE_OFFSET : Long = 15_000
        const val MAX_LIVE_OFFSET : Long = 30_000
        const val LIVE_START_TIME : Long = -1
    }

    private val onPostAlert: (BFAlertCode) -> Unit

    // This is read once, at construction. When true, every content URI gets an hfr=1 query
    // parameter.
    private val userOptIntoHighFrameRate : Boolean

    // The playlist is rebuilt on each startContentPlayback call: an optional network item first,
    // then the source content item.
    private var mediaItems: ArrayList<MediaItem>
    private val forwardingLocalPlayer: ForwardingLocalPlayer
    private var castPlayer: CastPlayer? = null
    private var forwardingCastingPlayer: ForwardingCastPlayer? = null

    // This always holds one of the two wrappers, and it is the object that play, pause and the
    // seek methods act on.
    var currentPlayer: BFForwardingPlayer
        private set

    init {
        userOptIntoHighFrameRate = BFCache.fetchUserHasOptIntoHighFrameRate(context)
        mediaItems = ArrayList()
        localPlayer.addListener(this)
        this.onPostAlert = onPostAlert
        forwardingLocalPlayer = ForwardingLocalPlayer(localPlayer, onSavePlayerCurrentPosition, onPostAlert)
        // Without both conditions, castPlayer and forwardingCastingPlayer stay null and the
        // manager runs local only.
        if(castingEnabled && castContext != null) {
            castPlayer = CastPlayer(castContext)

            forwardingCastingPlayer = ForwardingCastPlayer(castPlayer!!, onSavePlayerCurrentPosition, onPostAlert)

            castPlayer?.setSessionAvailabilityListener(this)
        }


        // This must be assigned before setCurrentPlayer, which reads it as the previous player. If
        // a cast session already exists, the handoff to casting happens right away.
        currentPlayer = forwardingLocalPlayer
        setCurrentPlayer(if (isCastSessionAvailable() && forwardingCastingPlayer != null) forwardingCastingPlayer!! else forwardingLocalPlayer)

    }

    public val isPlaying get() = currentPlayer.isPlaying
    // Milliseconds are converted to seconds, so a duration of 90500 ms reads as 90.5.
    public val duration get() = (currentPlayer.duration / 1000.0).toFloat()
    public val currentTime get() = (currentPlayer.currentPosition / 1000.0).toFloat()

    // Items go to the local wrapper even while casting is current. The start position is handed to
    // its state handler before the items are set and prepared.
    fun startContentPlayback(uri: String?, networkID : String?, sourceStartPositionMs : Long, broadcast : BroadcastInfo) {
        Log.i(TAG, "startContentPlayback: $uri")
        mediaItems.clear()


        // Build the media item.

        val mediaItemBuilder = MediaItem
            .fromUri( if(userOptIntoHighFrameRate) Uri.parse(uri).buildUpon().appendQueryParameter("hfr", "1").build() else Uri.parse(uri) )
            .buildUpon()

        // Only live broadcasts get the offset configuration. VOD items keep the default behaviour.
        if(broadcast.isLiveBroadcast) {

            val liveMetadata = MediaItem.LiveConfiguration.Builder()
                .setMinOffsetMs(MIN_LIVE_OFFSET)
                .setTargetOffsetMs(TARGET_LIVE_OFFSET)
                .setMaxOffsetMs(MAX_LIVE_OFFSET)
                .setMaxPlaybackSpeed(1.0f)
                .setMinPlaybackSpeed(1.0f)
                .build()

            mediaItemBuilder.setLiveConfiguration(liveMetadata)
        }
        // The tags tell the two items apart: the source content item versus the optional network
        // ID item.
        val mediaItem = mediaItemBuilder.setTag(KEY_SOURCE_CONTENT_TAG)
            .build()

        // When a network ID is given, its item is queued ahead of the content, so it plays first.
        networkID?.let {
            val networkMediaItem = MediaItem
                .fromUri(Uri.parse(it)).buildUpon().setTag(KEY_NETWORK_ID_TAG).build()

            mediaItems.add(networkMediaItem)
        }

        mediaItems.add(mediaItem)
        forwardingLocalPlayer.let {
            it.playerStateHandler.setSourceStartPositionMs(sourceStartPositionMs)
            it.setMediaItems(mediaItems)

            // Prepare the player.
            it.prepare()

            it.setPlayWhenReady(true)
        }

    }
    fun setPlaybackSpeed(speed : Float) {
        currentPlayer.setPlaybackSpeed(speed)
    }
    fun play() {
        // Play-when-ready is set before play() is called.
        currentPlayer.setPlayWhenReady(true)
        currentPlayer.play()
    }

    fun pause() {
        currentPlayer.pause()
    }

    fun stop() {
        currentPlayer.stop()
    }

    fun getPlayer(): Player {
        return currentPlayer
    }

    fun addStateChangeListeners(listeners: List<StateChangeListener>) {
        listeners.forEach {
            addStateChangeListener(it)
        }
    }
    // The listener is registered on both wrappers, so it keeps getting events after a switch
    // between local and cast.
    fun addStateChangeListener(listener: StateChangeListener) {
        forwardingLocalPlayer.addStateChangeListener(listener)
        forwardingCastingPlayer?.addStateChangeListener(listener)
    }
    fun fastForward() {

        // The seek methods do nothing while the current state disables seeking. After a seek that
        // does run, progress is refreshed right away.
        if(currentPlayer.playerStateHandler.playerState.seekingEnabled) {
            currentPlayer.seekForward()
            updateProgress()
        }
    }
    fun rewind() {
        if(currentPlayer.playerStateHandler.playerState.seekingEnabled) {
            currentPlayer.seekBack()
            updateProgress()
        }
    }

    fun seekTo(positionInMs: Long) {
        if(currentPlayer.playerStateHandler.playerState.seekingEnabled) {
            currentPlayer.seekTo(positionInMs)
            updateProgress()
        }
    }

    fun seekToBeginning() {
        if(currentPlayer.playerStateHandler.playerState.seekingEnabled) {
            currentPlayer.seekTo(0L)
            updateProgress()
        }
    }

    fun seekToLive() {
        // For a live item, the default position is the live edge. It is used only when the item is
        // live and seeking is allowed.
        if(currentPlayer.isCurrentMediaItemLive() && currentPlayer.playerStateHandler.playerState.seekingEnabled) {
            currentPlayer.seekToDefaultPosition()
        }
    }

    fun beginLinearAdBreak() {
        currentPlayer.beginLinearAdBreak()
    }

    fun endLinearAdBreak() {
        currentPlayer.endLinearAdBreak()
    }

    fun setOnMetaDataUpdate(onUpdate : (String) -> Unit = {}) {
        forwardingLocalPlayer.setOnMetaDataUpdate(onUpdate)
    }

    fun playerCleanup() {
        forwardingLocalPlayer.cleanup()
        forwardingCastingPlayer?.cleanup()
    }
    override fun onCastSessionAvailable() {
        // Does nothing when no cast player was built or casting is not allowed.
        val castingPlayer = forwardingCastingPlayer?.takeIf { castingEnabled } ?: return

        setCurrentPlayer(castingPlayer)

        onMediaRouteChangeToCasting(true)

        // By this point currentPlayer is the casting wrapper, so a live item resumes on the
        // receiver at its live default position.
        if(currentPlayer.isCurrentMediaItemLive()) {
            forwardingCastingPlayer?.seekToDefaultPosition()
        }

    }

    override fun onCastSessionUnavailable() {
        // If the local wrapper is already current, setCurrentPlayer returns at once, but the route
        // callback below still fires with false.
        setCurrentPlayer(forwardingLocalPlayer)

        onMediaRouteChangeToCasting(false)
    }

    // Hands the playback state over from the active player to the next one.
    private fun setCurrentPlayer(nextPlayer: BFForwardingPlayer) {
        val previousPlayer = currentPlayer

        // If the same wrapper is passed again, the method returns early, so the state is not
        // handed over or stopped twice.
        if (previousPlayer == nextPlayer) {
            return
        }

        val rememberedPosition = previousPlayer.currentPosition
        val rememberedMediaItem = previousPlayer.currentMediaItemIndex

        // The steps run in this order: mark the old player inactive, activate the new one with the
        // old state, stop the old one, swap currentPlayer, then set the old state as an override
        // on the new handler.
        previousPlayer.setPlayerIsInActive()

        nextPlayer.setPlayerIsActive(previousPlayer.playerStateHandler.playerState)

        previousPlayer.stop()
        currentPlayer = nextPlayer

        nextPlayer.playerStateHandler.setOverridePlayerState(previousPlayer.playerStateHandler.playerState)

    }

    // Both wrappers get the same analytics context, so reporting continues after a switch.
    fun setPlayerAnalytics(
        playerUUID : String,
        os : String,
        vmap : VMAP,
        broadcast : BroadcastInfo,
        limits: AppAuthLimits?,
        appName : String,
        appVersionName: String
    ) {
        forwardingLocalPlayer.setPlayerAnalytics(playerUUID,
            os,
            vmap,
            broadcast,
            limits,
            appName,
            appVersionName)
        forwardingCastingPlayer?.setPlayerAnalytics(playerUUID,
            os,
            vmap,
            broadcast,
            limits,
            appName,
            appVersionName)
    }

    // As with analytics, the Kinesis info goes to both wrappers so either one can use it when
    // current.
    fun updateKinesisInfo(kinesisInfo : KinesisInfo) {

        forwardingLocalPlayer.updateKinesisInfo(kinesisInfo)
        forwardingCastingPlayer?.updateKinesisInfo(kinesisInfo)

    }

    private fun isCastSessionAvailable(): Boolean {
        // This returns false whenever no cast player was built.
        return castPlayer != null && castPlayer!!.isCastSessionAvailable
    }
    private fun updateProgress() {
        currentPlayer.updateProgress()
    }
}
