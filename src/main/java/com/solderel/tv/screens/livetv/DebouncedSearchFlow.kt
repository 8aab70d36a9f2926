/*
 * Each collect starts a fresh collection of the source state flow, mapping every state to its
 * debouncedChSearch string.
 */
package com.solderel.tv.screens.livetv

internal class DebouncedSearchFlow(
    private val source: kotlinx.coroutines.flow.Flow<LiveTVUiState>,
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        source.collect(DebouncedSearchCollector(collector))
    }
}
