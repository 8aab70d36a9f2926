package com.solderel.tv.screens.livetv

import kotlinx.coroutines.flow.drop

/** Skip(1): the current value is ignored; only react to *changes*. */
internal suspend fun LiveTVViewModel.observePlaylistChanges() {
    // Without drop(1), the first emitted value would also trigger a reload.
    prefs.playlistFlow.drop(1).collect(PlaylistChangedCollector(this))
}
