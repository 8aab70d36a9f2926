/*
 * Starts loading series data for the active playlists in the given scope. When several playlists
 * are active, it builds their distinct series cache keys and stores them in state if more than one
 * remains. It then sets up a lazy lookup of the database playlist id, launches initial loading on
 * the IO dispatcher and trending loading, and refreshes merged category items when merging
 * applies.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlaylistLoader(private val viewModel: SeriesViewModel) {
    suspend fun load(scope: CoroutineScope) {
        val all = viewModel.prefs.getAllPlaylists()
        val activeIdxs = viewModel.prefs.getActivePlaylists()

        // Series cache keys of the active playlists, only collected when several are active
        val mergedKeys = if (activeIdxs.size > 1) {
            activeIdxs.mapNotNull { idx ->
                val pd = all.getOrNull(idx)?.let { viewModel.resolvePlaylist(it) } ?: return@mapNotNull null
                val server = pd.xtreamServer
                val user = pd.xtreamUsername
                if (server.isNullOrBlank() || user.isNullOrBlank()) return@mapNotNull null
                viewModel.buildSeriesCacheKey(server, user)
            }.distinct()
        } else emptyList()
        if (mergedKeys.size > 1) viewModel._state.update { it.copy(activeMergeKeys = mergedKeys) }

        // Because the start is LAZY, the id lookup runs only once something awaits or starts this
        // deferred.
        viewModel.dbPlaylistIdDeferred = scope.async(start = CoroutineStart.LAZY) {
            viewModel.resolveDbPlaylistIdSuspend()
        }

        scope.launch(Dispatchers.IO) { viewModel.loadInitialData() }
        viewModel.trendingJob = scope.launch { viewModel.loadTrendingFull() }

        if (mergedKeys.size > 1) viewModel.refreshMergedCatItemsFromRoom()
    }
}
