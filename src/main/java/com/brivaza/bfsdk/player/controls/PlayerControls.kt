package com.brivaza.bfsdk.player.controls

import com.brivaza.bfsdk.adapters.Advert

/**
 * Standard player controls interface.
 */
interface PlayerControls {

    /**
     * Start/resume playback.
     */
    fun play() = Unit

    /**
     * Pause playback.
     */
    fun pause() = Unit

    /**
     * Stop playback
     */
    fun stop() = Unit

    /**
     * Seek all the way to the beginning of the stream.
     */
    fun seekToBeginning() = Unit

    /**
     * Seek immediately backwards, or until the beginning of the stream.
     */
    fun rewind() = Unit

    /**
     * Seek immediately forwards, or until the end of the stream.
     */
    fun fastForward() = Unit

    /**
     * Set the seek times for use with rewind and fast forward.
     * @param forwards : The time to seek for fast forward.
     * @param backwards : The time to seek for rewind.
     */
    fun setPlayerSeekRate(forwards:Long, backwards:Long) = Unit

    /**
     * Reset the seek times for fast forward and rewind.
     */
    fun resetPlayerSeekRate() = Unit

    /**
     * Seek to the provided millisecond position, from the beginning of the stream.
     */
    fun seekTo(position: Long) = Unit

    /**
     * Jump immediately to the live edge of the player, if currently on a live stream.
     */
    fun seekToLive() = Unit

    /**
     * Enable seeking on the player.
     */
    fun enableSeeking() = Unit

    /**
     * Disable seeking on the player.
     */
    fun disableSeeking() = Unit

    /**
     * Set the speed of the player.
     * @param speed : speed at which to run the player.
     */
    fun setPlaybackSpeed(speed: Float) = Unit

    /**
     * @return True if the player is currently playing.
     */
    fun isPlaying(): Boolean

    /**
     * Special condition for when an ad is playing.
     */
    fun _playingAd(ad: Advert) = Unit

    /**
     * Special condition for when an ad has finished playing.
     */
    fun _finishedAd(ad: Advert?) = Unit

}
