package com.solderel.tv.data.storage

/**
 * Every key helper reads currentPlaylistId, so changing it changes which stored keys are used.
 */
var currentProfileId: String = "default"

var currentPlaylistId: String = "default"

// ── Hilfsfunktionen für Favoriten / Watch-Keys ──────────────────────────────
// Bei aktiver Nicht-Default-Playlist enthält der Key zusätzlich die Playlist-ID.

fun profileFavKey(profileId: String): String {
    val lid = currentPlaylistId
    // Profile "a" with playlist "p1" gives tv_p_a_pl_p1_favorites; an empty or "default" playlist
    // leaves out the _pl_ part.
    return if (lid.isNotEmpty() && lid != "default") "tv_p_${profileId}_pl_${lid}_favorites"
           else "tv_p_${profileId}_favorites"
}
fun profileMovieFavKey(profileId: String): String {
    val lid = currentPlaylistId
    return if (lid.isNotEmpty() && lid != "default") "tv_p_${profileId}_pl_${lid}_movie_favs"
           else if (profileId == "default") "tv_movie_favs"
           else "tv_p_${profileId}_movie_favs"
}
fun profileSeriesFavKey(profileId: String): String {
    val lid = currentPlaylistId
    return if (lid.isNotEmpty() && lid != "default") "tv_p_${profileId}_pl_${lid}_series_favs"
           else if (profileId == "default") "tv_series_favs"
           else "tv_p_${profileId}_series_favs"
}
fun profileWatchKey(profileId: String, contentId: String): String {
    val lid = currentPlaylistId
    return if (lid.isNotEmpty() && lid != "default") "tv_p_${profileId}_pl_${lid}_watch_$contentId"
           else "tv_p_${profileId}_watch_$contentId"
}
