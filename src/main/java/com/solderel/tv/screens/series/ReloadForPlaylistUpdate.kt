package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.update

/**
 * Setzt den State für die aktiven Playlists zurück und lädt bei mehreren
 * aktiven Playlists die zusammengeführten Kategorien aus Room.
 */
internal suspend fun SeriesViewModel.reloadForPlaylistUpdate() {
    val pl    = prefs.getAllPlaylists()
    val actv  = prefs.getActivePlaylists()
    // Merge keys are built only with several active playlists. Entries without an Xtream server or
    // username are skipped, and duplicates are removed.
    val keys  = if (actv.size > 1) {
        actv.mapNotNull { idx ->
            val p = pl.getOrNull(idx) ?: return@mapNotNull null
            val r = resolvePlaylist(p)
            if (r.xtreamServer.isNullOrBlank() || r.xtreamUsername.isNullOrBlank()) null
            else buildSeriesCacheKey(r.xtreamServer, r.xtreamUsername)
        }.distinct()
    } else emptyList()

    // This replaces the whole state, discarding the earlier selection and categories.
    _state.update {
        SeriesUiState(isLoading = true,
            activeMergeKeys = keys,
            mergedCatItemsFromDb = null)
    }

    if (keys.size > 1) refreshMergedCatItemsFromRoom(keys)
}
