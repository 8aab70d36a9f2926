/*
 * Fetches a series' seasons and episodes from an Xtream player API, then overview, genre, rating,
 * trailer and cast from a title-lookup service, and writes the results into Compose state holders.
 * The Xtream phase runs only when the active playlist has a server, username and password. It
 * clears loadingEpisodes on every path. The lookup phase always runs afterward and fills only
 * states that are still null or empty, so values the Xtream phase already set take priority. Both
 * HTTP calls block the calling coroutine, and state writes are switched to Dispatchers.Main.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.net.URLEncoder

/** Loads Xtream series detail (seasons/episodes) and TMDB overview/cast. */
suspend fun loadSeriesDetail(
    prefs: AppPreferences,
    series: SeriesItem,
    description: MutableState<String?>,
    genre: MutableState<String?>,
    backdropUrl: MutableState<String?>,
    tmdbRating: MutableState<String?>,
    seasons: MutableState<List<SeriesSeason>>,
    activeSeason: MutableState<SeriesSeason?>,
    loadingEpisodes: MutableState<Boolean>,
    trailerUrl: MutableState<String?>,
    tmdbCast: MutableState<List<CastMember>>,
) {
    // Uses the playlist at the active index, falls back to getPlaylist() when that index is out of
    // range, then passes the result through resolvePlaylistForDetail.
    val playlist0 = (prefs.getAllPlaylists().getOrNull(prefs.getActivePlaylistIndex())
        ?: prefs.getPlaylist())?.let { resolvePlaylistForDetail(it) }
    // Without credentials only the loading flag is cleared; the lookup phase below still runs.
    if (playlist0?.xtreamServer == null || playlist0.xtreamUsername == null || playlist0.xtreamPassword == null) {
        withContext(Dispatchers.Main) { loadingEpisodes.value = false }
    } else {
        try {
            val infoUrl = playlist0.xtreamServer + "/player_api.php?username=" + URLEncoder.encode(playlist0.xtreamUsername, "UTF-8") +
                "&password=" + URLEncoder.encode(playlist0.xtreamPassword, "UTF-8") + "&action=get_series_info&series_id=" + series.id
            val request = Request.Builder().url(infoUrl).header("User-Agent", "TiviMate/4.7.2 (Linux;Android 13)").build()
            // A missing body becomes an empty string, so root ends up null and an empty season
            // list is published.
            val body = http.newCall(request).execute().use { it.body?.string() ?: "" }
            val root: JsonObject? = gson.fromJson(body, JsonObject::class.java)
            val info = root?.getAsJsonObject("info")
            // Keeps a value only if it is non-blank and starts with "http", so "/img/a.jpg" yields
            // null and the next fallback is tried.
            fun IncludeHttp(v: String?): String? = if (v.isNullOrBlank()) null else if (v.startsWith("http")) v else null
            var poster = IncludeHttp(info?.str("poster")) ?: IncludeHttp(info?.str("cover_big")) ?: IncludeHttp(info?.str("cover")) ?: series.poster
            if (info != null) {
                // Each field is written only when it is still null, so values the caller already
                // placed in state are kept.
                if (description.value == null) description.value = info.str("plot")
                if (genre.value == null) genre.value = info.str("genre")
                if (backdropUrl.value == null) backdropUrl.value = info.str("backdrop_path") ?: info.str("cover_big")
                if (tmdbRating.value == null) tmdbRating.value = info.str("rating")
            }
            val episodesObj = root?.getAsJsonObject("episodes")
            val seasonsArr = root?.getAsJsonArray("seasons")
            val seasonMap = LinkedHashMap<Int, MutableList<SeriesEpisode>>()
            val seasonCovers = LinkedHashMap<Int?, String?>()
            var ai = 0
            // The index is advanced before any continue, so entries without season_number are
            // skipped and the loop cannot stall. Each season cover falls back from cover to
            // cover_big to poster.
            while (seasonsArr != null && ai < seasonsArr.size()) {
                val s = seasonsArr.get(ai++).asJsonObject ?: continue
                val sn = s.get("season_number")?.asInt ?: continue
                var cover = IncludeHttp(s.str("cover"))
                if (cover == null) cover = IncludeHttp(s.str("cover_big"))
                if (cover == null) cover = poster
                seasonCovers.put(sn, cover)
            }
            val keys = episodesObj?.keySet()?.toList() ?: emptyList()
            var ki = 0
            while (ki < keys.size) {
                val sk = keys[ki++]
                // Episode groups are keyed by season number as text, and non-numeric keys are
                // skipped.
                val num = sk.toIntOrNull() ?: continue
                val arr = episodesObj?.get(sk)?.asJsonArray ?: continue
                val eps = ArrayList<SeriesEpisode>()
                var i = 0
                while (i < arr.size()) {
                    val e = arr.get(i++).asJsonObject ?: continue
                    // The id falls back to episode_num, and entries with neither are dropped. A
                    // missing episode_num becomes 0, which sorts first.
                    val epId = e.get("id")?.asString ?: e.get("episode_num")?.asString ?: continue
                    val epNum = e.get("episode_num")?.asInt ?: 0
                    val title = e.str("title") ?: e.str("name") ?: ("Episode " + epNum)
                    val ext = e.str("container_extension") ?: "mkv"
                    val eUrl = playlist0.xtreamServer + "/series/" + playlist0.xtreamUsername + "/" + playlist0.xtreamPassword + "/" + epId + "." + ext
                    var epCover: String? = null
                    // The info field is first read as JSON text. If no image comes from that, it
                    // is read as a nested object.
                    val infoStr = e.str("info")
                    if (infoStr != null) {
                        try {
                            val epInfo = gson.fromJson(infoStr, JsonObject::class.java)
                            epCover = epInfo?.str("movie_image")
                        } catch (ex: Exception) {}
                    }
                    if (epCover == null) epCover = e.getAsJsonObject("info")?.str("movie_image")
                    epCover = IncludeHttp(epCover)
                    val infoObj = e.getAsJsonObject("info")
                    val durationSecsStr = infoObj?.str("duration_secs")
                    val durationRaw = infoObj?.str("duration")
                    // duration_secs wins, then duration via parseDuration, else 0.
                    val durSecs = durationSecsStr?.toLongOrNull() ?: durationRaw?.let { parseDuration(it) } ?: 0L
                    eps.add(SeriesEpisode(epId, title, eUrl, epCover, durSecs, epNum, num, ext))
                }
                if (eps.size > 1) {
                    eps.sortBy { it.episodeNum }
                }
                // Keys "1" and "01" both map to season 1, so their episodes are appended to one
                // list. Each group is sorted on its own, and the merged list is not re-sorted.
                val existing0 = seasonMap[num] ?: ArrayList<SeriesEpisode>()
                seasonMap[num] = existing0
                existing0.addAll(eps)
            }
            // Seasons are ordered numerically regardless of JSON key order.
            val nums = seasonMap.keys.sorted()
            val seasonList = ArrayList<SeriesSeason>()
            var si = 0
            while (si < nums.size) {
                val num = nums[si]
                val eps0 = seasonMap[num] ?: emptyList<SeriesEpisode>()
                seasonList.add(SeriesSeason(num, seasonCovers[num] ?: poster, eps0, I18n.t("series.detail.season") + " " + num))
                si += 1
            }
            withContext(Dispatchers.Main) {
                seasons.value = seasonList
                // activeSeason is left untouched when no season was parsed.
                if (seasonList.isNotEmpty()) activeSeason.value = seasonList[0]
                loadingEpisodes.value = false
            }
        } catch (err: Exception) {
            // Any network or parse error leaves seasons unchanged and only ends the loading state.
            withContext(Dispatchers.Main) { loadingEpisodes.value = false }
        }
    }
    try {
        val language = prefs.getLanguage() ?: "de"
        // Strips a trailing season marker and everything after it, e.g. "Dark Staffel 2 HD"
        // becomes "Dark" and "Lost S01" becomes "Lost".
        val clean = series.name.replace(Regex("(?i)\\s+(S\\d+|Staffel\\s*\\d+)\\b.*$"), "").trim()
        val q = URLEncoder.encode(clean, "UTF-8")
        // A null or blank year sends an empty year parameter.
        val yearHint = series.year?.let { if (it.isNotBlank()) it else null } ?: ""
        // The language code is doubled into a locale, e.g. "de" gives "de-DE".
        val tmdbUrl = MEDIA_LOOKUP + "/api/tmdb?title=" + q + "&type=tv&lang=" + language + "-" + language.uppercase() + "&year=" + yearHint
        val request = Request.Builder().url(tmdbUrl).build()
        // A null body returns without touching any state.
        val json = http.newCall(request).execute().use { it.body?.string() } ?: return
        val data = gson.fromJson(json, JsonObject::class.java) ?: return
        val overview = data.str("overview")
        val genres = data.getAsJsonArray("genres")
        var genreStr: String? = null
        if (genres != null) {
            val out = ArrayList<String>()
            var gi = 0
            while (gi < genres.size()) {
                // Null genre entries are skipped. An empty array yields "" rather than null, so it
                // would still fill an empty genre.
                if (!genres.get(gi).isJsonNull) out.add(genres.get(gi).asString)
                gi += 1
            }
            genreStr = out.joinToString(", ")
        } else {
            genreStr = data.str("genre")
        }
        val trailerKeyStr = data.str("trailerKey")
        val castArr = data.getAsJsonArray("cast")
        val castList = ArrayList<CastMember>()
        var ci = 0
        // Reads at most the first 12 array entries, and skipped entries count toward that limit.
        while (castArr != null && ci < castArr.size() && ci < 12) {
            val c = castArr.get(ci++).asJsonObject ?: continue
            val cName = c.str("name") ?: continue
            val cIdRaw = c.get("id")
            // A missing or JSON-null id becomes 0.
            val cId = if (cIdRaw == null || cIdRaw.isJsonNull) 0 else cIdRaw.asInt
            val cCharStr = c.str("character")
            val cCharOut = if (cCharStr == null) "" else cCharStr
            castList.add(CastMember(cId, cName, cCharOut, c.str("profilePath")))
        }
        // Fills only values the Xtream phase and the caller left empty.
        withContext(Dispatchers.Main) {
            if (description.value == null) description.value = overview
            if (genre.value == null) genre.value = genreStr
            // The trailer key becomes a YouTube watch URL.
            if (trailerUrl.value == null) trailerUrl.value = trailerKeyStr?.let { "https://www.youtube.com/watch?v=$it" }
            if (tmdbRating.value == null) tmdbRating.value = data.str("rating")
            if (tmdbCast.value.isEmpty()) tmdbCast.value = castList
        }
    } catch (err: Exception) {}
}
