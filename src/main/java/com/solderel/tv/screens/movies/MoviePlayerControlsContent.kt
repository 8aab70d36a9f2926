/*
 * Draws the on-screen controls of a movie player as a full-screen overlay. At the top are a back
 * button and the title; at the bottom are a seek bar, elapsed and total time, and a row of round
 * buttons for aspect mode, rewind, play/pause, fast-forward and subtitles. All playback and UI
 * state arrives from the caller as Compose state holders, so reading them here recomposes the
 * overlay when they change, and writing them updates state shared with the rest of the screen.
 * Each bottom-bar action changes state or the ExoPlayer, calls bringUp with showControls and
 * bringUpTick, and then asks for focus on the same button. Long presses on the seek buttons start
 * a progressive seek, and releasing them stops it; both calls share the same job and timer
 * holders.
 */
package com.solderel.tv.screens.movies

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.solderel.tv.ui.theme.inter
import com.solderel.tv.ui.theme.KenanColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every mutable value is a holder owned by the caller. Writes made
 * here, such as to aspectMode, showCCPanel or the seek job holders, are therefore seen wherever
 * else those holders are read.
 */
internal class MoviePlayerControlsContent(
    private val onBack: () -> Unit,
    private val movie: Movie,
    private val colors: KenanColors,
    private val totalDuration: MutableLongState,
    private val seekPreview: MutableState<Long?>,
    private val currentPos: MutableLongState,
    private val bufferedPos: MutableLongState,
    private val resizeFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val seekBwdFocus: FocusRequester,
    private val exoPlayer: ExoPlayer,
    private val playFocus: FocusRequester,
    private val seekFwdFocus: FocusRequester,
    private val ccFocus: FocusRequester,
    private val aspectMode: MutableState<String>,
    private val showControls: MutableState<Boolean>,
    private val bringUpTick: MutableLongState,
    private val seekStopJob: MutableState<Job?>,
    private val seekIntervalJob: MutableState<Job?>,
    private val seekHoldStartMs: MutableLongState,
    private val seekBarHideJob: MutableState<Job?>,
    private val showSeekBar: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val subtitleTracks: MutableState<List<Pair<Int, String>>>,
    private val currentSubtitle: MutableIntState,
    private val showCCPanel: MutableState<Boolean>,
) {
    /**
     * Rebuilds the overlay from the current holder values on each composition. The two bars are
     * aligned to the top and bottom of a full-size Box, which leaves the middle of the screen
     * clear over the video.
     */
    @Composable
            operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
                Box(Modifier.fillMaxSize()) {
                    // ── Top bar ───────────────────────────────────────────────
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(110.dp)
                            .align(Alignment.TopCenter)
                            .background(
                                Brush.verticalGradient(
                                    0f to Color.Black.copy(alpha = 0.82f),
                                    1f to Color.Transparent,
                                ),
                            ),
                    ) {
                        // This row sits inside the 110dp gradient, which fades from 82% black to
                        // transparent so the white title stays readable over bright video.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // The back button runs onBack directly, with no bringUp call and no
                            // focus request, unlike the bottom-bar buttons.
                            RoundPlayerBtn(
                                52.dp,
                                Color.White,
                                Color(0xFFDDE9FF),
                                icon = { BackButtonIcon() },
                                onClick = onBack,
                            )
                            Spacer(Modifier.width(14.dp))
                            // weight(1f) gives the title all the width left after the button and
                            // spacer, and long names are cut to a single line with an ellipsis.
                            Text(
                                movie.name,
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }

                    // ── Bottom Control Bar ─────────────────────────────────────
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .align(Alignment.BottomCenter)
                                .background(
                                    Brush.verticalGradient(
                                        0f to Color.Transparent,
                                        1f to Color.Black.copy(alpha = 0.9f),
                                    ),
                                )
                                .padding(start = 28.dp, end = 28.dp, bottom = 24.dp, top = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Seek bar
                        if (totalDuration.longValue > 0L) {
                            // Fraction of the bar to fill. seekPreview is used while it is
                            // non-null; otherwise currentPos is used, and the result is clamped to
                            // 0..1. For example, a preview of 30000 against a total of 120000
                            // gives 0.25, and a position past the total gives 1. The enclosing
                            // check on totalDuration keeps this division away from a zero
                            // denominator.
                            val progress =
                                ((seekPreview.value ?: currentPos.longValue).toFloat() / totalDuration.longValue.toFloat())
                                    .coerceIn(0f, 1f)

                            // Seek preview time while scrubbing/seeking
                            seekPreview.value?.let { prev ->
                                Text(
                                    fmtSecs(prev),
                                    color = colors.primary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = inter,
                                    modifier = Modifier.align(Alignment.CenterHorizontally),
                                )
                            }

                            // Track of the seek bar: a 4dp rounded strip at 25% white. The
                            // buffered and played fills below are stacked inside it, each starting
                            // from its start edge.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(Color.White.copy(alpha = 0.25f)),
                            ) {
                                // Share of the movie that is buffered, computed the same way as
                                // progress; for example, bufferedPos 60000 of 120000 gives 0.5.
                                val bufFrac =
                                    if (totalDuration.longValue > 0L) {
                                        (bufferedPos.longValue.toFloat() / totalDuration.longValue.toFloat()).coerceIn(0f, 1f)
                                    } else {
                                        0f
                                    }
                                // When nothing is buffered, no buffered fill is drawn at all.
                                if (bufFrac > 0f) {
                                    Box(
                                        Modifier
                                            .fillMaxHeight()
                                            .fillMaxWidth(bufFrac)
                                            .background(Color(0xB3FFFFFF)),
                                    )
                                }
                                // Drawn after the buffered fill, so the played part in the primary
                                // colour covers it. Only the buffered stretch beyond the playhead
                                // shows as lighter white.
                                Box(
                                    Modifier
                                        .fillMaxHeight()
                                        .fillMaxWidth(progress)
                                        .background(colors.primary),
                                )
                            }
                        }

                        // Buttons row: left time, center controls, right time
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Left time
                            Box(Modifier.width(100.dp)) {
                                // The elapsed time uses the same source as the seek bar, showing
                                // the preview while one is set. It stays hidden, like the bar,
                                // until a total duration above zero is known.
                                if (totalDuration.longValue > 0L) {
                                    Text(
                                        fmtSecs(seekPreview.value ?: currentPos.longValue),
                                        color = Color.White.copy(alpha = 0.85f),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = inter,
                                    )
                                }
                            }

                            // Center controls
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(20.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Resize button
                                val isCropped = aspectMode.value != "standard"
                                // Any aspect mode other than "standard" tints this button with the
                                // primary colour. A click steps to the next entry of ASPECT_CYCLE
                                // and wraps with the modulo: with three entries, index 2 goes to
                                // (2+1)%3 = 0. A value not in the list gives indexOf -1, so the
                                // click moves to entry 0.
                                RoundPlayerBtn(
                                    46.dp,
                                    Color.White,
                                    Color(0xFFDDE9FF),
                                    morphColor = if (isCropped) colors.primary else null,
                                    focusRequester = resizeFocus,
                                    onClick = {
                                        val index = ASPECT_CYCLE.indexOf(aspectMode.value)
                                        aspectMode.value = ASPECT_CYCLE[(index + 1) % ASPECT_CYCLE.size]
                                        bringUp(showControls, bringUpTick)
                                        scope.launch { resizeFocus.requestFocus() }
                                    },
                                    icon = { AspectModeLabel(isCropped, colors, aspectMode) },
                                )

                                // Rewind: a tap calls seekBy with -10, and a long press calls
                                // startProgressiveSeek with direction -1. Releasing calls
                                // stopProgressiveSeek with the same seekIntervalJob, seekStopJob,
                                // seekHoldStartMs, seekBarHideJob and showSeekBar holders, so it
                                // can act on what the start call set up.
                                RoundPlayerBtn(
                                    46.dp,
                                    Color.White,
                                    Color(0xFFDDE9FF),
                                    focusRequester = seekBwdFocus,
                                    onClick = {
                                        seekBy(exoPlayer, currentPos, seekPreview, showControls, -10)
                                        bringUp(showControls, bringUpTick)
                                        scope.launch { seekBwdFocus.requestFocus() }
                                    },
                                    onLongPress = {
                                        startProgressiveSeek(
                                            scope, seekStopJob, seekIntervalJob, seekHoldStartMs, exoPlayer,
                                            currentPos, seekPreview, showControls, seekBarHideJob, showSeekBar, -1,
                                        )
                                        bringUp(showControls, bringUpTick)
                                    },
                                    onLongPressEnd = {
                                        stopProgressiveSeek(scope, seekIntervalJob, seekStopJob, seekHoldStartMs, seekBarHideJob, showSeekBar)
                                    },
                                    icon = { RewindButtonIcon() },
                                )

                                // Play/pause flips exoPlayer.playWhenReady from its current value.
                                // The icon reads isPlaying instead, so it changes only when that
                                // holder is updated, not at the moment of the click.
                                RoundPlayerBtn(
                                    68.dp,
                                    colors.primary,
                                    colors.primary.copy(alpha = 0.8f),
                                    border = 8.dp,
                                    focusRequester = playFocus,
                                    onClick = {
                                        val playing = !exoPlayer.playWhenReady
                                        exoPlayer.playWhenReady = playing
                                        bringUp(showControls, bringUpTick)
                                        scope.launch { playFocus.requestFocus() }
                                    },
                                    icon = { PlayPauseIcon(isPlaying) },
                                )

                                // Mirrors the rewind button with +10 and direction 1. Both seek
                                // buttons pass the same job holders, so a hold on either goes
                                // through the same progressive-seek state.
                                RoundPlayerBtn(
                                    46.dp,
                                    Color.White,
                                    Color(0xFFDDE9FF),
                                    focusRequester = seekFwdFocus,
                                    onClick = {
                                        seekBy(exoPlayer, currentPos, seekPreview, showControls, 10)
                                        bringUp(showControls, bringUpTick)
                                        scope.launch { seekFwdFocus.requestFocus() }
                                    },
                                    onLongPress = {
                                        startProgressiveSeek(
                                            scope, seekStopJob, seekIntervalJob, seekHoldStartMs, exoPlayer,
                                            currentPos, seekPreview, showControls, seekBarHideJob, showSeekBar, 1,
                                        )
                                        bringUp(showControls, bringUpTick)
                                    },
                                    onLongPressEnd = {
                                        stopProgressiveSeek(scope, seekIntervalJob, seekStopJob, seekHoldStartMs, seekBarHideJob, showSeekBar)
                                    },
                                    icon = { ForwardButtonIcon() },
                                )

                                // Decided at composition: with no subtitle tracks, the CC button
                                // is drawn at 35% opacity and its click does nothing.
                                val hasSubs = subtitleTracks.value.isNotEmpty()
                                // The button is tinted with the primary colour whenever
                                // currentSubtitle is not -1, so -1 is the value that marks no
                                // subtitle chosen.
                                RoundPlayerBtn(
                                    46.dp,
                                    Color.White,
                                    Color(0xFFDDE9FF),
                                    morphColor = if (currentSubtitle.intValue != -1) colors.primary else null,
                                    enabledOpacity = if (hasSubs) 1f else .35f,
                                    focusRequester = ccFocus,
                                    onClick = {
                                        if (hasSubs) {
                                            // Toggles the subtitle panel, so a second press closes
                                            // it.
                                            showCCPanel.value = !showCCPanel.value
                                            // As with every bottom-bar action, bringUp receives
                                            // showControls and bringUpTick after the state change.
                                            bringUp(showControls, bringUpTick)
                                            // As in the other bottom-bar buttons, focus is
                                            // requested again on this same button from a coroutine
                                            // on scope, keeping D-pad focus on the control that
                                            // was pressed.
                                            scope.launch { ccFocus.requestFocus() }
                                        }
                                    },
                                    icon = { with(MoviePlayerCcLabel(colors, currentSubtitle)) { Label() } },
                                )
                            }

                            // Right time
                            Box(Modifier.width(100.dp), contentAlignment = Alignment.CenterEnd) {
                                // The total length is shown dimmer than the elapsed time. Both
                                // side boxes are a fixed 100dp wide, so SpaceBetween keeps the
                                // centre controls in the middle whatever the width of the time
                                // strings.
                                if (totalDuration.longValue > 0L) {
                                    Text(
                                        fmtSecs(totalDuration.longValue),
                                        color = Color.White.copy(alpha = 0.55f),
                                        fontSize = 13.sp,
                                        fontFamily = inter,
                                    )
                                }
                            }
                        }
                    }
                }
            }
}
