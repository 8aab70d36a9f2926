/*
 * Reloads all Xtream movies through the view model, passing the playlist, all playlists, the
 * active index and true.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.model.PlaylistData

private suspend fun reloadAllXtreamMovies(
    model: MoviesViewModel,
    playlist: PlaylistData,
    playlists: List<PlaylistData>,
    activeIdx: Int
) {
    model.loadAllXtreamMovies(playlist, playlists, activeIdx, true)
}
