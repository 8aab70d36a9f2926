/*
 * Runs the local trending fallback by calling applyLocalTrendingFallback and nothing else.
 */
package com.solderel.tv.screens.series

internal suspend fun SeriesViewModel.runTrendingFallback() {
    applyLocalTrendingFallback()
}
