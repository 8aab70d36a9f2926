/*
 * Refreshes hidden movie categories for the active playlist, falling back to the single stored
 * playlist and returning early if neither exists.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.update

internal suspend fun MoviesViewModel.reloadHiddenMovieCategories() {
    val playlists = prefs.getAllPlaylists()
    val activeIdx = prefs.getActivePlaylistIndex()
    val playlist = playlists.getOrNull(activeIdx) ?: prefs.getPlaylist() ?: return
    val cacheKey = buildCacheKey(resolvePlaylist(playlist))
    val hidden = prefs.getHiddenMovieCategories(cacheKey)

    _state.update { recompute(it.copy(hiddenCategories = hidden)) }
}
