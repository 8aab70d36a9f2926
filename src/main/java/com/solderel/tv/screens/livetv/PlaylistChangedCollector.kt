package com.solderel.tv.screens.livetv

import kotlinx.coroutines.flow.FlowCollector

/** Reloads the view model whenever the playlist flow emits a new value. */
internal class PlaylistChangedCollector(private val viewModel: LiveTVViewModel) : FlowCollector<String> {
    /**
     * The emitted playlist value is ignored; only the emission itself triggers the reload.
     */
    override suspend fun emit(value: String) {
        viewModel.reloadForPlaylist()
    }
}
