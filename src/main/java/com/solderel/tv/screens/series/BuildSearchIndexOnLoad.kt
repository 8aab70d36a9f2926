/*
 * Passes the current allSeries list to buildSeriesSearchIndex to build the search index.
 */
package com.solderel.tv.screens.series

internal fun SeriesViewModel.buildSearchIndexOnLoad() {
    buildSeriesSearchIndex(allSeries)
}
