package com.solderel.tv.screens.series

/**
 * Lädt die vollständigen Trending-Daten.
 */
internal suspend fun SeriesViewModel.reloadForPlaylistLoadTrending() {
    // This delegates directly to loadTrendingFull without touching the state here.
    loadTrendingFull()
}
