/*
 * Clears every stored watch-progress entry whose seriesId matches, then reloads the watch list.
 */
package com.solderel.tv.screens.series

internal suspend fun SeriesViewModel.removeFromWatch(seriesId: String) {
    val allProgress = prefs.getAllWatchProgressIds()
    for (id in allProgress) {
        val p = prefs.getWatchProgress(id)
        if (p?.seriesId == seriesId) prefs.clearWatchProgress(id)
    }
    loadWatchSeries()
}
