/*
 * Downloads playlist text with a synchronous OkHttp call on the view model's client.
 */
package com.solderel.tv.screens.movies

import okhttp3.Request

internal suspend fun MoviesViewModel.fetchPlaylistJson(url: String): String? {
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "SoldeRel-AndroidTV/1.0")
        .build()
    // use closes the response; a non-success status yields null.
    return http.newCall(request).execute().use { response ->
        if (response.isSuccessful) response.body?.string() else null
    }
}
