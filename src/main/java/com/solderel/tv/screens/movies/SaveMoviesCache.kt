/*
 * Saves a movie list under a cache key through the view model.
 */
package com.solderel.tv.screens.movies

/**
 * This suspend overload takes an ArrayList; the one below takes any List.
 */
private suspend fun saveMoviesCache(model: MoviesViewModel, cacheKey: String, uiBuffer: ArrayList<Movie>) {
    model.saveCache(cacheKey, uiBuffer)
}

private fun saveMoviesCache(model: MoviesViewModel, cacheKey: String, movies: List<Movie>) {
    model.saveCache(cacheKey, movies)
}
