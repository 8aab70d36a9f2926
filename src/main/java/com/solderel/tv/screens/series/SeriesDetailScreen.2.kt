package com.solderel.tv.screens.series

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ================================================================
//  Composable State Helpers
// ================================================================

private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<List<SeriesSeason>>.seasons: List<SeriesSeason>
    get() = value
    set(value) { this.value = value }

private var MutableState<SeriesSeason>.season: SeriesSeason
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.text: String
    get() = value
    set(value) { this.value = value }

/**
 * Read-only: these two expose no setter.
 */
private val MutableState<List<CastMember>>.cast: List<CastMember>
    get() = value

private val MutableState<Map<String, Pair<Long, Long>>>.progressMap: Map<String, Pair<Long, Long>>
    get() = value

// ================================================================
//  Scroll Helpers
// ================================================================

private fun onScroll(coroutineScope: CoroutineScope, scrollState: ScrollState) {
    // animateScrollTo suspends, so it runs in the scope and is cancelled along with it.
    coroutineScope.launch { scrollState.animateScrollTo(0) }
}

// ================================================================
//  External App Helpers
// ================================================================

// Opens the trailer in the YouTube app, falling back to any app that can view the URL.
private fun openYouTube(context: Context, trailerUrl: MutableState<String>) {
    // A URL such as watch?v=abc gives "abc" and opens as vnd.youtube:abc; URLs without a v
    // parameter are passed on whole.
    val videoId = Uri.parse(trailerUrl.text).getQueryParameter("v") ?: ""
    val appIntent = if (videoId.isNotBlank()) {
        Uri.parse("vnd.youtube:$videoId")
    } else {
        Uri.parse(trailerUrl.text)
    }
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, appIntent).apply {
                // Pinning the package means startActivity throws if the YouTube app is absent,
                // which sends control to the generic fallback below.
                setPackage("com.google.android.youtube")
                // Required when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    } catch (e: Exception) {
        // If no app can view the URL either, the failure is swallowed and nothing opens.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(trailerUrl.text)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        } catch (e2: Exception) { }
    }
}

// ================================================================
//  Episode Playback Helpers
// ================================================================

private fun onEpisodeClick(
    coroutineScope: CoroutineScope,
    onPlay: (Boolean) -> Unit,
    item: SeriesItem,
    settingsRepo: AppPreferences,
    seriesTitle: MutableState<String>
) {
    // The click returns at once; the work is cancelled if the scope ends first.
    coroutineScope.launch {
        handleSeriesItemClick(onPlay, item, settingsRepo, seriesTitle)
    }
}

private fun setSelectedSeason(season: SeriesSeason, selectedSeason: MutableState<SeriesSeason>) {
    selectedSeason.season = season
}
