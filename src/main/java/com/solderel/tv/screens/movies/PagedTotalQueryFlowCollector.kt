/*
 * Casts each incoming value to MoviesUiState and emits the active playlist's cache key, the active
 * category and the trimmed debounced search query.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.FlowCollector

internal class PagedTotalQueryFlowCollector(
    private val collector: FlowCollector<Triple<String, String, String>>,
    private val viewModel: MoviesViewModel
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
                                val s = value as MoviesUiState
                        val pl = s.playlists.getOrNull(s.activePlaylistIdx)
                        // A missing playlist yields an empty cache key.
                        collector.emit(Triple(pl?.let { viewModel.buildCacheKey(viewModel.resolvePlaylist(it)) } ?: "", s.activeCategory, s.debouncedSearchQuery.trim()))
                    }
}
