package com.solderel.tv.screens.movies

/**
 * An empty buffer sets importInfo to "empty", and a non-empty one clears any earlier notice.
 */
internal fun MoviesViewModel.uiBufferXtreamState(uiBuffer: ArrayList<Movie>): MoviesUiState {
    buildSearchIndex(uiBuffer)
    val s = _state.value
    return recompute(
        s.copy(
            movies         = uiBuffer,
            // Falls back to the "Alle" category when none is selected yet.
            activeCategory = s.activeCategory.ifBlank { "Alle" },
            isLoading      = false,
            isRefreshing   = false,
            importInfo     = if (uiBuffer.isEmpty()) ImportInfo("empty") else null,
        )
    )
}
