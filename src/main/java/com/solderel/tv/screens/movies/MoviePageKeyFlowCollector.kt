/*
 * Turns each incoming MoviesUiState into a MoviePageKey from the active playlist, category,
 * trimmed search and sort.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.FlowCollector

internal class MoviePageKeyFlowCollector(
    private val collector: FlowCollector<MoviesViewModel.MoviePageKey>,
    private val viewModel: MoviesViewModel
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
                                val s = value as MoviesUiState
                        val pl = s.playlists.getOrNull(s.activePlaylistIdx)
                        val cacheKey = pl?.let { viewModel.buildCacheKey(viewModel.resolvePlaylist(it)) } ?: ""
                        // Multi-Label-Merge: wenn mehrere Keys → keys-kombiniert zurückgeben
                        val effectiveMergeKeys = if (s.activeMergeKeys.size > 1) s.activeMergeKeys else listOfNotNull(cacheKey.takeIf { it.isNotBlank() })
                        collector.emit(MoviesViewModel.MoviePageKey(cacheKey, effectiveMergeKeys, s.activeCategory, s.debouncedSearchQuery.trim(), s.contentSort))
                    }
}
