/*
 * Writes a movie list to the cache under the given key through saveCache.
 */
package com.solderel.tv.screens.movies

internal fun MoviesViewModel.saveM3UCache(cacheKey: String, movies: List<Movie>) = saveCache(cacheKey, movies)
