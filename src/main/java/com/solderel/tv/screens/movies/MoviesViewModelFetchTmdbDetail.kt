/*
 * Looks up movie details by building a query URL from the movie's name, year and the preferred
 * language, calling it over HTTP and parsing the response body. A non-success status, a missing
 * body or any exception yields an empty TmdbDetail.
 */
package com.solderel.tv.screens.movies

import java.net.URLEncoder

import okhttp3.Request

internal suspend fun MoviesViewModel.fetchTmdbDetail(movie: Movie): TmdbDetail {
    return try {
        val lang = prefs.getLanguage() ?: "de"
        val title = URLEncoder.encode(movie.name, "UTF-8")
        // A missing year is sent as an empty year parameter.
        val year = movie.year ?: ""
        val langUp = lang.uppercase()
        // The language is sent twice, so "de" becomes lang=de-DE. A system property can override
        // the base host.
        val url = "${System.getProperty("solderel.iptvPlayerApi", "https://api.iptv-player.example")}/api/tmdb?title=$title&type=movie&lang=$lang-$langUp&year=$year"
        val req = Request.Builder().url(url).header("User-Agent", "IptvPlayer-AndroidTV/1.0").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use TmdbDetail()
            parseTmdb(resp.body?.string() ?: return@use TmdbDetail())
        }
    } catch (_: Exception) { TmdbDetail() }
}
