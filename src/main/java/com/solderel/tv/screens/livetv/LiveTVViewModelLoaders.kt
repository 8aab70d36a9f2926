package com.solderel.tv.screens.livetv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ── start-up loaders ────────────────────────────────────────────────────── */

internal suspend fun LiveTVViewModel.loadCategoryOrderOnStart() { loadCategoryOrder() }
internal suspend fun LiveTVViewModel.loadFavoritesOnStart()     { loadFavorites() }
internal suspend fun LiveTVViewModel.loadChannelsOnStart() {
    loadChannels()
    // Merged before this view model existed: the other active playlists too, as the merge signal loads them.
    if (prefs.getActivePlaylists().size > 1) withContext(Dispatchers.IO) { MergeSignalCollector(this@loadChannelsOnStart).emit(Unit) }
}

/** One-shot read of every active playlist's key; only a non-empty result
 *  replaces [LiveTVViewModel.activePlaylistKeys]. */
internal suspend fun LiveTVViewModel.loadActivePlaylistKeys() {
    val keys = allActiveLiveTvKeys()
    // An empty result leaves the previous keys in place rather than clearing them.
    if (keys.isNotEmpty()) activePlaylistKeys.value = keys
}
