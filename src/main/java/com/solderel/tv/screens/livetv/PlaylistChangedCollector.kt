package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.PlaylistData
import kotlinx.coroutines.flow.FlowCollector

/** Reloads the view model whenever the playlist flow emits a new value. */
internal class PlaylistChangedCollector(private val viewModel: LiveTVViewModel) : FlowCollector<PlaylistData?> {
    /**
     * The emitted playlist value is ignored; only the emission itself triggers the reload.
     */
    override suspend fun emit(value: PlaylistData?) {
        viewModel.reloadForPlaylist()
    }
}
