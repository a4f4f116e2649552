/*
 * Pairs a media3 Format with its track group index and track index.
 */
package com.brivaza.bfsdk.player.ui

import androidx.media3.common.Format

class TrackInfo(val groupIndex: Int, val trackIndex: Int, val format: Format)
