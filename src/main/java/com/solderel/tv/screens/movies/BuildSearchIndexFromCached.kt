/*
 * Passes cached movies to the view model to build its search index.
 */
package com.solderel.tv.screens.movies

private suspend fun buildSearchIndexFromCached(model: MoviesViewModel, cached: List<Movie>) {
    model.buildSearchIndex(cached)
}
