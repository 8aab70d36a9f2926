package com.solderel.tv.data.model

/**
 * One playlist as the backend hands it and as preferences store it (Gson): an M3U URL, or an
 * Xtream panel with its credentials. dbPlaylistId is the backend's id for it, once known.
 */
data class PlaylistData(
    val id: String? = null,
    val type: String,
    val url: String? = null,
    val name: String? = null,
    val xtreamServer: String? = null,
    val xtreamUsername: String? = null,
    val xtreamPassword: String? = null,
    val dbPlaylistId: String? = null
)
