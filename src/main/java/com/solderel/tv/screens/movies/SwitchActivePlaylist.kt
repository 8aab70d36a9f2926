/*
 * Switches the active playlist by storing the index in prefs, clearing category items and the
 * selected category in state, then reloading movies.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.update

private class SwitchActivePlaylist(
    private val viewModel: MoviesViewModel,
    private val idx: Int
) {
    suspend fun invoke() {
            viewModel.prefs.setActivePlaylistIndex(idx)
        viewModel._state.update { s ->
            s.copy(
                catItems          = emptyList(),
                activeCategory    = "",
                activePlaylistIdx = idx
            )
        }
        viewModel.loadMovies(false)
            }
}
