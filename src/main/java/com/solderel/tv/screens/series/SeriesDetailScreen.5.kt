package com.solderel.tv.screens.series

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ErrorResult
import coil.request.ImageRequest
import com.google.gson.JsonObject
import com.solderel.tv.data.model.PlaylistData
import java.net.URI
import java.net.URLDecoder

// ── M3U URL → Xtream credential parser ──────────────

private fun parseXtreamFromM3UUrlDetail(url: String): Triple<String, String, String>? {
    return try {
        val uri = URI(url)
        // Only Xtream-style get.php links carry credentials; a malformed URL makes URI throw,
        // which also yields null.
        if (!url.contains("get.php")) return null
        val query = uri.query ?: return null
        val params = query.split("&").associate { param ->
            val idx = param.indexOf('=')
            // A parameter without '=' maps to an empty value; when a key repeats, the last
            // occurrence wins.
            if (idx < 0) param to "" else param.substring(0, idx) to URLDecoder.decode(param.substring(idx + 1), "UTF-8")
        }
        val username = params["username"] ?: return null
        val password = params["password"] ?: return null
        val port = if (uri.port != -1) ":${uri.port}" else ""
        val server = "${uri.scheme}://${uri.host}$port"
        Triple(server, username, password)
    } catch (e: Exception) { null }
}

internal fun resolvePlaylistForDetail(pl: PlaylistData): PlaylistData {
    // Playlists already in Xtream form, or without a URL or credentials, are returned unchanged.
    if (pl.type == "xtream" || pl.xtreamServer != null) return pl
    val url = pl.url ?: return pl
    val creds = parseXtreamFromM3UUrlDetail(url) ?: return pl
    return pl.copy(type = "xtream", xtreamServer = creds.first, xtreamUsername = creds.second, xtreamPassword = creds.third)
}

private fun formatDurSecs(secs: Long): String {
    // 3725 gives "1:02:05"; 125 gives "2:05", with no hour field under an hour.
    val h = secs / 3600; val m = (secs % 3600) / 60; val s = secs % 60
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
    else "$m:${s.toString().padStart(2, '0')}"
}

internal fun parseDuration(s: String): Long {
    return try {
        // "1:02:05" gives 3725 seconds; any non-numeric part, or more than three parts, gives 0.
        val parts = s.split(":").map { it.trim().toLong() }
        when (parts.size) {
            1 -> parts[0]
            2 -> parts[0] * 60 + parts[1]
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            else -> 0L
        }
    } catch (_: Exception) { 0L }
}

/** Reads a string member, or null when it is missing, JSON null or not readable as a string */
internal fun JsonObject.str(k: String): String? =
    try { get(k)?.takeIf { !it.isJsonNull }?.asString } catch (_: Exception) { null }

/**
 * Attempts a list of image URLs in order; advances to the next URL whenever
 * the current one errors.
 */
@Composable
private fun FallbackAsyncImage(
    urls: List<String?>,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    val context = LocalContext.current
    // Drop null/blank entries and duplicates while preserving order
    val validUrls = remember(urls) { urls.filterNotNull().filter { it.isNotBlank() }.distinct() }
    // The index restarts at the first URL whenever the filtered list changes.
    var idx by remember(validUrls) { mutableIntStateOf(0) }
    // An empty list renders nothing, not even a placeholder.
    val url = validUrls.getOrNull(idx) ?: return   // null → nothing to show
    val request = remember(url) {
        ImageRequest.Builder(context)
            .data(url)
            .listener(object : ImageRequest.Listener {
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    // Stops at the last URL, so when every URL fails the last error stays shown.
                    if (idx < validUrls.lastIndex) idx++
                }
            })
            .build()
    }
    AsyncImage(model = request, contentDescription = null, contentScale = contentScale, modifier = modifier)
}

internal fun setSeasonsList(seasons: androidx.compose.runtime.MutableState<List<SeriesSeason>>, value: List<SeriesSeason>) { seasons.value = value }
internal fun setSelectedSeason(selectedSeason: androidx.compose.runtime.MutableState<SeriesSeason?>, value: SeriesSeason) { selectedSeason.value = value }
internal fun setPlotText(plot: androidx.compose.runtime.MutableState<String?>, value: String?) { plot.value = value }
internal fun setTitleText(titleText: androidx.compose.runtime.MutableState<String>, value: String) { titleText.value = value }
internal fun setCastList(castList: androidx.compose.runtime.MutableState<List<CastMember>>, value: List<CastMember>) { castList.value = value }
internal fun setYearText(yearText: androidx.compose.runtime.MutableState<String>, value: String) { yearText.value = value }
internal fun setGenreText(genreText: androidx.compose.runtime.MutableState<String>, value: String) { genreText.value = value }
internal fun setRatingText(ratingText: androidx.compose.runtime.MutableState<String>, value: String) { ratingText.value = value }
private fun setProgressMap(progressMap: androidx.compose.runtime.MutableState<Map<String, Pair<Long, Long>>>, value: Map<String, Pair<Long, Long>>) { progressMap.value = value }
