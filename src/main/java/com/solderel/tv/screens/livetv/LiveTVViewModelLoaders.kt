package com.solderel.tv.screens.livetv

/* ── start-up loaders ────────────────────────────────────────────────────── */

internal suspend fun LiveTVViewModel.loadCategoryOrderOnStart() { loadCategoryOrder() }
internal suspend fun LiveTVViewModel.loadFavoritesOnStart()     { loadFavorites() }
internal suspend fun LiveTVViewModel.loadChannelsOnStart()      { loadChannels() }

/** One-shot read of every active playlist's key; only a non-empty result
 *  replaces [LiveTVViewModel.activePlaylistKeys]. */
internal suspend fun LiveTVViewModel.loadActivePlaylistKeys() {
    val keys = allActiveLiveTvKeys()
    // An empty result leaves the previous keys in place rather than clearing them.
    if (keys.isNotEmpty()) activePlaylistKeys.value = keys
}
