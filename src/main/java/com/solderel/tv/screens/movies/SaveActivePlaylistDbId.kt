/*
 * Persists the given database id for the active playlist through prefs.
 */
package com.solderel.tv.screens.movies

internal suspend fun MoviesViewModel.saveActivePlaylistDbId(dbId: String) {
    prefs.updateActivePlaylistDbId(dbId)
}
