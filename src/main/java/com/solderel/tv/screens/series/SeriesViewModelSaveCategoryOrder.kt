/*
 * Saves a category order for the playlist key and sets that playlist's sort to "custom".
 */
package com.solderel.tv.screens.series

internal suspend fun SeriesViewModel.saveCategoryOrder(names: List<String>, plKey: String) {
    prefs.saveSeriesCatOrder(names, plKey)
    prefs.saveSeriesCatSortFor("custom", plKey)
}
