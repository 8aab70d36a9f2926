/*
 * Turns a movie click into a selection call tagged with the active category, read from state at
 * click time.
 */
package com.solderel.tv.screens.movies

import androidx.compose.runtime.State

class ActiveCategorySelect(
    val onSelectMovie: (Movie, String) -> Unit,
    val state: State<MoviesUiState>,
) : (Movie) -> Unit {

    override fun invoke(movie: Movie) {
        onSelectMovie(movie, state.value.activeCategory)
    }
}
