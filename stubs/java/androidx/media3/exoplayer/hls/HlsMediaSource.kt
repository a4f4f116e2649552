package androidx.media3.exoplayer.hls

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

/**
 * Stand-in for media3-exoplayer-hls, which no registry here serves: ExoPlayer's DefaultMediaSourceFactory
 * loads this class by name for `.m3u8` items, which then load as plain (progressive) media, no HLS playlists.
 */
class HlsMediaSource { class Factory(dataSourceFactory: DataSource.Factory) : MediaSource.Factory by ProgressiveMediaSource.Factory(dataSourceFactory) }
