/*
 * Returns the view model's cached movie list for a key, which may be null.
 */
package com.solderel.tv.screens.movies

private suspend fun loadCachedMovies(model: MoviesViewModel, cacheKey: String): List<Movie>? {
    return model.loadCache(cacheKey)
}
