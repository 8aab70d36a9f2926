/*
 * Clears the shared memory cache, reloads favorites and this playlist's category order from prefs,
 * then refreshes the watch list.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.update

internal suspend fun SeriesViewModel.reloadForProfile() {
    SeriesViewModel.setMemCache(null)
    val favs = prefs.getSeriesFavorites()
    // If no order is stored, this uses an empty list.
    val catOrderVal = prefs.getSeriesCatOrder(seriesPlaylistKey()) ?: emptyList()
    _state.update {
        it.copy(
            favorites = favs, categoryOrder = catOrderVal
        )
    }
    loadWatchSeries()
}
