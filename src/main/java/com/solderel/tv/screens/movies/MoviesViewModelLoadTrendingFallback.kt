package com.solderel.tv.screens.movies

/** Lokaler Fallback für Trending-Filme. */
internal suspend fun MoviesViewModel.loadTrendingFullFallback() {
    applyLocalTrendingFallback()
}
