/*
 * Only saves the chosen category sort for the current playlist; this body does not touch state.
 */
package com.solderel.tv.screens.movies

internal suspend fun MoviesViewModel.setCategorySortBody(s: CategorySort) {
    prefs.saveMovieCatSortFor(s.name, playlistKeyFromState())
}
