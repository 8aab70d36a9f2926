/*
 * Indexes freshly fetched movies for search before recomputing UI state, and clears loading and
 * any earlier import flag when movies arrive.
 */
package com.solderel.tv.screens.movies

private fun applyMoviesResult(model: MoviesViewModel, movies: List<Movie>): MoviesUiState {
    model.buildSearchIndex(movies)
    return model.recompute(model._state.value.copy(
        movies      = movies,
        isLoading   = false,
        // an empty response is flagged through importInfo
        importInfo  = if (movies.isEmpty()) ImportInfo("empty") else null,
    ))
}
