/*
 * Reloads the initial series data by delegating to loadInitialData.
 */
package com.solderel.tv.screens.series

// ── Initial Data ──────────────────────────────────────────────────────────────

internal suspend fun SeriesViewModel.reloadForPlaylistLoadInitial() {
    loadInitialData()
}
