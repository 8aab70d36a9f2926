/*
 * Forwards every total-count value from the movies repository for the "Alle" category into the
 * collector, using a pair of cache key and merge keys.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class DbAllMoviesTotalCount(
    private val viewModel: MoviesViewModel
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(collector: FlowCollector<Int>, value: Any?) {
                val pair = value as Pair<String, List<String>>
                val cacheKey = pair.first
                val mergeKeys = pair.second

        // Two or more merge keys use the merged count; otherwise only the cache key is counted.
        collector.emitAll(
            if (mergeKeys.size > 1)
                AppRepos.movies(viewModel.context).totalCountMerged(mergeKeys, "Alle")
            else
                AppRepos.movies(viewModel.context).totalCount(cacheKey, "Alle", "")
        )
            }
}
