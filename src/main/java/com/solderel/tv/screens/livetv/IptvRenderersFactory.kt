/*
 * Supplies ExoPlayer's renderers: a MediaCodec video renderer, a MediaCodec audio renderer
 * followed by an FFmpeg audio renderer, and text and metadata renderers. Both audio renderers
 * write into one DefaultAudioSink that is built per call, so each player gets its own sink. The
 * constructor flag switches decoder fallback for the two MediaCodec renderers.
 */
package com.solderel.tv.screens.livetv

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.metadata.MetadataRenderer
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegAudioRenderer

@androidx.annotation.OptIn(UnstableApi::class)
internal class IptvRenderersFactory(
    private val context: Context,
    private val enableDecoderFallback: Boolean = true,
) : RenderersFactory {
    /**
     * ExoPlayer.Builder calls this when it builds the player. The sink's default capabilities
     * advertise PCM output only, so compressed audio is decoded to PCM instead of being passed
     * through.
     */
    override fun createRenderers(
        eventHandler: Handler,
        videoRendererEventListener: VideoRendererEventListener,
        audioRendererEventListener: AudioRendererEventListener,
        textRendererOutput: TextOutput,
        metadataRendererOutput: MetadataOutput,
    ): Array<Renderer> {
        // Gemeinsamer AudioSink für MediaCodec- und FFmpeg-Audio-Renderer
        val audioSink = DefaultAudioSink.Builder(context)
            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
            .build()

        // Array order breaks ties in track selection. When both audio renderers support a format
        // equally, the MediaCodec renderer wins, and FFmpeg takes formats that no platform decoder
        // handles. 5_000L is the video renderer's allowed joining time in ms, and 50 is the
        // dropped-frame count that triggers a listener report. Text and metadata are delivered on
        // the event handler's looper.
        return arrayOf(
            MediaCodecVideoRenderer(
                context,
                MediaCodecSelector.DEFAULT,
                5_000L,
                enableDecoderFallback,
                eventHandler,
                videoRendererEventListener,
                50,
            ),
            MediaCodecAudioRenderer(
                context,
                MediaCodecSelector.DEFAULT,
                enableDecoderFallback,
                eventHandler,
                audioRendererEventListener,
                audioSink,
            ),
            FfmpegAudioRenderer(
                eventHandler,
                audioRendererEventListener,
                audioSink,
            ),
            TextRenderer(textRendererOutput, eventHandler.looper),
            MetadataRenderer(metadataRendererOutput, eventHandler.looper),
        )
    }
}
