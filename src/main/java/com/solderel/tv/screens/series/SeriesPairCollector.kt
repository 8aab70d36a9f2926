/*
 * Turns each SeriesUiState into a pair of a series cache key and the state's active merge keys,
 * and passes it on to the wrapped collector.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.FlowCollector

class SeriesPairCollector(
    private val collector: FlowCollector<Pair<String, List<String>>>,
    private val model: SeriesViewModel,
) : FlowCollector<SeriesUiState> {
    override suspend fun emit(value: SeriesUiState) {
        val state = value
        val playlist = state.playlist
        // A null playlist or a null result from resolvePlaylist leaves both values null.
        val xtreamServer = playlist?.let { model.resolvePlaylist(it)?.xtreamServer }
        val xtreamUsername = playlist?.let { model.resolvePlaylist(it)?.xtreamUsername }
        // If the server or username is null or blank, the key is an empty string and
        // buildSeriesCacheKey is not called.
        collector.emit(
            (
                if (xtreamServer.isNullOrBlank() || xtreamUsername.isNullOrBlank()) {
                    ""
                } else {
                    model.buildSeriesCacheKey(xtreamServer, xtreamUsername)
                }
            ) to state.activeMergeKeys
        )
    }
}
