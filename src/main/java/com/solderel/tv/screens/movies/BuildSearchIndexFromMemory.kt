/*
 * Builds the view model's search index from the in-memory movie list.
 */
package com.solderel.tv.screens.movies

private suspend fun buildSearchIndexFromMemory(model: MoviesViewModel, memCached: List<Movie>) {
    model.buildSearchIndex(memCached)
}
