/*
 * Recomputes UI state from the current state, swapping in the given movies and category and
 * clearing the loading flag.
 */
package com.solderel.tv.screens.movies

private suspend fun recomputeWithCategory(
    model: MoviesViewModel,
    memCached: List<Movie>,
    activeCat: String
): MoviesUiState {
    return model.recompute(
        model._state.value.copy(movies = memCached, activeCategory = activeCat, isLoading = false)
    )
}
