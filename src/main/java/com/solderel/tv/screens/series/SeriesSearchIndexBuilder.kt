/*
 * Rebuilds the view model's series search index from its full in-memory series list.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.CoroutineScope

internal class SeriesSearchIndexBuilder(private val model: SeriesViewModel) {
suspend fun invoke(scope: CoroutineScope) {
        model.buildSeriesSearchIndex(model.allSeries)
    }
}
