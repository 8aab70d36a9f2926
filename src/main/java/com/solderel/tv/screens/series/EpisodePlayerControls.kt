/*
 * Draws the episode player's overlay as two gradient bars on a full-size box: a top bar with a
 * back button and the episode title, and a bottom bar with a seek bar, time labels and five round
 * control buttons. The class holds only references to state and focus requesters that its caller
 * owns, and invoking it as a composable reads those states, so a change to position, duration,
 * play state or subtitle selection redraws the overlay. Each button click goes through a private
 * helper that changes player or UI state, calls bringUp with showControls and bringUpTick, and
 * then requests focus back on the same button from a coroutine in scope. Holding the rewind or
 * forward button hands seeking to startProgressiveSeek and stopProgressiveSeek, which share the
 * seek job and hold-time states passed in here.
 */
package com.solderel.tv.screens.series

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
import com.solderel.tv.screens.movies.ASPECT_CYCLE
import com.solderel.tv.screens.movies.bringUp
import com.solderel.tv.screens.movies.fmtSecs
import com.solderel.tv.screens.movies.seekBy
import com.solderel.tv.screens.movies.startProgressiveSeek
import com.solderel.tv.screens.movies.stopProgressiveSeek
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.inter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Overlay chrome (top + bottom bars) of the episode player. Closes over the hoisted
 * player state and FocusRequesters (passed as parameters).
 */
internal class EpisodePlayerControls(
    private val onBack: () -> Unit,
    private val episode: SeriesEpisode,
    private val colors: KenanColors,
    private val totalDur: MutableLongState,
    private val seekPreview: MutableState<Long?>,
    private val currentPos: MutableLongState,
    private val bufferedPos: MutableLongState,
    private val resizeFr: FocusRequester,
    private val scope: CoroutineScope,
    private val seekBwdFr: FocusRequester,
    private val exoPlayer: ExoPlayer,
    private val playFr: FocusRequester,
    private val seekFwdFr: FocusRequester,
    private val ccFr: FocusRequester,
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
    private val showCcPanel: MutableState<Boolean>,
) {
    /**
     * Invoked like a function from the caller's composition; the animatedVisibilityScope argument
     * is accepted but not read in this body.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The top bar is aligned to TopCenter and the bottom column to BottomCenter, so the middle
        // of the screen is left free for the video.
        Box(Modifier.fillMaxSize()) {

            // ── Top bar: back + episode title ─────────────────────────────────
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(110.dp)
                    .align(Alignment.TopCenter)
                    .background(Brush.verticalGradient(0f to Color.Black.copy(0.82f), 1f to Color.Transparent))
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back button has no focusRequester and calls onBack directly, unlike the
                    // bottom buttons, which re-request their own focus after acting.
                    SeriesRoundBtn(
                        size     = 52.dp,
                        bg       = Color.White,
                        border   = Color(0xFFDDE9FF),
                        onClick  = onBack,
                    ) { AppNavIcon(NavIconName.Back, tint = Color.White, size = 24.dp) }
                    // The title takes the remaining width through weight(1f), so a long episode
                    // title is cut to one line with an ellipsis instead of pushing the row.
                    Spacer(Modifier.width(14.dp))
                    Text(
                        episode.displayTitle(),
                        color      = Color.White,
                        fontSize   = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines   = 1,
                        overflow   = TextOverflow.Ellipsis,
                        modifier   = Modifier.weight(1f),
                    )
                }
            }

            // ── Bottom bar: progress + playback controls ───────────────────────
            Column(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(0f to Color.Transparent, 1f to Color.Black.copy(0.9f)))
                    .padding(start = 28.dp, end = 28.dp, top = 20.dp, bottom = 24.dp),
                verticalArrangement   = Arrangement.spacedBy(12.dp),
                horizontalAlignment   = Alignment.Start,
            ) {
                // Seek bar + time labels
                if (totalDur.longValue > 0) {
                    // A pending seekPreview wins over currentPos, so the fill jumps to the seek
                    // target before the player reports it; e.g. a preview of 30000 with totalDur
                    // 120000 gives 0.25 whatever currentPos is, and coerceIn keeps values past the
                    // end at 1.
                    val playFrac = ((seekPreview.value ?: currentPos.longValue).toFloat() / totalDur.longValue).coerceIn(0f, 1f)
                    // The buffered fraction uses the same clamp, so a buffered position beyond the
                    // duration still fills at most the whole track.
                    val bufFrac  = if (totalDur.longValue > 0) (bufferedPos.longValue.toFloat() / totalDur.longValue).coerceIn(0f, 1f) else 0f
                    // Seek target overlay
                    seekPreview.value?.let { target ->
                        Text(
                            fmtSecs(target),
                            color = colors.primary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = inter,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                    }
                    // The track and both fills sit in one Box, so later children paint over
                    // earlier ones: grey track, then buffered fill, then the played fill on top.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Color.White.copy(0.25f))
                    ) {
                        // The buffered fill is skipped at zero, so nothing but the track shows
                        // before any buffering is reported.
                        if (bufFrac > 0f) {
                            Box(Modifier.fillMaxHeight().fillMaxWidth(bufFrac).background(Color(0xB3FFFFFF)))
                        }
                        // The played fill is always drawn while totalDur is above zero; at a
                        // fraction of 0 it has no width.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(playFrac).background(colors.primary))
                    }
                }
                // Controls
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both side boxes have the same fixed 100.dp width, so with SpaceBetween the
                    // button row stays centred even when the time labels are hidden because
                    // totalDur is zero.
                    Box(Modifier.width(100.dp)) {
                        if (totalDur.longValue > 0) {
                            // The left label follows seekPreview the same way the bar does, so
                            // during a seek it shows the target time rather than the playing
                            // position.
                            Text(fmtSecs(seekPreview.value ?: currentPos.longValue), color = Color.White.copy(0.85f),
                                fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = inter)
                        }
                    }
                    // The five buttons are laid out in a fixed order: aspect, rewind, play/pause,
                    // forward, subtitles.
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        // 1. Aspect ratio (left)
                        val isWide = aspectMode.value != "standard"
                        // isWide is true for any aspectMode other than "standard", and only then
                        // does the button get the primary colour as its focused background.
                        SeriesRoundBtn(
                            size    = 46.dp,
                            bg      = Color.White,
                            border  = Color(0xFFDDE9FF),
                            focusBg = if (isWide) colors.primary else null,
                            focusRequester = resizeFr,
                            onClick = { cycleAspectRatio(scope, aspectMode, showControls, bringUpTick, resizeFr) },
                        ) { AspectIcon(isWide = isWide, colors = colors, aspectMode = aspectMode.value) }
                        // 2. Rewind ⏪ -10 s
                        SeriesRoundBtn(
                            size           = 46.dp,
                            bg             = Color.White,
                            border         = Color(0xFFDDE9FF),
                            focusRequester = seekBwdFr,
                            onClick        = { seekBackward(scope, exoPlayer, currentPos, seekPreview, showControls, bringUpTick, seekBwdFr) },
                            onLongStart    = {
                                startProgressiveSeek(scope, seekStopJob, seekIntervalJob, seekHoldStartMs,
                                    exoPlayer, currentPos, seekPreview, showControls, seekBarHideJob, showSeekBar, -1)
                                bringUp(showControls, bringUpTick)
                            },
                            onLongStop     = { stopProgressiveSeek(scope, seekIntervalJob, seekStopJob, seekHoldStartMs, seekBarHideJob, showSeekBar) },
                        ) { AppNavIcon(NavIconName.SkipBack, tint = Color.White, size = 26.dp) }
                        // 3. Play/Pause (center)
                        SeriesRoundBtn(
                            size           = 68.dp,
                            bg             = colors.primary,
                            border         = colors.primary.copy(0.8f),
                            borderWidth    = 8.dp,
                            focusRequester = playFr,
                            onClick        = { togglePlayPause(scope, exoPlayer, showControls, bringUpTick, playFr) },
                        ) {
                            // The icon follows isPlaying, not playWhenReady, so it switches only
                            // when whatever writes isPlaying updates it after a toggle.
                            val pIcon = if (isPlaying.value) NavIconName.Pause else NavIconName.Play
                            AppNavIcon(pIcon, tint = Color.White, size = 30.dp, contentDescription = if (isPlaying.value) "Pause" else "Play")
                        }
                        // 4. Forward ⏩ +10 s
                        SeriesRoundBtn(
                            size           = 46.dp,
                            bg             = Color.White,
                            border         = Color(0xFFDDE9FF),
                            focusRequester = seekFwdFr,
                            onClick        = { seekForward(scope, exoPlayer, currentPos, seekPreview, showControls, bringUpTick, seekFwdFr) },
                            onLongStart    = {
                                startProgressiveSeek(scope, seekStopJob, seekIntervalJob, seekHoldStartMs,
                                    exoPlayer, currentPos, seekPreview, showControls, seekBarHideJob, showSeekBar, 1)
                                bringUp(showControls, bringUpTick)
                            },
                            onLongStop     = { stopProgressiveSeek(scope, seekIntervalJob, seekStopJob, seekHoldStartMs, seekBarHideJob, showSeekBar) },
                        ) { AppNavIcon(NavIconName.SkipForward, tint = Color.White, size = 26.dp) }
                        // 5. Subtitles / CC (right)
                        val hasSubs = subtitleTracks.value.isNotEmpty()
                        // With no subtitle tracks the button is drawn at 0.35 alpha but still
                        // focusable and clickable; toggleCcPanel then returns without changing
                        // anything. Any currentSubtitle other than -1 gives it the primary focused
                        // background.
                        SeriesRoundBtn(
                            size           = 46.dp,
                            bg             = Color.White,
                            border         = Color(0xFFDDE9FF),
                            focusBg        = if (currentSubtitle.intValue != -1) colors.primary else null,
                            focusRequester = ccFr,
                            alpha          = if (hasSubs) 1f else 0.35f,
                            onClick        = { toggleCcPanel(scope, hasSubs, showCcPanel, showControls, bringUpTick, ccFr) },
                        ) { CcIcon(colors, currentSubtitle.intValue) }
                    }
                    // Shows the total duration only once it is known to be above zero, matching
                    // the guard on the seek bar and left label.
                    Box(Modifier.width(100.dp), contentAlignment = Alignment.CenterEnd) {
                        if (totalDur.longValue > 0) {
                            Text(fmtSecs(totalDur.longValue), color = Color.White.copy(0.55f), fontSize = 13.sp, fontFamily = inter)
                        }
                    }
                }
            }

        }
    }

    // ── Playback helpers ─────────────────────────────────────────────────────

    private fun cycleAspectRatio(
        scope: CoroutineScope, aspectMode: MutableState<String>,
        showControls: MutableState<Boolean>, bringUpTick: MutableLongState, resizeFr: FocusRequester,
    ) {
        // indexOf returns -1 for a mode not in ASPECT_CYCLE, so the next step yields index 0 and
        // an unknown mode resets to the first entry.
        val idx = ASPECT_CYCLE.indexOf(aspectMode.value)
        // The modulo wraps the last entry back to the first; with three entries, index 2 becomes
        // (2 + 1) % 3 = 0.
        aspectMode.value = ASPECT_CYCLE[(idx + 1) % ASPECT_CYCLE.size]
        // After the mode change, bringUp is handed showControls and bringUpTick, the same pair
        // every helper passes after acting.
        bringUp(showControls, bringUpTick)
        // Focus is requested from a launched coroutine rather than inline in the click handler,
        // putting focus back on the aspect button after the state change.
        scope.launch { resizeFr.requestFocus() }
    }

    /**
     * Helper parameters shadow the class properties of the same names; every call site passes
     * those properties, so they are the same objects.
     */
    private fun seekBackward(
        scope: CoroutineScope, player: ExoPlayer, currentPos: MutableLongState,
        seekPreview: MutableState<Long?>, showControls: MutableState<Boolean>,
        bringUpTick: MutableLongState, seekBwdFr: FocusRequester,
    ) {
        // The step is -10, matching the rewind label in the layout; seekBy also receives
        // seekPreview and showControls.
        seekBy(player, currentPos, seekPreview, showControls, -10)
        bringUp(showControls, bringUpTick)
        scope.launch { seekBwdFr.requestFocus() }
    }

    /**
     * Shares the pattern of the other helpers: change state, call bringUp, then request focus on
     * its own button.
     */
    private fun togglePlayPause(
        scope: CoroutineScope, player: ExoPlayer, showControls: MutableState<Boolean>,
        bringUpTick: MutableLongState, playFr: FocusRequester,
    ) {
        // Flipping playWhenReady asks the player to pause or resume; this helper does not write
        // isPlaying.
        player.playWhenReady = !player.playWhenReady
        bringUp(showControls, bringUpTick)
        scope.launch { playFr.requestFocus() }
    }

    /**
     * Mirror of seekBackward with a +10 step and the forward button's focus requester.
     */
    private fun seekForward(
        scope: CoroutineScope, player: ExoPlayer, currentPos: MutableLongState,
        seekPreview: MutableState<Long?>, showControls: MutableState<Boolean>,
        bringUpTick: MutableLongState, seekFwdFr: FocusRequester,
    ) {
        seekBy(player, currentPos, seekPreview, showControls, 10)
        bringUp(showControls, bringUpTick)
        scope.launch { seekFwdFr.requestFocus() }
    }

    /**
     * hasSubs is captured when the button is composed, so a click acts on the track list as it was
     * at the last recomposition.
     */
    private fun toggleCcPanel(
        scope: CoroutineScope, hasSubs: Boolean, showCcPanel: MutableState<Boolean>,
        showControls: MutableState<Boolean>, bringUpTick: MutableLongState, ccFr: FocusRequester,
    ) {
        // With no tracks the click is ignored entirely: the panel stays as it is, bringUp is not
        // called and focus is not requested again.
        if (!hasSubs) return
        // Each click toggles the panel, so pressing the button a second time closes a panel it
        // opened.
        showCcPanel.value = !showCcPanel.value
        bringUp(showControls, bringUpTick)
        // Focus returns to the CC button after toggling.
        scope.launch { ccFr.requestFocus() }
    }
}
