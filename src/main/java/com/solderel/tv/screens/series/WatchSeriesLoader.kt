/*
 * Builds the continue-watching row from saved watch progress and publishes it into the view model
 * state. Progress entries are matched to series in memory, with a repository lookup for ids not
 * held there. The list is sorted newest first and passed through recompute; any exception leaves
 * state untouched.
 */
package com.solderel.tv.screens.series

import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class WatchSeriesLoader(private val model: SeriesViewModel) {
suspend fun invoke(scope: CoroutineScope) {
        try {
            val allEntries = model.prefs.getAllWatchProgressIds()
            if (allEntries.isEmpty()) {
                model._state.update { s -> s.copy(watchSeries = emptyList()) }
                return
            }

            // Build lookup map once
            val xtreamById = model.allSeries.associateBy { it.id }.toMutableMap()
            // Series beyond the ones kept in memory (first 5000) are looked up in Room.
            val missing = allEntries.mapNotNull { model.prefs.getWatchProgress(it)?.seriesId }.filter { it !in xtreamById }.toSet()
            // One repository call, made with Int.MAX_VALUE, loads the playlist's series, and only
            // the missing ids are kept from it.
            if (missing.isNotEmpty()) {
                AppRepos.series(model.context).first(model.seriesPlaylistKey(), Int.MAX_VALUE)
                    .filter { it.id in missing }.forEach { xtreamById[it.id] = it }
            }
            val watchList = mutableListOf<WatchSeries>()
            val seenSeriesIds = LinkedHashSet<String>()

            for (watchId in allEntries) {
                val progress = model.prefs.getWatchProgress(watchId) ?: continue
                val seriesId = progress.seriesId ?: continue
                // The id is marked only after the filters below pass, so a later episode can still
                // stand for a series whose earlier entry was filtered out.
                if (seenSeriesIds.contains(seriesId)) continue

                // Series found neither in memory nor in Room are dropped.
                val seriesItem = xtreamById[seriesId] ?: continue
                // A duration of zero or less gives a ratio of 0; for example, position 600 with
                // duration 0 gives 0f, so the finished check never drops it.
                val ratio = if (progress.duration > 0) progress.position.toFloat() / progress.duration.toFloat() else 0f
                if (progress.position < 30L) continue // skip trivially-started episodes
                if (ratio >= 0.95f) continue          // skip fully-finished series
                seenSeriesIds.add(seriesId)
                watchList.add(
                    WatchSeries(
                        series = seriesItem,
                        position = progress.position,
                        duration = progress.duration,
                        percent = ratio,
                        savedAt = progress.savedAt,
                        episodeId = watchId
                    )
                )
            }

            // Most recently watched first.
            watchList.sortWith(SavedAtDescendingComparator())
            // recompute runs on the copy that already holds the new list, so derived fields
            // reflect it.
            model._state.update { s -> model.recompute(s.copy(watchSeries = watchList)) }
        } catch (_: Exception) { /* non-critical */ }
    }
}
