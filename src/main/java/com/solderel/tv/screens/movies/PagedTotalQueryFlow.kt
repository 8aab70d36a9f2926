/*
 * Maps each upstream value into a triple of cache key, category and trimmed search query by
 * collecting upstream through PagedTotalQueryFlowCollector.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PagedTotalQueryFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: MoviesViewModel
) : Flow<Triple<String, String, String>> {
    override suspend fun collect(collector: FlowCollector<Triple<String, String, String>>) {
        upstream.collect(PagedTotalQueryFlowCollector(collector, viewModel))
    }
}
