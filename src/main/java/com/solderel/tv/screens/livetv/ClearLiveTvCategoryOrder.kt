/*
 * Empties the playlist's saved category order and resets its sort to default.
 */
package com.solderel.tv.screens.livetv

internal suspend fun LiveTVViewModel.clearLiveTvCategoryOrder() {
    val key = liveTvPlaylistKey()
    prefs.saveLiveTvCatOrder(emptyList(), key)
    prefs.saveLiveTvCatSortFor("default", key)
}
