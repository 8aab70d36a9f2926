/*
 * Turns a cache key and its merge keys into a flow of the "Alle" count, using the merged
 * repository count whenever more than one merge key is present and the single-cache count
 * otherwise.
 */
package com.solderel.tv.screens.series

import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class SeriesAllCountTransform(
    private val model: SeriesViewModel,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Int>,
        pair: Pair<String, List<String>>,
    ) {
        val (key, mergeKeys) = pair
        val flow = if (mergeKeys.size > 1) {
            AppRepos.series(model.context).totalCountMerged(mergeKeys, "Alle")
        } else {
            AppRepos.series(model.context).totalCount(key, "Alle")
        }
        collector.emitAll(flow)
    }
}
