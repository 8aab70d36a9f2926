/*
 * Episode clicks are handled inside a coroutine launched on the caller's scope, so the click
 * returns at once.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // The job belongs to the given scope, so cancelling that scope also cancels a click still
    // being handled.
    coroutineScope.launch {
        handleSeriesItemClick(onPlay, item, settingsRepo, seriesTitle)
    }
}
