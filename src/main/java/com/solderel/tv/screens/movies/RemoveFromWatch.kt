/*
 * Removes a movie from continue-watching. It clears the stored progress first, then drops every
 * entry with that id from state and passes the result through recompute.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.update

class RemoveFromWatch(
    val viewModel: MoviesViewModel,
) : (String) -> Unit {

    override fun invoke(key: String) {
        viewModel.removeFromWatch(key)
    }
}

internal suspend fun MoviesViewModel.removeFromWatch(movieId: String) {
    prefs.clearWatchProgress(movieId)
    _state.update {
        recompute(
            it.copy(
                watchMovies = it.watchMovies.filter { m -> m.movie.id != movieId }
            )
        )
    }
}
