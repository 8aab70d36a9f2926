/*
 * Builds three differently tuned ExoPlayer instances. All three fetch media over OkHttp using
 * XtreamClient's shared client, retry failed loads with IptvRetryPolicy and render through
 * IptvRenderersFactory. create is the live-TV player: it parses transport streams with a
 * single-PMT TsExtractor whose payload readers come from IptvTsPayloadReaderFactory, takes audio
 * focus and plays automatically. createForGrid reuses that live pipeline but has small buffers and
 * no decoder fallback, and starts muted and paused. createForVod keeps the stock extractors but
 * buffers up to ten minutes and keeps a back buffer. Each call returns a new player that the
 * caller must give media, prepare and release.
 */
package com.solderel.tv.screens.livetv

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.TsExtractor
import com.solderel.tv.data.api.XtreamClient

// Software-Decoder zuerst, Hardware-Decoder danach
private val softwarePreferredAudioSelector =
    MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
        MediaCodecUtil.getDecoderInfos(
            mimeType,
            requiresSecureDecoder,
            requiresTunnelingDecoder,
        ).sortedBy { if (it.hardwareAccelerated) 1 else 0 }
    }

/**
 * Factory für ExoPlayer-Instanzen (Live-TV, Multi-View-Grid, VOD).
 */
object ExoPlayerFactory {

    /**
     * Baut einen ExoPlayer für Live-IPTV.
     *  - Eigener TsExtractor mit [IptvTsPayloadReaderFactory] vor den Default-Extractoren.
     *  - Decoder-Fallback aktiv.
     *  - Retry über [IptvRetryPolicy] (3 Versuche à 2 s).
     */
    fun create(context: Context): ExoPlayer {
        // Playback starts once 1.5 s is buffered, or once 3 s is buffered after a stall. Loading
        // continues until 30 s are held and then pauses until the buffer falls under 5 s.
        // DefaultLoadControl's builder rejects values where either start threshold exceeds
        // minBufferMs or where minBufferMs exceeds maxBufferMs.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                5_000,   // minBufferMs: 5s
                30_000,  // maxBufferMs: 30s
                1_500,   // bufferForPlaybackMs
                3_000,   // bufferForPlaybackAfterRebufferMs
            )
            .build()

        // TsExtractor (Single-PMT) mit eigener Payload-Reader-Factory zuerst,
        // danach die Default-Extractoren mit denselben TS-Flags.
        // Flags 0x41 = FLAG_ALLOW_NON_IDR_KEYFRAMES | FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS
        val extractorsFactory = ExtractorsFactory {
            // The lambda runs each time a media source needs extractors, so every load gets fresh
            // instances of these stateful extractors. They are sniffed in array order and the
            // first one that accepts the input is used. That sends transport streams to the custom
            // TsExtractor ahead of the TS extractor inside the default set. TimestampAdjuster(0)
            // shifts timestamps so that the first sample maps to zero.
            arrayOf<Extractor>(
                TsExtractor(
                    /* defaultMode = */ TsExtractor.MODE_SINGLE_PMT,
                    /* timestampAdjuster = */ TimestampAdjuster(0),
                    /* payloadReaderFactory = */ IptvTsPayloadReaderFactory(0x41),
                ),
                *androidx.media3.extractor.DefaultExtractorsFactory()
                    .setTsExtractorMode(TsExtractor.MODE_SINGLE_PMT)
                    .setTsExtractorFlags(0x41)
                    .createExtractors(),
            )
        }

        // Every request uses XtreamClient.client, so its connection pool and whatever interceptors
        // are configured on it apply to stream requests as well.
        val okHttpFactory = OkHttpDataSource.Factory(XtreamClient.client)
        // DefaultDataSource passes http(s) URIs to the OkHttp factory and handles local schemes
        // such as file, asset and content itself.
        val cachedDataSourceFactory = DefaultDataSource.Factory(context, okHttpFactory)
        // Ties the extractors, the data source and the retry policy together. IptvRetryPolicy
        // waits 2 s between attempts while a load's error count is at most 3, and after that it
        // lets the error reach the player.
        val mediaSourceFactory = DefaultMediaSourceFactory(context, extractorsFactory)
            .setDataSourceFactory(cachedDataSourceFactory)
            .setLoadErrorHandlingPolicy(IptvRetryPolicy())

        // With decoder fallback on, a renderer tries the next decoder in the list when the
        // preferred one fails to initialize.
        val renderersFactory = IptvRenderersFactory(
            context = context,
            enableDecoderFallback = true,
        )

        // These attributes are passed with handleAudioFocus = true, so the player requests audio
        // focus while playing and reacts when another app takes focus.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        return ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(
                DefaultTrackSelector(context).apply {
                    // With tunneling and audio offload disabled, audio goes through the renderers'
                    // regular AudioSink instead of a hardware-coupled path.
                    parameters = buildUponParameters()
                        // Tunneling und Audio-Offload aus
                        .setTunnelingEnabled(false)
                        .setAudioOffloadPreferences(
                            TrackSelectionParameters.AudioOffloadPreferences.DEFAULT
                                .buildUpon()
                                .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                                .build()
                        )
                        .build()
                },
            )
            .setHandleAudioBecomingNoisy(true)
            .setAudioAttributes(audioAttributes, /* handleAudioFocus */ true)
            .build()
            .apply {
                // Playback begins as soon as the caller sets a media item and calls prepare.
                // Noisy-audio handling pauses the player when headphones disconnect.
                volume = 1f
                playWhenReady = true
            }
    }

    /**
     * Lightweight ExoPlayer fuer Multi-View Grid.
     * - Ohne Decoder-Fallback.
     * - Mute-by-default (volume=0), startet nicht automatisch.
     * - Kleinere Buffer (2s/8s).
     */
    fun createForGrid(context: Context): ExoPlayer {
        // Grid players start after 1.5 s of buffer, both initially and after a stall, and stop
        // loading at 8 s, which keeps memory low per player. The 1.5 s thresholds stay under the 2
        // s minimum, as the builder requires.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                2_000,   // minBufferMs
                8_000,   // maxBufferMs
                1_500,   // bufferForPlaybackMs
                1_500,   // bufferForPlaybackAfterRebufferMs
            )
            .build()

        // Flags 0x41 = FLAG_ALLOW_NON_IDR_KEYFRAMES | FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS
        val extractorsFactory = ExtractorsFactory {
            // Same TS-first extractor list as create, also built fresh for each load.
            arrayOf<Extractor>(
                TsExtractor(
                    /* defaultMode = */ TsExtractor.MODE_SINGLE_PMT,
                    /* timestampAdjuster = */ TimestampAdjuster(0),
                    /* payloadReaderFactory = */ IptvTsPayloadReaderFactory(0x41),
                ),
                *androidx.media3.extractor.DefaultExtractorsFactory()
                    .setTsExtractorMode(TsExtractor.MODE_SINGLE_PMT)
                    .setTsExtractorFlags(0x41)
                    .createExtractors(),
            )
        }

        val okHttpFactory = OkHttpDataSource.Factory(XtreamClient.client)
        val cachedDataSourceFactory = DefaultDataSource.Factory(context, okHttpFactory)
        // Same OkHttp chain and retry policy as create, so grid tiles reconnect the same way as
        // the main player.
        val mediaSourceFactory = DefaultMediaSourceFactory(context, extractorsFactory)
            .setDataSourceFactory(cachedDataSourceFactory)
            .setLoadErrorHandlingPolicy(IptvRetryPolicy())

        // Multi-View Grid-Player: KEIN decoderFallback.
        val renderersFactory = IptvRenderersFactory(
            context = context,
            enableDecoderFallback = false,
        )

        // No track selector or audio attributes are set here, so the defaults apply and the player
        // never requests audio focus.
        return ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setRenderersFactory(renderersFactory)
            // Kein Audio-Focus, kein BecomingNoisy: Grid ist grundsaetzlich stumm.
            .setHandleAudioBecomingNoisy(false)
            .build()
            .apply {
                // To make a tile audible or start it, the caller must raise the volume and set
                // playWhenReady or call play.
                volume = 0f
                playWhenReady = false
            }
    }

    /**
     * VOD-optimierter ExoPlayer für Film- und Serien-Playback.
     *
     * Unterschiede zu [create]:
     *  - Großer Puffer (50 s Min / 600 s Max), Zeit-Schwellen vor Größen-Schwellen
     *  - backBuffer: 60 s bereits gesehener Inhalt bleibt im Speicher (ab Keyframe)
     *  - Default-Extractoren ohne eigenen TsExtractor
     */
    fun createForVod(context: Context): ExoPlayer {
        // Targets 50 s of buffer and loads up to 10 min ahead. Because time is prioritized over
        // size, loading continues to these durations even after the byte target is reached. The
        // back buffer keeps the last 60 s, starting from a keyframe, so short rewinds seek within
        // memory instead of reloading.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                50_000,   // minBufferMs: 50 s
                600_000,  // maxBufferMs: 10 min
                2_500,    // bufferForPlaybackMs: 2.5 s
                5_000,    // bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(/* backBufferDurationMs= */ 60_000, /* retainBackBufferFromKeyframe= */ true)
            .build()

        // Only the stock extractors are used here, so TS files in VOD are parsed by the default
        // TsExtractor and not through IptvTsPayloadReaderFactory.
        return ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context, androidx.media3.extractor.DefaultExtractorsFactory())
                    .setDataSourceFactory(
                        DefaultDataSource.Factory(
                            context,
                            OkHttpDataSource.Factory(XtreamClient.client),
                        ),
                    )
            .setLoadErrorHandlingPolicy(IptvRetryPolicy())
            )
            .setRenderersFactory(
                IptvRenderersFactory(context = context, enableDecoderFallback = true)
            )
            .setTrackSelector(
                DefaultTrackSelector(context).apply {
                    // Same tunneling and offload settings as create.
                    parameters = buildUponParameters()
                        .setTunnelingEnabled(false)
                        .setAudioOffloadPreferences(
                            TrackSelectionParameters.AudioOffloadPreferences.DEFAULT
                                .buildUpon()
                                .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                                .build()
                        )
                        .build()
                }
            )
            .setHandleAudioBecomingNoisy(true)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                /* handleAudioFocus= */ true,
            )
            .build()
            .apply {
                // As in create, playback starts once media is set and the player is prepared.
                volume = 1f
                playWhenReady = true
            }
    }
}
