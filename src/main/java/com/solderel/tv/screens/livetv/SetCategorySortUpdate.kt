/*
 * Saves the chosen sort, as a lowercase name, under the current playlist key.
 */
package com.solderel.tv.screens.livetv

/** From [LiveTVViewModel.setCategorySort]. */
internal suspend fun LiveTVViewModel.setCategorySortUpdate(sort: LiveTvCatSort) {
    prefs.saveLiveTvCatSortFor(sort.name.lowercase(), liveTvPlaylistKey())
}
