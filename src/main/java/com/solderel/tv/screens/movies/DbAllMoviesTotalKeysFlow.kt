/*
 * Maps each upstream value into a cache-key and merge-keys pair by collecting upstream through
 * DbAllMoviesTotalKeysFlowCollector, one collector per collect call.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DbAllMoviesTotalKeysFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: MoviesViewModel
) : Flow<Pair<String, List<String>>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, List<String>>>) {
        upstream.collect(DbAllMoviesTotalKeysFlowCollector(collector, viewModel))
    }
}
