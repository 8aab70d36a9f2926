/*
 * Requests get_short_epg for one stream with limit=4 and reads the epg_listings array from the
 * response object. Each listing becomes a GuideEpgEntry, with start and end times from the model's
 * parseEpgDate and title and description from b64Decode. The request runs synchronously on the
 * model's HTTP client.
 */
package com.solderel.tv.screens.tvguide

import com.google.gson.JsonObject
import okhttp3.Request
import java.net.URLEncoder

private fun JsonObject.strOrNull(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

/**
 * Fetches up to four short EPG listings for one stream. Titles and descriptions arrive
 * Base64-encoded; entries with missing fields or unparsable dates are skipped, and any
 * failure yields an empty list.
 */
suspend fun fetchEpgForStreamBlock(
    model: TVGuideViewModel,
    server: String,
    user: String,
    pass: String,
    streamId: String,
): List<GuideEpgEntry> {
    return try {
        val url = server.trimEnd(*charArrayOf()) + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8") + "&password=" +
            URLEncoder.encode(pass, "UTF-8") + "&action=get_short_epg&stream_id=" + streamId + "&limit=4"
        val json = model.httpClient.newCall(Request.Builder().url(url).build()).execute().body?.string()
            ?: return emptyList()
        // A response without epg_listings returns empty. If the key holds a non-array,
        // getAsJsonArray throws into the catch.
        val listings = model.gson.fromJson(json, JsonObject::class.java).getAsJsonArray("epg_listings")
            ?: return emptyList()
        // take(4) caps the result even if the server ignores limit. Filtering follows the cap, so
        // fewer than four entries may remain.
        listings.take(4).mapNotNull { element ->
            val obj = element.asJsonObject
            val title = obj.strOrNull("title") ?: return@mapNotNull null
            val start = obj.strOrNull("start") ?: return@mapNotNull null
            val end = obj.strOrNull("end") ?: return@mapNotNull null
            val description = obj.strOrNull("description")
            // Both times must parse, so a listing with either date unreadable is dropped.
            val startMs = model.parseEpgDate(start) ?: return@mapNotNull null
            val endMs = model.parseEpgDate(end) ?: return@mapNotNull null
            val decodedTitle = model.b64Decode(title)
            // The description is optional and is decoded only when present.
            GuideEpgEntry(decodedTitle, startMs, endMs, description?.let { model.b64Decode(it) })
        }
    } catch (e: Exception) {
        emptyList()
    }
}
