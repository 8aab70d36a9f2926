/*
 * Loads per-playlist series categories from Room for the given merge keys and labels each row with
 * its active playlist's short name. The rows are stored and recomputed only while more than one
 * merge key is active; failures are just logged.
 */
package com.solderel.tv.screens.series

import android.util.Log
import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.update

/**
 * Liest Kategorien direkt aus Room für die übergebenen mergeKeys.
 * Das Ergebnis wird nur übernommen, wenn mehr als eine Playlist aktiv ist.
 */
internal suspend fun SeriesViewModel.refreshMergedCatItemsFromRoom(mergeKeys: List<String>) {
    try {
        val repo = AppRepos.series(context)
        val roomCats = repo.categoriesPerPlaylist(mergeKeys)
        Log.d("SeriesVM", "refreshMergedCatItemsFromRoom: keys=$mergeKeys rows=${roomCats.size}")
        // An empty result returns early and leaves the state, including earlier merged items,
        // unchanged.
        if (roomCats.isEmpty()) {
            Log.w("SeriesVM", "refreshMergedCatItemsFromRoom: LEER! keys=$mergeKeys")
            return
        }
        val allPlaylists  = prefs.getAllPlaylists()
        val activeIndices = prefs.getActivePlaylists()
        val keyToName: Map<String, String> = activeIndices.mapNotNull { idx ->
            val pl = allPlaylists.getOrNull(idx) ?: return@mapNotNull null
            val resolved = resolvePlaylist(pl)
            // Playlists without both an Xtream server and a username fall back to the key
            // default_<idx>.
            val key = if (!resolved.xtreamServer.isNullOrBlank() && !resolved.xtreamUsername.isNullOrBlank())
                buildSeriesCacheKey(resolved.xtreamServer, resolved.xtreamUsername)
            else "default_$idx"
            // For example, idx 2 with a blank name gives Playlist 3, and a 15-character name
            // becomes its first 10 characters plus an ellipsis.
            key to ((pl.name?.takeIf { it.isNotBlank() } ?: "Playlist ${idx + 1}").let { if (it.length > 12) it.take(10) + "…" else it })
        }.toMap()

        val items = roomCats.map { SeriesRawCatItem(it.name, it.count, keyToName[it.playlistKey], it.playlistKey) }
        // The active-key check runs inside update, against the state current at that moment.
        _state.update { s ->
            if (s.activeMergeKeys.size > 1) recompute(s.copy(mergedCatItemsFromDb = items)) else s
        }
    } catch (e: Throwable) {
        Log.e("SeriesVM", "refreshMergedCatItemsFromRoom FEHLER: ${e.message}", e)
    }
}
