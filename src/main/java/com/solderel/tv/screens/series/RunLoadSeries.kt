package com.solderel.tv.screens.series

import com.solderel.tv.data.model.PlaylistData
import kotlinx.coroutines.flow.update

internal suspend fun SeriesViewModel.runLoadSeries(showRefreshing: Boolean) {
    // Clears the shared memCache before anything is reloaded.
    SeriesViewModel.memCache = null
    if (showRefreshing) _state.update { it.copy(isRefreshing = true) }

    val allPlaylists = prefs.getAllPlaylists()
    // Fall back to the single stored playlist when the active index is out of range
    val rawPlaylist: PlaylistData = allPlaylists.getOrNull(prefs.getActivePlaylistIndex())
        ?: prefs.getPlaylist() ?: return _state.update { it.copy(isRefreshing = false) }

    // Playlist is published to state before the server load begins.
    _state.update { it.copy(playlist = rawPlaylist) }
    loadFromServer(rawPlaylist)
}
