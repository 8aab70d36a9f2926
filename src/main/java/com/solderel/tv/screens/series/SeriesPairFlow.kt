package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps UI state to (cache key, active merge keys). */
class SeriesPairFlow(
    private val source: Flow<SeriesUiState>,
    private val model: SeriesViewModel,
) : Flow<Pair<String, List<String>>> {
    /**
     * Each collection re-collects the source and emits one pair per state, with no deduplication.
     */
    override suspend fun collect(collector: FlowCollector<Pair<String, List<String>>>) {
        source.collect(SeriesPairCollector(collector, model))
    }
}
