package com.solderel.tv.screens.livetv

import kotlinx.coroutines.delay

suspend fun reloadMergedCategories(viewModel: LiveTVViewModel) {
    val keys   = viewModel.allActiveLiveTvKeys()
    viewModel.activePlaylistKeys.value = keys
    viewModel.refreshCatItemsFromRoom(viewModel.lastLiveTvKey)
    if (keys.size > 1) {
        // With several playlists active, refresh once more after a short delay
        delay(1500L)
        // Keys may change during the delay, so the second refresh runs only if several are still
        // active.
        if (viewModel.allActiveLiveTvKeys().size > 1) {
            viewModel.refreshCatItemsFromRoom(viewModel.lastLiveTvKey)
        }
    }
}
