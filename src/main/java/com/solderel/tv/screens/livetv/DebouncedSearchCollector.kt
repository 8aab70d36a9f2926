/*
 * Forwards each UI state's debouncedChSearch value downstream, one emission per state, without
 * filtering repeats.
 */
package com.solderel.tv.screens.livetv

internal class DebouncedSearchCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<LiveTVUiState> {
    override suspend fun emit(value: LiveTVUiState) {
        downstream.emit(value.debouncedChSearch)
    }
}
