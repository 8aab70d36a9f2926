/*
 * Builds a get_live_streams request URL with URL-encoded credentials and runs it synchronously on
 * the model's HTTP client. It parses the body as a JSON array of objects and turns at most the
 * first 300 into Channel values. Each playback URL is assembled from the server, user, pass and
 * stream id.
 */
package com.solderel.tv.screens.tvguide

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.solderel.tv.data.model.Channel
import okhttp3.Request
import java.net.URLEncoder
import java.lang.reflect.Type

/**
 * Returns null both for an absent key and for an explicit JSON null. A nested object or array
 * makes asString throw, which the catch below turns into an empty list.
 */
private fun JsonObject.strOrNull(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

/**
 * Fetches up to 300 live streams from the Xtream API and maps them to channels.
 * Entries without a stream id or name are skipped; any failure yields an empty list.
 */
suspend fun fetchChannelsFromApiBlock(
    model: TVGuideViewModel,
    server: String,
    user: String,
    pass: String,
): List<Channel> {
    return try {
        val url = server.trimEnd(*charArrayOf()) + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8") + "&password=" +
            URLEncoder.encode(pass, "UTF-8") + "&action=get_live_streams"
        val json = model.httpClient.newCall(Request.Builder().url(url).build()).execute().body?.string()
            ?: return emptyList()
        // The anonymous subclass keeps the element type at runtime, so Gson builds JsonObject
        // elements instead of untyped maps.
        val type: Type = object : TypeToken<List<JsonObject>>() {}.type
        val items: List<JsonObject> = model.gson.fromJson(json, type) ?: return emptyList()
        // The cap applies before filtering, so if 10 of the first 300 lack a stream id, 290
        // channels come back.
        items.take(300).mapNotNull { obj ->
            val streamId = obj.strOrNull("stream_id") ?: return@mapNotNull null
            val name = obj.strOrNull("name") ?: return@mapNotNull null
            val icon = obj.strOrNull("stream_icon")
            val streamUrl = "$server/live/$user/$pass/$streamId"
            // Category id stays null when the field is absent or null.
            Channel(streamId, name, streamUrl, icon, obj.strOrNull("category_id"))
        }
    } catch (e: Exception) {
        // Network, body and parse errors all end here, so callers cannot tell a failure from an
        // empty feed.
        emptyList()
    }
}
