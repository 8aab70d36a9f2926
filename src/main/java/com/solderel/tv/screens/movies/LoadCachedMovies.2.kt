package com.solderel.tv.screens.movies

/**
 * The result is nullable, so callers must handle null before using it.
 */
private fun loadCachedMovies(model: MoviesViewModel, cacheKey: String): List<Movie>? =
    model.loadCache(cacheKey)
