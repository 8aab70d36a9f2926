/*
 * Turns each SeriesUiState into a triple of a series cache key, the active category and the search
 * query, and passes it on to the wrapped collector.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.FlowCollector

class SeriesTripleCollector(
    private val collector: FlowCollector<Triple<String, String, String>>,
    private val model: SeriesViewModel,
) : FlowCollector<SeriesUiState> {
    override suspend fun emit(value: SeriesUiState) {
        val state = value
        val playlist = state.playlist
        // resolvePlaylist runs once for each field, and a null playlist gives null for both.
        val xtreamServer = playlist?.let { model.resolvePlaylist(it)?.xtreamServer }
        val xtreamUsername = playlist?.let { model.resolvePlaylist(it)?.xtreamUsername }
        // If either value is blank, the key is empty. The debounced query is sent with surrounding
        // whitespace trimmed.
        collector.emit(
            Triple(
                if (xtreamServer.isNullOrBlank() || xtreamUsername.isNullOrBlank()) {
                    ""
                } else {
                    model.buildSeriesCacheKey(xtreamServer, xtreamUsername)
                },
                state.activeCategory,
                state.debouncedSearchQuery.trim(),
            )
        )
    }
}
