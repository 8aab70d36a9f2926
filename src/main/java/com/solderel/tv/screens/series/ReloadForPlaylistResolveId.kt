package com.solderel.tv.screens.series

/**
 * Ermittelt die aktuelle DB-Playlist-ID.
 */
internal suspend fun SeriesViewModel.reloadForPlaylistResolveId(): String? = resolveDbPlaylistIdSuspend()
