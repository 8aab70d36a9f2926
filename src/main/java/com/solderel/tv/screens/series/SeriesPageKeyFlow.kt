/*
 * Adapts a stream of UI states into a flow of series page keys, wrapping each collector in a
 * SeriesPageKeyCollector that does the mapping per state.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesPageKeyFlow(
    private val upstream: Flow<SeriesUiState>,
    private val model: SeriesViewModel,
) : Flow<SeriesViewModel.SeriesPageKey> {
    override suspend fun collect(collector: FlowCollector<SeriesViewModel.SeriesPageKey>) {
        upstream.collect(SeriesPageKeyCollector(collector, model))
    }
}
