/*
 * Fetches up to 20 trending movies for a playlist id from a service whose base URL a system
 * property can override.
 */
package com.solderel.tv.screens.movies

import kotlin.io.use
import okhttp3.Request

private suspend fun MoviesViewModel.fetchTrendingFromDbId(dbId: String): List<Movie> {
    return try {
        val url = "${System.getProperty("solderel.playlistService", "https://api.playlist-service.example")}/api/playlists/$dbId/trending-movies?limit=20"
        val req = Request.Builder().url(url).header("User-Agent", "SampleIPTV-AndroidTV/1.0").build()
        // A failed status, a missing body or any thrown error returns an empty list.
        val body = http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null } ?: return emptyList()
        parseTrendingArray(body)
    } catch (e: Exception) { emptyList() }
}
