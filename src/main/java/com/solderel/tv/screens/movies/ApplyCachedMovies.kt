/*
 * Rebuilds the search index from cached movies first, then recomputes UI state with loading
 * cleared.
 */
package com.solderel.tv.screens.movies

private fun applyCachedMovies(model: MoviesViewModel, cached: List<Movie>): MoviesUiState {
    model.buildSearchIndex(cached)
    return model.recompute(model._state.value.copy(
        movies = cached, isLoading = false
    ))
}
