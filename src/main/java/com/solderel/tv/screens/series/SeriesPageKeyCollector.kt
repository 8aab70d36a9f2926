/*
 * Maps each UI state to a page key for the series list. It resolves the playlist to an Xtream
 * server and user and builds the cache key from them. It then forwards that key with the merge
 * keys, category, trimmed debounced search, sort and favourites downstream.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.FlowCollector

internal class SeriesPageKeyCollector(
    private val downstream: FlowCollector<SeriesViewModel.SeriesPageKey>,
    private val model: SeriesViewModel,
) : FlowCollector<SeriesUiState> {
    override suspend fun emit(value: SeriesUiState) {
        val resolvedPlaylist = value.playlist?.let { model.resolvePlaylist(it) }
        val normalizedServer = resolvedPlaylist?.xtreamServer
        val normalizedUser = resolvedPlaylist?.xtreamUsername
        // Server and user must both be non-blank; otherwise the cache key stays blank.
        val key = if (!normalizedServer.isNullOrBlank() && !normalizedUser.isNullOrBlank()) {
            model.buildSeriesCacheKey(normalizedServer, normalizedUser)
        } else ""
        // With one or no merge keys in state, the list becomes just the cache key, or stays empty
        // when that key is blank.
        val activeMergeKeys = if (value.activeMergeKeys.size > 1) value.activeMergeKeys
        else listOfNotNull(key.takeIf { it.isNotBlank() })
        downstream.emit(SeriesViewModel.SeriesPageKey(
            activeCache = key,
            mergeKeys = activeMergeKeys,
            category = value.activeCategory,
            searchQuery = value.debouncedSearchQuery.trim(),
            contentSort = value.contentSort,
            favorites = if (value.activeCategory == "Favoriten") value.favorites else emptySet(),
        ))
    }
}
