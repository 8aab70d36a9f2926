package com.solderel.tv.screens.series

/**
 * Rebuilds the series search index from the full allSeries list.
 */
private fun SeriesViewModel.buildSearchIndexOnLoad() {
    buildSeriesSearchIndex(allSeries)
}
