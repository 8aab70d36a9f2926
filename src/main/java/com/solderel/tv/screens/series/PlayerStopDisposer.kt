/*
 * On disposal, stops and releases the player and saves the resume position if the episode is
 * partly watched.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PlayerStopDisposer(
    private val exoPlayer: ExoPlayer,
    private val series: SeriesItem?,
    private val prefs: AppPreferences,
    private val episode: SeriesEpisode,
) : DisposableEffectResult {
    override fun dispose() {
        // Position and duration are read in seconds before release, while the player still holds
        // them.
        val pos = exoPlayer.currentPosition / 1000L
        // A non-positive duration, such as an unknown one, becomes 0, so nothing is saved.
        val dur = exoPlayer.duration.takeIf { it > 0 }?.div(1000L) ?: 0L
        exoPlayer.stop(); exoPlayer.release()
        // For example, with dur 2400 and pos 1200 the ratio is 0.5, so the position is saved. With
        // pos 2300 the ratio is about 0.958, so it is not saved, and neither is a pos under 30.
        if (dur > 10L && pos >= 30L && pos.toFloat() / dur < 0.95f) {
            // A new scope is used so the write is not cancelled along with the disposed
            // composition.
            CoroutineScope(Dispatchers.IO).launch {
                // A null series is saved with an empty series id.
                prefs.saveSeriesPosition(episode.id, series?.id ?: "", pos, dur)
            }
        }
    }
}
