/*
 * Loads movies for the active playlist. It takes the saved playlist at the active index, or else
 * the single stored playlist, resolves it, then hands it to the Xtream or M3U loader.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.update

internal suspend fun MoviesViewModel.loadMoviesPlaylist(showRefreshing: Boolean) {
    val all = prefs.getAllPlaylists()
    val idx = prefs.getActivePlaylistIndex()
    val rawPlaylist = all.getOrNull(idx) ?: prefs.getPlaylist()

    // With no playlist saved, loading stops and an error import status is shown.
    if (rawPlaylist == null) {
        _state.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                importInfo = ImportInfo("error", "Keine Playlist gespeichert")
            )
        }
        return
    }

    val playlist = resolvePlaylist(rawPlaylist)

    // A set Xtream server takes the Xtream path even when the type says otherwise.
    if (playlist.type == "xtream" || playlist.xtreamServer != null) {
        loadAllXtreamMovies(playlist, all, idx, showRefreshing)
    } else {
        loadM3UMovies(playlist, all, idx, showRefreshing)
    }
}
