package com.solderel.tv.screens

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solderel.tv.lib.I18n
import com.solderel.tv.screens.series.MEDIA_LOOKUP
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val posterHttp = OkHttpClient()

/**
 * Poster URL for a title from the media lookup (the same api/tmdb the series details use);
 * null when nothing is found or the lookup fails. [type] "series" asks for tv, else movie.
 */
suspend fun fetchTMDBPoster(name: String, type: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        val lang = I18n.currentLang
        val url = MEDIA_LOOKUP + "/api/tmdb?title=" + URLEncoder.encode(name, "UTF-8") +
            "&type=" + (if (type == "series") "tv" else "movie") + "&lang=" + lang + "-" + lang.uppercase()
        val json = posterHttp.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() }
        val data = JsonParser.parseString(json ?: return@runCatching null) as? JsonObject
        listOf("poster", "posterUrl", "posterPath").firstNotNullOfOrNull { k ->
            data?.get(k)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
        }
    }.getOrNull()
}
