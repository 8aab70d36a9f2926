package com.solderel.tv.screens.movies

/**
 * Stores the list under cacheKey, the key loadCachedMovies reads back.
 */
private fun saveMoviesCache(model: MoviesViewModel, cacheKey: String, movies: List<Movie>) {
    model.saveCache(cacheKey, movies)
}
