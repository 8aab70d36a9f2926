/*
 * Builds UI state from freshly fetched M3U movies: indexes them for search, defaults a blank
 * category to "Alle", clears the loading flags and marks an empty list with ImportInfo("empty").
 */
package com.solderel.tv.screens.movies

internal fun MoviesViewModel.m3uMoviesState(movies: List<Movie>): MoviesUiState {
    buildSearchIndex(movies)
    val s = _state.value
    return recompute(
        s.copy(
            movies         = movies,
            activeCategory = s.activeCategory.ifBlank { "Alle" },
            isLoading      = false,
            isRefreshing   = false,
            importInfo     = if (movies.isEmpty()) ImportInfo("empty") else null,
        )
    )
}
