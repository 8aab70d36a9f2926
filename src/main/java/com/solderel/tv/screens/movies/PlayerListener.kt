/*
 * Turns ExoPlayer events into writes on Compose state that the screen passes in, so the UI
 * recomposes from player changes. The subtitle choice is a track-group index where -1 means off;
 * this listener resets it to -1 when its track disappears. Errors trigger a delayed prepare and
 * play on the given scope.
 */
package com.solderel.tv.screens.movies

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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlayerListener(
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

    override fun onPlaybackStateChanged(s: Int) {
        playerState.intValue = s
    }

    override fun onIsPlayingChanged(ip: Boolean) {
        isPlaying.value = ip
    }

    override fun onVideoSizeChanged(vs: VideoSize) {
        if (vs.width > 0 && vs.height > 0) {
            // The display ratio includes the pixel ratio: 1440x1080 with a pixel ratio of 1.333
            // gives about 1.78. Zero sizes are skipped, so the ratio is never divided by zero.
            videoAspectRatio.floatValue =
                vs.width.toFloat() / vs.height * vs.pixelWidthHeightRatio
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        val list = mutableListOf<Pair<Int, String>>()
        // i counts all track groups, not just text groups, so subtitle ids and fallback labels
        // skip numbers when audio or video groups come first.
        var i = 0
        tracks.groups.forEach { group ->
            if (group.type == C.TRACK_TYPE_TEXT) {
                val lang = group.getTrackFormat(0).run {
                    // Only the group's first format names it; without a language or label, a
                    // numbered localized label is used.
                    language ?: label ?: I18n.t("common.trackLabel").format(i + 1)
                }
                list.add(i to lang)
            }
            i++
        }
        subtitleTracks.value = list
        // Drop the selection if the chosen subtitle track no longer exists
        if (currentSubtitle.intValue != -1 &&
            list.none { it.first == currentSubtitle.intValue }
        ) {
            currentSubtitle.intValue = -1
        }
    }

    override fun onCues(cueGroup: CueGroup) {
        subtitleViewRef.value?.setCues(cueGroup.cues)
    }

    override fun onPlayerError(error: PlaybackException) {
        // Retry up to three times, waiting two seconds before each attempt
        if (playerRetryCount.intValue < 3) {
            playerRetryCount.intValue = playerRetryCount.intValue + 1
            // The counter is checked and raised before the delay, so at most three retries are
            // ever queued.
            scope.launch {
                delay(2000)
                exoPlayer.prepare()
                exoPlayer.play()
            }
        }
    }
}
