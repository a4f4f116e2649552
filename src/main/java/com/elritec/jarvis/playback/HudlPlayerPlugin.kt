package com.elritec.jarvis.playback

import android.app.Activity
import com.google.android.exoplayer2.SimpleExoPlayer

interface HudlPlayerPlugin {
	/**
	 * Attach this plugin to the given player and activity.
	 */
	fun attach(player: SimpleExoPlayer, activity: Activity)
}
