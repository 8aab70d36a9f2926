/*
 * Downloads an M3U playlist over OkHttp with a fixed User-Agent and passes the UTF-8 body stream
 * to parseM3UStream to build the movie list.
 */
package com.solderel.tv.screens.movies

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.io.use
import kotlin.text.Charsets
import okhttp3.Request

private suspend fun MoviesViewModel.fetchM3UMovies(url: String): List<Movie> {
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "IPTV Smarters Pro")
        .build()
    return http.newCall(request).execute().use { response ->
        val body = response.body ?: return emptyList()
        val reader = BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8))
        parseM3UStream(reader)
    }
}
