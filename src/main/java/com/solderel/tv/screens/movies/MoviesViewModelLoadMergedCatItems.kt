/*
 * Queries category rows for the given merge keys and labels each row with its playlist's short
 * name. The rows are stored and recomputed only while state holds more than one active merge key.
 * An empty result or any thrown error only logs and leaves state unchanged.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.update

internal suspend fun MoviesViewModel.loadMergedCatItems(mergeKeys: List<String>) {
    try {
        // DB direkt abfragen
        val dbRows = AppRepos.movies(context).categoriesPerPlaylist(mergeKeys)
        android.util.Log.d("MoviesVM", "refreshMergedCatItemsFromRoom: keys=$mergeKeys rows=${dbRows.size}")
        if (dbRows.isEmpty()) {
            android.util.Log.w("MoviesVM", "refreshMergedCatItemsFromRoom: LEER! keys=$mergeKeys")
            return
        }
        // Labels aus Prefs ableiten
        val ps = prefs.getAllPlaylists(); val ai = prefs.getActivePlaylists()
        val keyToLabel = buildMap<String, String> {
            for (idx in ai) {
                // Active indexes outside the stored playlist list are skipped.
                val pl = ps.getOrNull(idx.toInt()) ?: continue
                val k  = buildCacheKey(resolvePlaylist(pl))
                var lb = pl.name?.takeIf { it.isNotBlank() } ?: "Playlist ${idx.toInt() + 1}"
                // Names longer than 12 characters become their first 10 plus an ellipsis, so a
                // 15-character name ends up 11 characters long.
                if (lb.length > 12) lb = lb.take(10) + "…"
                put(k, lb)
            }
        }
        val raw = dbRows.map { RawCatItem(it.name, it.count, keyToLabel[it.playlistKey], it.playlistKey) }
        // Nur übernehmen, wenn mehrere Playlists zusammengeführt sind
        _state.update { cur ->
            if (cur.activeMergeKeys.size > 1) recompute(cur.copy(mergedCatItemsFromDb = raw)) else cur
        }
    } catch (t: Throwable) {
        android.util.Log.e("MoviesVM", "refreshMergedCatItemsFromRoom FEHLER: ${t.message}", t)
    }
}
