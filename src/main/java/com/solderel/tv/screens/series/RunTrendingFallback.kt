package com.solderel.tv.screens.series

/**
 * Suspending entry point that only applies the local trending fallback.
 */
private suspend fun SeriesViewModel.runTrendingFallback() {
    applyLocalTrendingFallback()
}
