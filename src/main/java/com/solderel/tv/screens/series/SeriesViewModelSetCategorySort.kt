/*
 * Saves the sort for the current playlist as the enum name in lowercase.
 */
package com.solderel.tv.screens.series

internal suspend fun SeriesViewModel.setCategorySort(sort: SeriesCategorySort) {
    prefs.saveSeriesCatSortFor(sort.name.lowercase(), seriesPlaylistKey())
}
