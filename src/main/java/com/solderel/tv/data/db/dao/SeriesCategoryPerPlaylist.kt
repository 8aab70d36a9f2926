package com.solderel.tv.data.db.dao

// Row shape for per-playlist category counts.
data class SeriesCategoryPerPlaylist(
    val name: String,
    val count: Int,
    val playlistKey: String,
)
