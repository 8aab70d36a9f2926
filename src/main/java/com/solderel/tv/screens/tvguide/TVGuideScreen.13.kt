/*
 * Renders the TV guide screen from the view model's state flow, showing a spinner while loading
 * and the EPG grid once data, a reload or an error state exists. Search text is held locally and
 * sent to the view model after a debounce. Picking a programme sets selectedEntry, which either
 * opens the programme details or, when onOpenChat is given, resolves the entry's channel and hands
 * it off. The guideError flag and retry trigger are shared between a state-watching effect and the
 * grid's retry callback. GuideErrorView offers its own delayed error card and retry button.
 */
package com.solderel.tv.screens.tvguide

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.solderel.tv.data.model.Channel
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.KenanType
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// ── Full-screen error view with Retry button ─────────────────────────────────
@Composable
private fun GuideErrorView(
    colors: KenanColors,
    message: String,
    onRetry: () -> Unit,
    viewModel: TVGuideViewModel
) {
    // showError only gates the fade-in of the card, while retrying only switches the button label.
    var showError by remember { mutableStateOf(false) }
    var retrying  by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // After 2.5 s, reveal the error view with a fade-in
    LaunchedEffect(Unit) {
        // With a Unit key this runs once per entry into composition, so the card stays hidden for
        // 2500 ms while the Retry button shows at once.
        delay(2500)
        showError = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(KenanColors.Background),
        contentAlignment = Alignment.Center
    ) {
        // Fade in after delay
        AnimatedVisibility(visible = showError, enter = fadeIn(tween(600)), exit = fadeOut()) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(KenanColors.CardBackground)
                    .padding(horizontal = 40.dp, vertical = 28.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text      = "Error loading Guide data",
                    style     = KenanType.BodyLarge,
                    color     = Color.White,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Retry button — bottom center, absolute position
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 56.dp)
        ) {
            // onRetry runs at once, and the label reads "Retrying..." for 3000 ms whatever the
            // outcome. Each click starts its own reset, so clicks at 0 s and 2 s revert the label
            // at 3 s.
            Button(
                onClick = {
                    retrying = true
                    onRetry()
                    // Reset the retrying label after 3 s
                    scope.launch {
                        // The scope belongs to this composition, so leaving it cancels the pending
                        // reset.
                        delay(3000)
                        retrying = false
                    }
                },
                modifier = Modifier
                    .width(180.dp)
                    .height(46.dp)
            ) {
                Text(
                    text  = if (retrying) "Retrying..." else "Retry",
                    style = KenanType.ButtonText
                )
            }
        }
    }
}

// ── Main Screen ─────────────────────────────────────────────────────────────

@Composable
fun TVGuideScreen(
    onBack: () -> Unit,
    onOpenChat: ((Channel) -> Unit)? = null,
    viewModel: TVGuideViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    var selectedEntry by remember { mutableStateOf<GuideEpgEntry?>(null) }
    var searchText by remember { mutableStateOf("") }
    var guideError by remember { mutableStateOf(false) }
    // The trigger's value means nothing; toggling it changes the effect key so the effect below
    // reruns even when uiState is unchanged.
    var guideErrorRetryTrigger by remember { mutableStateOf(false) }

    // Clear guideError once the state no longer calls for the error view.
    LaunchedEffect(uiState, guideErrorRetryTrigger) {
        // The effect can only clear guideError, never set it. For Reloading, the result is true
        // while guideError is false and false while it is true, so an existing flag is cleared
        // during a reload.
        val shouldShowError = when (uiState) {
            is TVGuideUiState.Error    -> true
            is TVGuideUiState.Reloading -> if (!guideError) true else false
            is TVGuideUiState.NotLoaded -> true
            is TVGuideUiState.Loaded   -> false
            is TVGuideUiState.Loading  -> false
        }
        if (!shouldShowError) guideError = false
    }

    // While an entry is selected the collector is cancelled. Clearing the selection starts a new
    // one, and because snapshotFlow emits the current text first, that text is searched again
    // after 350 ms.
    LaunchedEffect(selectedEntry) {
        if (selectedEntry != null) return@LaunchedEffect
        // Keystrokes 100 ms apart while typing "abc" yield a single search("abc"), 350 ms after
        // the last key.
        snapshotFlow { searchText }
            .distinctUntilChanged()
            .debounce(350)
            .collect { viewModel.search(it) }
    }

    when {
        // Open the selected entry's channel
        onOpenChat != null && selectedEntry != null -> {
            // The channelId lookup repeats on each recomposition while an entry is selected. In
            // this branch the guide grid is not composed.
            val channel = selectedEntry?.channelId
                ?.let { viewModel.getChannel(it) }
            if (channel == null) {
                // Async programId fallback
                val pid = selectedEntry?.programId
                if (pid != null) {
                    // Keyed by the entry, so the lookup runs once per selection. Clearing
                    // selectedEntry afterwards leaves this branch. If no channel matches, the
                    // selection is simply dropped.
                    androidx.compose.runtime.LaunchedEffect(selectedEntry) {
                        val ch = viewModel.getChannelByProgramId(pid)
                        selectedEntry = null
                        if (ch != null) onOpenChat(ch)
                    }
                } else {
                    // With neither a channel match nor a programId, the selection is discarded and
                    // the guide returns.
                    selectedEntry = null
                }
            } else {
                // Clearing the selection first prevents this branch from re-running onOpenChat on
                // the next recomposition.
                selectedEntry = null
                onOpenChat(channel)
            }
        }
        else -> {
            val currentState = uiState
            // isError feeds the overlay flag together with the local guideError.
            val isError = currentState is TVGuideUiState.Error

            when (currentState) {
                is TVGuideUiState.Loading,
                is TVGuideUiState.NotLoaded -> {
                    // NotLoaded shows the spinner here, even though the effect above treats it as
                    // an error case.
                    LoadingView()
                }

                is TVGuideUiState.Loaded,
                is TVGuideUiState.Reloading,
                is TVGuideUiState.Error -> {
                    // Error carries no grid or timeline, so the overlay sits over an empty grid.
                    // currentGroup is still taken from the Error state.
                    val gridList = when (currentState) {
                        is TVGuideUiState.Loaded    -> currentState.gridList
                        is TVGuideUiState.Reloading -> currentState.gridList
                        else                        -> emptyList() // Error
                    }
                    val timelineRows = when (currentState) {
                        is TVGuideUiState.Loaded    -> currentState.timelineRows
                        is TVGuideUiState.Reloading -> currentState.timelineRows
                        else                        -> emptyList()
                    }
                    val currentGroup = when (currentState) {
                        is TVGuideUiState.Loaded    -> currentState.currentGroup
                        is TVGuideUiState.Reloading -> currentState.currentGroup
                        is TVGuideUiState.Error     -> currentState.currentGroup
                        else                        -> NavigationHelper.ALL_GROUP
                    }
                    val genre = when (currentState) {
                        is TVGuideUiState.Loaded    -> currentState.genre
                        is TVGuideUiState.Reloading -> currentState.genre
                        else                        -> null
                    }

                    // allGroups is re-read from the view model on every recomposition of this
                    // branch.
                    EpgGuideView(
                        timelineRows           = timelineRows,
                        gridList               = gridList,
                        allGroups              = viewModel.getAllVisibleGroupNames(),
                        currentGroup           = currentGroup,
                        searchText             = searchText,
                        onSearchTextChange     = { searchText = it },
                        onGroupSelect          = { viewModel.selectGroup(it) },
                        onNavigateToPrevious   = { viewModel.navigateToPrevious() },
                        onNavigateToNext       = { viewModel.navigateToNext() },
                        onSelectProgram        = { selectedEntry = it },
                        onBack                 = onBack,
                        // Error overlay with a Retry action over the guide grid
                        guideErrorOverlay      = isError || guideError,
                        initialLoad            = guideError,
                        guideErrorRetry        = {
                            guideError             = false
                            guideErrorRetryTrigger = !guideErrorRetryTrigger
                            viewModel.retry()
                        },
                        modifier               = Modifier
                            .fillMaxSize()
                            .background(KenanColors.Background)
                    )
                }
            }
        }
    }

    // Emitted after the guide, so a stacking parent draws it on top. It also shows while the
    // programId lookup above is pending.
    selectedEntry?.let { entry ->
        ProgramDetailsScreen(
            entry = entry,
            channel = entry.channelId?.let { viewModel.getChannel(it) },
            streamUrl = uiState.playingUrlForChannel(entry, viewModel),
            onPlayChannel = { ch, url -> viewModel.playChannel(ch, url) },
            onBack = { selectedEntry = null }
        )
    }
}

/**
 * Returns null when the entry has no channelId or getChannel finds nothing. For Loaded and
 * Reloading, the matching channel's URL in gridList wins, and the view model channel's URL is the
 * fallback. Example: grid channel 7 has URL A and getChannel(7) has B, so the result is A.
 */
fun TVGuideUiState.playingUrlForChannel(
    entry: GuideEpgEntry,
    viewModel: TVGuideViewModel
): String? {
    val channel = entry.channelId?.let { viewModel.getChannel(it) }
        ?: return null
    return when (this) {
        is TVGuideUiState.Loaded -> {
            gridList.firstOrNull { it.channel.id == channel.id }
                ?.channel?.streamUrl ?: channel.streamUrl
        }
        is TVGuideUiState.Reloading -> {
            gridList.firstOrNull { it.channel.id == channel.id }
                ?.channel?.streamUrl ?: channel.streamUrl
        }
        else -> channel.streamUrl
    }
}

// ── Wrapper for callers that only pass onBack ───────────────────────────────
@Composable
fun TVGuideScreenAlias(onBack: () -> Unit) {
    // With onOpenChat left null, selecting a programme always opens the details screen, and the
    // view model comes from hiltViewModel.
    TVGuideScreen(onBack = onBack)
}

/**
 * Used for both Loading and NotLoaded states.
 */
@Composable
private fun LoadingView() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(KenanColors.Background),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}
