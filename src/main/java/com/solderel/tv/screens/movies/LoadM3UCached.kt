/*
 * Loads the cached movies for a key, passing on loadCache's nullable result.
 */
package com.solderel.tv.screens.movies

internal fun MoviesViewModel.loadM3UCached(cacheKey: String): List<Movie>? = loadCache(cacheKey)
