/*
 * Flips one movie id in the stored favorites set, saves the set, then recomputes state with it.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.update

private class ToggleMovieFavorite(
    private val viewModel: MoviesViewModel,
    private val id: String
) {
    suspend fun invoke() {
                            val current = viewModel.prefs.getMovieFavorites().toMutableSet()
                            if (current.contains(id)) current.remove(id) else current.add(id)
                            viewModel.prefs.setMovieFavorites(current)
                            // State gets the same set that was just saved, so prefs and state hold
                            // matching favorites.
                            viewModel._state.update { viewModel.recompute(it.copy(favorites = current)) }
                        }
}
