/*
 * Resets the movie screen for the active playlist. It reads that playlist's saved category order,
 * sort and hidden categories from prefs, and builds merge keys when several playlists are active.
 * It then clears every movie list in one state update before loading movies. The database playlist
 * id becomes a lazy deferred on the passed scope, so it starts only when awaited or started.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update

private suspend fun MoviesViewModel.reloadForPlaylistSteps(scope: CoroutineScope) {
    val allPlaylists = prefs.getAllPlaylists()
    val activeIdx = prefs.getActivePlaylistIndex().toInt()
    val pl = allPlaylists.getOrNull(activeIdx)
    val listKey   = pl?.let { buildCacheKey(resolvePlaylist(it)) } ?: "default"
    val restored  = prefs.getMovieCatOrder(listKey) ?: emptyList()
    val restoredSort = parseCatSort(prefs.getMovieCatSortFor(listKey)).let { s ->
        when {
            // A saved custom order with DEFAULT sort turns into CUSTOM, and CUSTOM without a saved
            // order falls back to DEFAULT.
            restored.isNotEmpty() && s == CategorySort.DEFAULT -> CategorySort.CUSTOM
            restored.isEmpty()   && s == CategorySort.CUSTOM  -> CategorySort.DEFAULT
            else -> s
        }
    }
    val restoredHidden = prefs.getHiddenMovieCategories(listKey)
    val activePls      = prefs.getActivePlaylists()
    val mergeKeys = if (activePls.size > 1)
        activePls.mapNotNull { idx ->
            allPlaylists.getOrNull(idx.toInt())?.let { buildCacheKey(resolvePlaylist(it)) }?.takeIf { it.isNotBlank() }
        }.distinct()
    else emptyList()
    dbPlaylistIdDeferred = scope.async(start = CoroutineStart.LAZY) { resolveDbPlaylistIdSuspend() }
    // Category-State zurücksetzen + Prefs neu laden — atomar, eine StateFlow-Emission.
    _state.update {
        it.copy(
            restoredCatOrder    = restored, restoredHiddenCats  = restoredHidden,
            restoredCatSort     = restoredSort, activeMergeKeys    = mergeKeys,
            allPlaylistsSnapshot = allPlaylists, activePlaylistIdxSnapshot = activeIdx,
            reloadKey           = 0,
            movies = emptyList(), movieCategories = emptyList(), mergedCatItems = null,
            selectedCategoryId  = "", searchQuery = "",
            displayMovies = emptyList(),
            watchMovies = emptyList(), trendingMovies = emptyList(), searchResults = emptyList(),
            selectedCategoryName = "", focusedCategoryId = "",
            isLoading = true, isLoadingMore = false,
        )
    }
    loadMovies(false)
    // Merged category items are refreshed only when at least two distinct non-blank keys remain.
    if (mergeKeys.size > 1) refreshMergedCatItemsFromRoom()
}
