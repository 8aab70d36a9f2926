package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.drop

class PlaylistChangeObserver(private val viewModel: SeriesViewModel) {
    /**
     * Reloads run in sequence, so a change arriving mid-reload waits for it to finish.
     */
    suspend fun observe() {
        // Skip the current value and react only to later playlist changes
        viewModel.prefs.playlistFlow
            .drop(1)
            .collect { viewModel.reloadForPlaylist() }
    }
}
