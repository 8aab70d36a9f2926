/*
 * Reloads watch movies from the current movie list, skipping when it is empty.
 */
package com.solderel.tv.screens.movies

private suspend fun MoviesViewModel.reloadWatchMoviesIfAny() {
    val cur = _state.value.movies
    if (cur.isNotEmpty()) loadWatchMovies(cur)
}
