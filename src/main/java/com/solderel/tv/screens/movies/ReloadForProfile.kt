/*
 * Reapplies profile-specific preferences to the movie state: favorites, playlists, active index
 * and the category order stored under the active playlist's cache key. After that it restores
 * watch movies and reloads if the playlist changed.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal suspend fun MoviesViewModel.reloadForProfile(scope: CoroutineScope) {
    val favorites = prefs.getMovieFavorites()
    val playlists = prefs.getAllPlaylists()
    val newPlaylistIdx = prefs.getActivePlaylistIndex()
    val oldPlaylistIdx = _state.value.activePlaylistIdx
    val newActivePlaylist = playlists.getOrNull(newPlaylistIdx)
    // With no playlist at the stored index, the key falls back to "default".
    val newCacheKey = newActivePlaylist?.let { buildCacheKey(resolvePlaylist(it)) } ?: "default"
    val catOrder = prefs.getMovieCatOrder(newCacheKey) ?: emptyList()
    // Read before the state update so loadWatchMovies receives the movies held before the reset.
    val watchMovies = _state.value.movies

    _state.update {
        recompute(
            it.copy(
                watchMovies = emptyList(),
                favorites = favorites,
                playlists = playlists,
                activePlaylistIdx = newPlaylistIdx,
                categoryOrder = catOrder
            )
        )
    }

    if (watchMovies.isNotEmpty()) {
        loadWatchMovies(watchMovies)
    }
    // A different active playlist invalidates the cached movies, so reload from scratch.
    if (newPlaylistIdx != oldPlaylistIdx) {
        AppMovieCache.clear()
        scope.launch { loadInitial() }
    }
}
