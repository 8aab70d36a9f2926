/*
 * Fetches trending data by passing the given URL straight to fetchTrendingFromUrl.
 */
package com.solderel.tv.screens.series

internal suspend fun SeriesViewModel.fetchTrendingDirect(url: String) =
    fetchTrendingFromUrl(url)
