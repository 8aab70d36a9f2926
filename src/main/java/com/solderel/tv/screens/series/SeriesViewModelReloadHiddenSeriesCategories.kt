/*
 * Stores this playlist's hidden categories in state, then rebuilds the category items from all
 * series and sorts them.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.update

internal suspend fun SeriesViewModel.reloadHiddenSeriesCategories() {
    val hiddenSeriesCats = prefs.getHiddenSeriesCategories(seriesPlaylistKey())
    _state.update { it.copy(hiddenCategories = hiddenSeriesCats) }
    val all = allSeries
    val withAll = buildCatItems(all)
    // The sort mode and custom order come from the current state, not from prefs.
    val cats = sortCats(withAll, _state.value.categorySort, _state.value.categoryOrder)
    _state.update { it.copy(catItems = cats) }
}
