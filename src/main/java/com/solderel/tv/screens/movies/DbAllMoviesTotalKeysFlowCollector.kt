/*
 * Casts each incoming value to MoviesUiState and emits the active playlist's cache key together
 * with the state's merge keys.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.FlowCollector

internal class DbAllMoviesTotalKeysFlowCollector(
    private val collector: FlowCollector<Pair<String, List<String>>>,
    private val viewModel: MoviesViewModel
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
                                val s = value as MoviesUiState
                        val pl = s.playlists.getOrNull(s.activePlaylistIdx)
                        // An out-of-range playlist index gives null, so the key becomes an empty
                        // string.
                        collector.emit(Pair(pl?.let { viewModel.buildCacheKey(viewModel.resolvePlaylist(it)) } ?: "", s.activeMergeKeys))
                    }
}
