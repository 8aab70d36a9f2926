package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps UI state to (cache key, active category, trimmed search query). */
class SeriesTripleFlow(
    private val source: Flow<SeriesUiState>,
    private val model: SeriesViewModel,
) : Flow<Triple<String, String, String>> {
    /**
     * Each collection re-collects the source, and every state emitted yields exactly one triple.
     */
    override suspend fun collect(collector: FlowCollector<Triple<String, String, String>>) {
        source.collect(SeriesTripleCollector(collector, model))
    }
}
