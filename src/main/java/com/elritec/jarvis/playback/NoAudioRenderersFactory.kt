/*
 * Builds ExoPlayer's default renderers except audio. Overriding buildAudioRenderers so it adds
 * nothing to out leaves players built with this factory with no audio renderer, while video and
 * the other renderer types still come from the default factory.
 */
package com.elritec.jarvis.playback

import android.content.Context
import android.os.Handler
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.audio.AudioSink
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector

class NoAudioRenderersFactory(
    context: Context
) : DefaultRenderersFactory(context) {
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>
    ) {
        // no-op
    }
}
