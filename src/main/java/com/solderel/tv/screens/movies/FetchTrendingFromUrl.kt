/*
 * Fetches trending movies from a given URL, accepting either a JSON object with an items array or
 * a body that parseTrendingArray handles.
 */
package com.solderel.tv.screens.movies

import com.google.gson.JsonObject
import kotlin.io.use
import okhttp3.Request

private suspend fun MoviesViewModel.fetchTrendingFromUrl(url: String): List<Movie> {
    return try {
        val req = Request.Builder().url(url).header("User-Agent", "SampleIPTV-AndroidTV/1.0").build()
        val body = http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null } ?: return emptyList()
        // Invalid JSON becomes null, so the raw body is then tried with parseTrendingArray
        // instead.
        val json = try { gson.fromJson(body, JsonObject::class.java) } catch (_: Exception) { null }
        val items = json?.getAsJsonArray("items")
        if (items != null) parseTrendingJsonArray(items) else parseTrendingArray(body)
    } catch (e: Exception) { emptyList() }
}
