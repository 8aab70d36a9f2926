/*
 * Turns cached M3U movies into UI state: indexes them for search, defaults a blank category to
 * "Alle" and clears the loading flags.
 */
package com.solderel.tv.screens.movies

internal fun MoviesViewModel.cachedM3UState(cached: List<Movie>): MoviesUiState {
    buildSearchIndex(cached)
    val s = _state.value
    return recompute(
        s.copy(
            movies         = cached,
            activeCategory = s.activeCategory.ifBlank { "Alle" },
            isLoading      = false,
            isRefreshing   = false,
        )
    )
}
