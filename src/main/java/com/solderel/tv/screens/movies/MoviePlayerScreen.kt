/*
 * Plays one movie full-screen with ExoPlayer inside Compose, and supplies the helpers the player's
 * controls call. MoviePlayerScreen creates the player and every piece of UI state with remember,
 * then passes those state holders, rather than their values, to the helpers, so they all share one
 * position, preview and visibility model. currentPos is the shown position in seconds. While
 * seekPreview is non-null it takes over, and the 500 ms poll stops overwriting currentPos from the
 * player. A held seek begins with startProgressiveSeek and ends with stopProgressiveSeek; the stop
 * step waits on the jobs the start step created. The bringUpTick state restarts the timer that
 * hides the controls.
 */
package com.solderel.tv.screens.movies

import android.view.SurfaceView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── Player-Baukasten (auch vom Serien-Player genutzt) ────────────────────────────

/** Bildmodi des Größen-Buttons, in Klick-Reihenfolge. */
val ASPECT_CYCLE = listOf("standard", "vollbild", "16:9", "4:3")

/** Seconds as "m:ss", or "h:mm:ss" from one hour on. Example: 3725 gives "1:02:05". */
fun fmtSecs(secs: Long): String {
    // Negative input is clamped, so -5 gives "0:00".
    val s = secs.coerceAtLeast(0L)
    // Example: 59 gives h 0, m 0, r 59, which formats as "0:59".
    val h = s / 3600; val m = (s % 3600) / 60; val r = s % 60
    // Minutes are zero-padded only when hours are shown, so 605 gives "10:05".
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${r.toString().padStart(2, '0')}"
    else "$m:${r.toString().padStart(2, '0')}"
}

/** Shows the controls and restarts their hide timer, which is keyed on the tick. */
fun bringUp(showControls: MutableState<Boolean>, bringUpTick: MutableLongState) {
    // Setting the tick to a new time changes a key of the hide-timer effect in MoviePlayerScreen,
    // which restarts the 5 s delay even when the controls were already visible.
    showControls.value = true
    bringUpTick.longValue = System.currentTimeMillis()
}

/**
 * One seek step of deltaSecs from the shown position, kept within 0 and the known duration.
 * Positions are in seconds.
 */
fun seekBy(
    player: ExoPlayer,
    currentPos: MutableLongState,
    seekPreview: MutableState<Long?>,
    showControls: MutableState<Boolean>,
    deltaSecs: Int,
) {
    // When the duration is unknown, ExoPlayer reports a negative value and durSecs becomes null,
    // so the target has no upper bound.
    val durSecs = player.duration.takeIf { it > 0 }?.div(1000)
    // A pending preview takes priority over currentPos, so a step right after a held seek
    // continues from the previewed spot. Example: position 3595 with +10 and a duration of 3600
    // gives 3600; position 5 with -10 gives 0.
    val target = ((seekPreview.value ?: currentPos.longValue) + deltaSecs)
        .coerceAtLeast(0L).let { if (durSecs != null) it.coerceAtMost(durSecs) else it }
    // The target is in seconds and seekTo takes milliseconds.
    player.seekTo(target * 1000)
    currentPos.longValue = target
    // Clearing the preview lets the polling loop take the position from the player again.
    seekPreview.value = null
    showControls.value = true
}

/**
 * Held seek in direction dir (-1 or 1): every 250 ms the position moves by 10 s, after 2 s held
 * by 30 s and after 5 s by 60 s. The preview is cleared shortly after the hold ends.
 */
fun startProgressiveSeek(
    scope: CoroutineScope,
    stopJob: MutableState<Job?>,
    intervalJob: MutableState<Job?>,
    holdStartMs: MutableLongState,
    player: ExoPlayer,
    currentPos: MutableLongState,
    seekPreview: MutableState<Long?>,
    showControls: MutableState<Boolean>,
    barHideJob: MutableState<Job?>,
    showSeekBar: MutableState<Boolean>,
    dir: Int,
) {
    // A hold that is already running keeps its interval job.
    if (intervalJob.value?.isActive == true) return
    // This cancels a preview-clear and a bar-hide still pending from the previous hold, so neither
    // fires in the middle of this one.
    stopJob.value?.cancel()
    barHideJob.value?.cancel()
    showSeekBar.value = true
    showControls.value = true
    // The hold start anchors the step growth and is reset to 0 on stop.
    holdStartMs.longValue = System.currentTimeMillis()
    val job = scope.launch {
        while (true) {
            // Example: after 1500 ms held the step is 10 s, after 3000 ms it is 30 s, and after
            // 6000 ms it is 60 s. At one tick every 250 ms, the first 2 s give about eight 10 s
            // steps.
            val held = System.currentTimeMillis() - holdStartMs.longValue
            val step = when { held < 2000 -> 10; held < 5000 -> 30; else -> 60 }
            val durSecs = player.duration.takeIf { it > 0 }?.div(1000)
            // Each tick builds on the previous tick's preview rather than the player's reported
            // position, so the steps add up even before the player catches up.
            val target = ((seekPreview.value ?: currentPos.longValue) + dir * step)
                .coerceAtLeast(0L).let { if (durSecs != null) it.coerceAtMost(durSecs) else it }
            // A non-null preview stops the polling loop from overwriting currentPos during the
            // hold.
            seekPreview.value = target
            player.seekTo(target * 1000)
            currentPos.longValue = target
            // The delay is where cancellation from stopProgressiveSeek ends the loop.
            delay(250)
        }
    }
    intervalJob.value = job
    // join returns once the interval job is cancelled. For the next 800 ms the shown position
    // stays at the preview rather than the polled player position.
    stopJob.value = scope.launch {
        job.join()
        delay(800)
        seekPreview.value = null
    }
}

/** Ends a held seek; the seek bar hides 2 s later. */
fun stopProgressiveSeek(
    scope: CoroutineScope,
    intervalJob: MutableState<Job?>,
    stopJob: MutableState<Job?>,
    holdStartMs: MutableLongState,
    barHideJob: MutableState<Job?>,
    showSeekBar: MutableState<Boolean>,
) {
    intervalJob.value?.cancel()
    // The reference is dropped, so the guard at the top of startProgressiveSeek sees no running
    // hold.
    intervalJob.value = null
    holdStartMs.longValue = 0L
    barHideJob.value?.cancel()
    // This replaces any earlier hide job, so only the latest release hides the bar. With a stopJob
    // present, the bar hides about 2.8 s after release: 800 ms for the preview clear plus 2 s.
    barHideJob.value = scope.launch {
        // stopJob clears the preview once the interval job has ended.
        stopJob.value?.join()
        delay(2000)
        showSeekBar.value = false
    }
}

/**
 * Round player button. bg is the resting colour and color2 the focused one; border is the width of
 * the focus ring, and a set morphColor draws a thin ring in that colour while the button is not
 * focused. With onLongPress, a held D-pad centre starts it and the release calls onLongPressEnd.
 */
@Composable
fun RoundPlayerBtn(
    size: Dp,
    bg: Color,
    color2: Color,
    border: Dp = 4.dp,
    morphColor: Color? = null,
    enabledOpacity: Float = 1f,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)? = null,
    onLongPressEnd: (() -> Unit)? = null,
    icon: @Composable BoxScope.() -> Unit,
) {
    // Focus drives both the fill colour and the ring width below.
    var focused by remember { mutableStateOf(false) }
    // This records that the current hold already fired onLongPress, so its KeyUp calls
    // onLongPressEnd instead of onClick.
    var longPressed by remember { mutableStateOf(false) }
    // clip comes before background and border, so both are drawn in the circle shape.
    Box(
        Modifier
            .size(size)
            .alpha(enabledOpacity)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { e ->
                val centre = e.key == Key.DirectionCenter || e.key == Key.Enter
                // Without onLongPress the centre key is not consumed here, and clickable handles
                // it.
                if (!centre || onLongPress == null) return@onPreviewKeyEvent false
                when (e.type) {
                    KeyEventType.KeyDown -> {
                        // The key repeats while held; its first repeat counts as a long press.
                        if (e.nativeKeyEvent.repeatCount > 0 && !longPressed) { longPressed = true; onLongPress() }
                        // Both KeyDown and KeyUp are consumed, so the click comes only from the
                        // KeyUp branch and is not also triggered by clickable.
                        true
                    }
                    KeyEventType.KeyUp -> {
                        // A short press, meaning no repeat before release, counts as a click.
                        if (longPressed) { longPressed = false; onLongPressEnd?.invoke() } else onClick()
                        true
                    }
                    else -> false
                }
            }
            .clip(CircleShape)
            .background(if (focused) color2 else bg)
            .border(
                width = if (focused) border else if (morphColor != null) 2.dp else 0.dp,
                color = if (focused) Color.White else morphColor ?: Color.Transparent,
                shape = CircleShape,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
        content = icon,
    )
}

/** Farbe des CC-Labels: die gewählte Untertitelspur, -1 = aus. */
internal fun moviePlayerScreenLambda94(currentSubtitle: MutableIntState): Int = currentSubtitle.intValue

/** CC panel, entry "off": disables text tracks and closes the panel. */
@Suppress("UNCHECKED_CAST")
internal fun selectSubtitleOff(
    player: ExoPlayer,
    intState: MutableIntState,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    longState: MutableLongState,
): Any? {
    // Disabling the text track type hides subtitles without removing any override set by
    // selectSubtitleTrack.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    // -1 is the value the panel compares against to mark "off" as selected.
    intState.intValue = -1
    (firstState as MutableState<Boolean>).value = false
    // Closing the panel restarts the hide timer, so the controls stay visible for 5 s afterwards.
    bringUp(secondState as MutableState<Boolean>, longState)
    return Unit
}

/** CC panel, entry "track": selects the text group at index of the current tracks. */
@Suppress("UNCHECKED_CAST")
internal fun selectSubtitleTrack(
    index: Int,
    player: ExoPlayer,
    intState: MutableIntState,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    longState: MutableLongState,
): Any? {
    // An index outside currentTracks.groups leaves the selection unchanged, but the panel still
    // closes.
    val group = player.currentTracks.groups.getOrNull(index)
    if (group != null) {
        // Text tracks are re-enabled in case "off" disabled them, and the override picks track 0
        // of the chosen group.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
            .build()
        // The stored value is the group index, which the panel compares with each idx from
        // subtitleTracks.
        intState.intValue = index
    }
    (firstState as MutableState<Boolean>).value = false
    bringUp(secondState as MutableState<Boolean>, longState)
    return Unit
}

// ── Player ─────────────────────────────────────────────────────────────────────

/**
 * Vollbild-Player für einen Film. startSec null or 0 starts at the beginning. Progress is saved
 * every 15 s while playing and once more when the player closes.
 */
@Composable
fun MoviePlayerScreen(movie: Movie, startSec: Long?, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val colors = kenanColors
    val scope = rememberCoroutineScope()
    val prefs = remember { AppPreferences(ctx) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // remember has no key, so the player is built once for as long as this screen stays composed.
    // A different movie passed in later does not rebuild it.
    val exoPlayer = remember {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(movie.url))
            // Example: startSec 90 seeks to 90000 ms before prepare. A null, zero or negative
            // startSec starts at 0.
            if ((startSec ?: 0L) > 0L) seekTo(startSec!! * 1000)
            prepare()
            playWhenReady = true
        }
    }
    val playerState = remember { mutableIntStateOf(0) }
    val isPlaying = remember { mutableStateOf(false) }
    // The frame uses 16:9 until videoAspectRatio changes.
    val videoAspectRatio = remember { mutableFloatStateOf(16f / 9f) }
    val subtitleTracks = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    // -1 means no subtitle track is selected.
    val currentSubtitle = remember { mutableIntStateOf(-1) }
    val subtitleViewRef = remember { mutableStateOf<SubtitleView?>(null) }
    val playerRetryCount = remember { mutableIntStateOf(0) }
    val totalDuration = remember { mutableLongStateOf(0L) }
    // Starting at startSec lets the controls show the resume point before the first poll.
    val currentPos = remember { mutableLongStateOf(startSec ?: 0L) }
    val bufferedPos = remember { mutableLongStateOf(0L) }
    // A non-null value means a seek target is shown in place of the player's position.
    val seekPreview = remember { mutableStateOf<Long?>(null) }
    val aspectMode = remember { mutableStateOf(ASPECT_CYCLE[0]) }
    val showControls = remember { mutableStateOf(true) }
    // Starting the tick at the current time lets the hide timer run from the first composition.
    val bringUpTick = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val seekStopJob = remember { mutableStateOf<Job?>(null) }
    val seekIntervalJob = remember { mutableStateOf<Job?>(null) }
    val seekHoldStartMs = remember { mutableLongStateOf(0L) }
    val seekBarHideJob = remember { mutableStateOf<Job?>(null) }
    val showSeekBar = remember { mutableStateOf(false) }
    val showCCPanel = remember { mutableStateOf(false) }
    val rootFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val resizeFocus = remember { FocusRequester() }
    val seekBwdFocus = remember { FocusRequester() }
    val seekFwdFocus = remember { FocusRequester() }
    val ccFocus = remember { FocusRequester() }

    // Declared first, so it is disposed last: saves the position, then releases the player.
    DisposableEffect(exoPlayer) { PlaybackReleaseEffect(exoPlayer, prefs, movie) }
    // Declared after the release effect, so this one is disposed first: the listener is removed
    // before the player is released.
    DisposableEffect(exoPlayer) {
        val listener = PlayerListener(playerState, isPlaying, videoAspectRatio, subtitleTracks, currentSubtitle,
            subtitleViewRef, scope, playerRetryCount, exoPlayer)
        exoPlayer.addListener(listener)
        PlayerDisposeEffect(exoPlayer, listener)
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause()
        }
        // Only ON_PAUSE is handled, so leaving the app pauses playback.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleDisposeEffect(lifecycleOwner, observer)
    }
    // Position, buffer and duration in seconds; the progress is saved every 15 s.
    LaunchedEffect(exoPlayer) {
        var lastSave = System.currentTimeMillis()
        while (true) {
            // The position is not polled while a preview is active, so a held seek is not
            // overwritten by the player's older position.
            if (seekPreview.value == null) currentPos.longValue = exoPlayer.currentPosition / 1000
            bufferedPos.longValue = exoPlayer.bufferedPosition / 1000
            // An unknown duration is shown as 0.
            totalDuration.longValue = exoPlayer.duration.takeIf { it > 0 }?.div(1000) ?: 0L
            val pos = currentPos.longValue; val dur = totalDuration.longValue
            // Example: with dur 6000, pos 5800 gives a ratio of about 0.967 and is not saved. pos
            // 29 is not saved either, and no save happens when dur is 10 or less.
            if (System.currentTimeMillis() - lastSave >= 15_000 && dur > 10 && pos >= 30 && pos.toFloat() / dur < 0.95f) {
                lastSave = System.currentTimeMillis()
                MoviePlayerProgressSaver(prefs, movie, pos, dur).save()
            }
            // The loop ends only when the effect is cancelled as the screen leaves composition.
            delay(500)
        }
    }
    // Controls hide 5 s after the last bring-up, unless the subtitle panel is open.
    LaunchedEffect(bringUpTick.longValue, showControls.value, showCCPanel.value) {
        // Any change to the tick, the visibility or the panel cancels the running delay and starts
        // the effect again.
        if (showControls.value && !showCCPanel.value) {
            delay(5000)
            showControls.value = false
        }
    }
    // Hidden controls leave the focus on the root, so the next key brings them back.
    LaunchedEffect(showControls.value) {
        // requestFocus throws when the requester is not yet attached. The exception is swallowed,
        // so the effect does not fail while the layout is changing.
        if (showControls.value) requestPlayFocus(playFocus)
        else try { rootFocus.requestFocus() } catch (_: Exception) {}
    }

    // Back first closes the subtitle panel and returns focus to the CC button. Only a Back with
    // the panel closed calls onBack.
    BackHandler {
        if (showCCPanel.value) {
            showCCPanel.value = false
            scope.launch { MoviePlayerCcFocus(ccFocus).request() }
        } else onBack()
    }

    // While the controls are hidden, any key-down except Back is consumed and only shows them.
    // Back is let through so the BackHandler still receives it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .onPreviewKeyEvent { e ->
                if (!showControls.value && e.type == KeyEventType.KeyDown && e.key != Key.Back) {
                    bringUp(showControls, bringUpTick)
                    true
                } else false
            }
            .focusable(),
    ) {
        // factory runs once to set up the surface. update reads aspectMode and videoAspectRatio,
        // so it runs again when either changes.
        AndroidView(
            factory = { c ->
                AspectRatioFrameLayout(c).apply {
                    // The surface is added first and the SubtitleView second, so subtitles are
                    // drawn over the video.
                    val surface = SurfaceView(c)
                    addView(surface, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    exoPlayer.setVideoSurfaceView(surface)
                    val subtitles = SubtitleView(c)
                    addView(subtitles, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    // The reference lets the player listener, which receives subtitleViewRef,
                    // reach the view.
                    subtitleViewRef.value = subtitles
                }
            },
            // "16:9" and "4:3" force that frame; "vollbild" fills the screen and crops.
            update = { v ->
                v.setAspectRatio(when (aspectMode.value) {
                    "16:9" -> 16f / 9f
                    "4:3" -> 4f / 3f
                    else -> videoAspectRatio.floatValue
                })
                v.resizeMode = if (aspectMode.value == "vollbild") AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
            modifier = Modifier.fillMaxSize(),
        )

        AnimatedVisibility(visible = showControls.value, enter = fadeIn(), exit = fadeOut()) {
            // Built once while the animated content stays composed. State holders are passed, not
            // their values, so the controls read current values on each recomposition.
            val controls = remember {
                MoviePlayerControlsContent(onBack, movie, colors, totalDuration, seekPreview, currentPos, bufferedPos,
                    resizeFocus, scope, seekBwdFocus, exoPlayer, playFocus, seekFwdFocus, ccFocus, aspectMode,
                    showControls, bringUpTick, seekStopJob, seekIntervalJob, seekHoldStartMs, seekBarHideJob,
                    showSeekBar, isPlaying, subtitleTracks, currentSubtitle, showCCPanel)
            }
            controls(this)
        }

        // ── Untertitel-Auswahl ───────────────────────────────────────────────
        if (showCCPanel.value) {
            Column(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 28.dp)
                    .width(260.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.85f))
                    .padding(vertical = 8.dp),
            ) {
                // The "off" entry sits above the track list. Its highlight depends on
                // currentSubtitle being -1.
                Box(Modifier.clickable(onClick = { SubtitleOffClick(exoPlayer, currentSubtitle, showCCPanel, showControls, bringUpTick)() })) {
                    SubtitleOffOption(colors, currentSubtitle)
                }
                // idx is compared with currentSubtitle, and the selected entry is drawn in the
                // primary colour.
                subtitleTracks.value.forEach { (idx, label) ->
                    val selected = currentSubtitle.intValue == idx
                    Text(
                        label,
                        color = if (selected) colors.primary else Color.White,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clickable(onClick = { SubtitleTrackClick(idx, exoPlayer, currentSubtitle, showCCPanel, showControls, bringUpTick)() })
                            .padding(horizontal = 38.dp, vertical = 10.dp),
                    )
                }
            }
        }
    }
}
