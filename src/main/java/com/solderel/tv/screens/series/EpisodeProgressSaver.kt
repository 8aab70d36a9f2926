/*
 * Suspend callable that saves one episode's playback position and duration to preferences when it
 * is invoked.
 */
package com.solderel.tv.screens.series

import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.WatchProgress
import kotlinx.coroutines.CoroutineScope

internal class EpisodeProgressSaver(
    private val preferences: AppPreferences,
    private val episode: SeriesEpisode,
    private val sid: String,
    private val position: Long,
    private val dur: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The entry is keyed by episode id and sid, and stamped with the current wall-clock time
        // in milliseconds.
        preferences.setSeriesWatchProgress(episode.id, sid, WatchProgress(position, dur, System.currentTimeMillis(), sid))
    }
}
