/*
 * Rebuilds the series search index from the full allSeries list.
 */
package com.solderel.tv.screens.series

private fun SeriesViewModel.buildSearchIndexAfterRefresh() {
    buildSeriesSearchIndex(allSeries)
}
