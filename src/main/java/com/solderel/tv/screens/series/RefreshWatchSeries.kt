package com.solderel.tv.screens.series

/**
 * Lädt die "Weiter schauen"-Serien neu.
 */
internal suspend fun SeriesViewModel.refreshWatchSeries() {
    // This delegates fully to loadWatchSeries with no extra state handling.
    loadWatchSeries()
}
