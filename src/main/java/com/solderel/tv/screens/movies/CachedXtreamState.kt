/*
 * Builds UI state from cached Xtream movies with the caller's category and cleared loading flags,
 * without rebuilding the search index.
 */
package com.solderel.tv.screens.movies

internal fun MoviesViewModel.cachedXtreamState(cached: List<Movie>, activeCat: String): MoviesUiState = recompute(
    _state.value.copy(
        movies          = cached,
        activeCategory  = activeCat,
        isLoading       = false,
        isRefreshing    = false,
    )
)
