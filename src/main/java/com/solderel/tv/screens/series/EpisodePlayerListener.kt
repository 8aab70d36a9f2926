/*
 * Copies ExoPlayer events into Compose state: playback state, playing flag, aspect ratio, subtitle
 * tracks and selection, and cues. It also retries a failed playback a limited number of times.
 * Every field is owned by the caller. The listener must be registered on the same player that it
 * retries.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.SubtitleView
import com.solderel.tv.lib.I18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EpisodePlayerListener(
    private val playerState: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val videoAspectRatio: MutableFloatState,
    private val subtitleTracks: MutableState<List<Pair<Int, String>>>,
    private val currentSubtitle: MutableIntState,
    private val subtitleViewRef: MutableState<SubtitleView?>,
    private val scope: CoroutineScope,
    private val playerRetryCount: MutableIntState,
    private val exoPlayer: ExoPlayer
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) { playerState.intValue = playbackState }
    override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            // The ratio is adjusted for non-square pixels. For example, 1920x1080 with a pixel
            // ratio of 1.0 gives about 1.778. Zero sizes are skipped, so the old ratio is kept.
            videoAspectRatio.floatValue = (videoSize.width.toFloat() / videoSize.height) * videoSize.pixelWidthHeightRatio
        }
    }
    override fun onTracksChanged(tracks: Tracks) {
        // Text track groups paired with their group index
        val textTracks =
            tracks.groups.mapIndexedNotNull { index, group ->
                if (group.type == C.TRACK_TYPE_TEXT) {
                    // Only the first format of each group is used for naming.
                    val format = group.getTrackFormat(0)
                    // The index is the position among all groups, not only text groups. The name
                    // falls back from language to label to a numbered template, so group 2 becomes
                    // track 3.
                    index to (format.language ?: format.label ?: String.format(I18n.t("common.trackLabel"), index + 1))
                } else null
            }
        subtitleTracks.value = textTracks
        // -1 means no subtitle is selected. If the selected group disappears, the selection resets
        // to -1 rather than pointing at a stale index.
        if (currentSubtitle.intValue != -1) {
            val activeFound = textTracks.any { it.first == currentSubtitle.intValue }
            if (!activeFound) currentSubtitle.intValue = -1
        }
    }
    override fun onCues(cueGroup: CueGroup) {
        // If no subtitle view is attached yet, the cues are dropped.
        subtitleViewRef.value?.setCues(cueGroup.cues)
    }
    override fun onPlayerError(error: PlaybackException) {
        // The counter is never reset here, so after three retries, later errors are left unhandled
        // for the rest of this state's life.
        if (playerRetryCount.intValue < 3) {
            playerRetryCount.intValue++
            scope.launch {
                exoPlayer.prepare()
                exoPlayer.play()
            }
        }
    }
}
