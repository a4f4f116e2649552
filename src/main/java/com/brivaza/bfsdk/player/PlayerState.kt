/*
 * An immutable snapshot of player status and timing; as a data class it gets structural equality
 * and copy(), so each update builds a new instance.
 */
package com.brivaza.bfsdk.player

import com.brivaza.bfsdk.models.enums.MediaType
import com.brivaza.bfsdk.models.enums.PlaybackState

data class PlayerState(

    val mediaType: MediaType,
    val firstContentPlay: Boolean,
    val sourceStartPositionMs: Long,
    val didSeekToStartPosition: Boolean,
    val seekingEnabled: Boolean,
    val playbackState: PlaybackState,
    val currentItemIndex: Int,
    val isCurrentlyPlaying: Boolean,
    val contentDuration: Float,
    val currentTime: Float,
    val errorMessage: String?,

    )
