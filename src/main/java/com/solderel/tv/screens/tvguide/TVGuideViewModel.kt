/*
 * Builds the TV guide's channel list for one playlist, attaches program listings, and publishes
 * everything through a single StateFlow of TVGuideUiState. At start-up, and again on each later
 * playlist change, switch or retry, loadChannels clears the state and resolves Xtream credentials,
 * either stored or parsed from a get.php URL. It takes channels from a disk cache under a day old
 * or from the Xtream live-streams API, puts favorites first, then loads the EPG. Xtream playlists
 * try XmltvEpgRepo first and fall back to batched per-stream short-EPG calls, while m3u playlists
 * read an XMLTV URL from the playlist header and parse that file with regexes. Every EPG source
 * files its entries under the stream id taken from the channel URL, or under the channel id when
 * there is none.
 */
package com.solderel.tv.screens.tvguide

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.solderel.tv.data.api.IptvHttpClient
import com.solderel.tv.data.api.XmltvEpgRepo
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import okhttp3.Request

class TVGuideViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = AppPreferences(application)
    internal val gson = Gson()
    internal val httpClient = IptvHttpClient.instance

    /**
     * Single source of truth for the screen; every method changes it only through update with
     * copy, so concurrent writers never lose each other's fields.
     */
    private val _uiState = MutableStateFlow(TVGuideUiState())
    val uiState: StateFlow<TVGuideUiState> = _uiState.asStateFlow()

    /**
     * Holds the latest load started by init, switchGuidePlaylist or retry, so the next one can
     * cancel it and wait for it before loading again.
     */
    private var loadJob: Job? = null

    /**
     * Shared formatter for Xtream short-EPG times, read as UTC; parseEpgDate locks on it because
     * fetchEpgForStream calls run in parallel.
     */
    private val epgDateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    init {
        loadJob = viewModelScope.launch {
            val playlists = prefs.getAllPlaylists()
            val activeIdx = prefs.getActivePlaylistIndex()
            // Clamps the stored index into the playlist range; with an empty list, size - 1 is -1,
            // coerceAtLeast(0) makes the upper bound 0, and the index becomes 0.
            _uiState.update { it.copy(allPlaylists = playlists, guidePlaylistIndex = activeIdx.coerceIn(0, (playlists.size - 1).coerceAtLeast(0))) }
            loadChannels()
        }
        viewModelScope.launch {
            // Skip the first emission (initial state replay), then reload on real changes
            prefs.playlistFlow.drop(1).collectLatest { pl ->
                if (pl != null) {
                    // collectLatest cancels a reload still running for an older emission, so only
                    // the newest playlist finishes loading.
                    _uiState.update { it.copy(allPlaylists = prefs.getAllPlaylists()) }
                    loadChannels(pl)
                }
            }
        }
        viewModelScope.launch {
            // Refreshes nowMs once a minute so the screen can move its "now" marker without
            // reloading anything.
            while (isActive) {
                delay(60_000)
                _uiState.update { it.copy(nowMs = System.currentTimeMillis()) }
            }
        }
        viewModelScope.launch {
            // Mirrors the stored EPG shift into state, so adjustEpgShift only has to write the
            // preference.
            prefs.epgShiftFlow.collect { shift ->
                _uiState.update { it.copy(epgShiftMinutes = shift) }
            }
        }
    }

    internal suspend fun loadChannels(customPlaylist: PlaylistData? = null) {
        // Clears channels and EPG first, so a failed or cancelled load never leaves the previous
        // playlist's data on screen.
        _uiState.update {
            it.copy(isLoadingChannels = true, channels = emptyList(), epgMap = emptyMap(), epgLoadedCount = 0,
                epgStatus = "", error = null)
        }
        try {
            val pl = customPlaylist ?: prefs.getPlaylist()
            if (pl == null) {
                _uiState.update { it.copy(isLoadingChannels = false, error = "NO_PLAYLIST") }
                return
            }
            
            val currentUrl = pl.url
            val (server, username, password) = extractXtream(pl)

            var allChannels: List<Channel>
            when {
                // Xtream path: a cached list is used as is, and the API is called only on a cache
                // miss; an empty API result ends the load with NO_CHANNELS.
                server != null && username != null && password != null -> {
                    val cacheKey = buildCacheKey(server, username)
                    val cached = loadDiskCache(cacheKey)
                    if (cached != null) {
                        allChannels = cached.take(300)
                    } else {
                        _uiState.update { it.copy(epgStatus = I18n.t("guide.loadingChannels")) }
                        allChannels = fetchChannelsFromApi(server, username, password)
                        if (allChannels.isEmpty()) {
                            _uiState.update { it.copy(isLoadingChannels = false, error = "NO_CHANNELS") }
                            return
                        }
                    }
                }
                // m3u playlists are only read from the disk cache here; without a cached list the
                // load stops with NO_CHANNELS.
                pl.type == "m3u" && !currentUrl.isNullOrBlank() -> {
                    val cacheKey = buildCacheKeyFromUrl(currentUrl)
                    val cached = loadDiskCache(cacheKey)
                    if (cached != null) { allChannels = cached.take(300) }
                    else { _uiState.update { it.copy(isLoadingChannels = false, error = "NO_CHANNELS") }; return }
                }
                else -> { _uiState.update { it.copy(isLoadingChannels = false, error = "NO_XTREAM") }; return }
            }

            // Sort by favorites
            val favIds = prefs.getFavorites()
            if (favIds.isNotEmpty()) {
                // sortedWith is stable, so favorites move to the front in their existing order and
                // the other channels keep their order behind them.
                allChannels = allChannels.sortedWith { a, b ->
                    val aFav = if (a.id in favIds) 0 else 1
                    val bFav = if (b.id in favIds) 0 else 1
                    aFav - bFav
                }
            }

            // Channels are published before the EPG is fetched, so the grid can show while
            // listings are still loading.
            _uiState.update { it.copy(isLoadingChannels = false, channels = allChannels, epgStatus = "") }

            // Fetch EPG
            val (srvToUse, userToUse, passToUse) = extractXtream(pl)
            val currUrl = pl.url
            // Picks the EPG source with the same credential rule that chose the channel source.
            if (srvToUse != null && userToUse != null && passToUse != null) {
                loadEpgXtream(allChannels, srvToUse, userToUse, passToUse)
            } else if (pl.type == "m3u" && !currUrl.isNullOrBlank()) {
                loadEpgXmltv(allChannels, currUrl)
            }
        } catch (e: Exception) {
            // Any failure during loading ends up here; the error shows the exception message, or
            // "ERR" when it has none.
            _uiState.update { it.copy(isLoadingChannels = false, error = e.message ?: "ERR") }
        }
    }

    private suspend fun loadEpgXtream(channels: List<Channel>, server: String, username: String, password: String) {
        _uiState.update { it.copy(isLoadingEpg = true, epgStatus = I18n.t("guide.loadingEpg")) }

        // ── Build display-name → channel.id map ──────────────────────────────
        val chNameToId = mutableMapOf<String, String>()
        channels.forEach { ch ->
            ch.id?.let {
                chNameToId[it] = it
                chNameToId[it.lowercase()] = it
                chNameToId[ch.name.lowercase().trim()] = it
            }
            val sid = extractStreamId(ch.url)
            ch.id?.let { if (sid != null) chNameToId[sid] = it }
        }

        System.currentTimeMillis()
        System.currentTimeMillis()

        // ── Warm up XMLTV cache ──────────────────────────────────────────────
        XmltvEpgRepo.ensure(server, username, password)

        // ── Try XMLTV first ───────────────────────────────────────────────────
        run {
            // Compile regexes once — reused inside the map lambda below
            val datePattern = Regex("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})")
            val offsetPattern = Regex("([+-])(\\d{2})(\\d{2})$")

            // Reads the first 14-digit run as a UTC time, then subtracts a trailing ±HHMM offset.
            // For example, a time part of 120000 followed by +0200 gives 10:00 UTC. A string
            // without 14 digits gives 0.
            fun toMillis(dateStr: String): Long {
                val m = datePattern.find(dateStr) ?: return 0L
                val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                cal.set(m.groupValues[1].toInt(), m.groupValues[2].toInt() - 1,
                    m.groupValues[3].toInt(), m.groupValues[4].toInt(),
                    m.groupValues[5].toInt(), m.groupValues[6].toInt())
                cal.set(Calendar.MILLISECOND, 0)
                var ms = cal.timeInMillis
                val om = offsetPattern.find(dateStr)
                if (om != null) {
                    // A "+" offset means local time is ahead of UTC, so the offset is subtracted;
                    // a "-" offset is added.
                    val sign = if (om.groupValues[1] == "+") -1L else 1L
                    ms += sign * (om.groupValues[2].toInt() * 3_600_000L + om.groupValues[3].toInt() * 60_000L)
                }
                return ms
            }

            // Look up every channel in the XMLTV cache.
            val tmpEpg = mutableMapOf<String, List<GuideEpgEntry>>()
            channels.forEach { ch ->
                val lookupEntries = XmltvEpgRepo.lookup(ch)
                if (lookupEntries != null) {
                    // Same key as the fallback and the m3u path, so the screen finds listings
                    // under one id whatever the source.
                    val programId = extractStreamId(ch.url) ?: ch.id
                    if (programId != null) {
                        tmpEpg[programId] = lookupEntries.map { e ->
                            GuideEpgEntry(e.title, toMillis(e.start), toMillis(e.end), e.description)
                        }
                    }
                }
            }

            // The per-stream fallback below runs only when the XMLTV lookup matched no channel at
            // all.
            if (tmpEpg.isNotEmpty()) {
                _uiState.update {
                    it.copy(epgMap = tmpEpg, epgLoadedCount = tmpEpg.size, isLoadingEpg = false, epgStatus = "")
                }
                return   // ← EPG loaded from XMLTV — done!
            }
        }

        // ── Fallback: per-stream Xtream API (works for channels not in XMLTV) ─
        // Limit to first 80 channels.
        val toFetch = channels.take(80)
        var done = 0
        val tmpEpg = mutableMapOf<String, List<GuideEpgEntry>>()

        // 80 channels in groups of 5 make 16 rounds of at most 5 parallel requests; coroutineScope
        // waits for a whole group before the next one starts.
        toFetch.chunked(5).forEach { batch ->
            val results = coroutineScope {
                batch.map { ch ->
                    async(Dispatchers.IO) {
                        // A channel with neither a URL stream id nor an id gives null and is not
                        // counted.
                        val sid = extractStreamId(ch.url) ?: ch.id ?: return@async null
                        sid to fetchEpgForStream(server, username, password, sid)
                    }
                }.awaitAll()
            }
            // done counts each fetched stream, including ones that came back with an empty list.
            results.forEach { r -> if (r != null) { tmpEpg[r.first] = r.second; done++ } }
            // toMap publishes a snapshot, so later additions to tmpEpg never change a state
            // already emitted.
            _uiState.update { it.copy(epgMap = tmpEpg.toMap(), epgLoadedCount = done) }
        }
        val finalMsg = if (tmpEpg.isEmpty()) I18n.t("guide.noXmltvMatches") else ""
        _uiState.update {
            it.copy(epgMap = tmpEpg.toMap(), epgLoadedCount = done, isLoadingEpg = false, epgStatus = finalMsg)
        }
        // The "no matches" status shows for 5 seconds and is then cleared.
        if (finalMsg.isNotEmpty()) {
            delay(5000)
            _uiState.update { it.copy(epgStatus = "") }
        }
    }

    private suspend fun loadEpgXmltv(channels: List<Channel>, m3uUrl: String) {
        // Step 1: find XMLTV URL
        _uiState.update { it.copy(isLoadingEpg = true, epgStatus = I18n.t("guide.searchingEpgUrl")) }
        // Network read runs on the IO dispatcher; a null result means no header URL was found or
        // the request failed.
        val xmltvUrl = withContext(Dispatchers.IO) { fetchM3UHeaderEpgUrl(m3uUrl) }
        if (xmltvUrl == null) {
            _uiState.update { it.copy(isLoadingEpg = false, epgStatus = I18n.t("guide.noEpgUrl")) }
            delay(5000); _uiState.update { it.copy(epgStatus = "") }; return
        }

        // Step 2: download + parse
        _uiState.update { it.copy(epgStatus = I18n.t("guide.loadingXmltvEpg")) }

        // Maps every way a programme's channel attribute may name a channel: the id, its lowercase
        // form, the trimmed lowercase name, and the tvg-id.
        val tvgIdToChId = mutableMapOf<String, String>()
        channels.forEach { ch ->
            ch.id?.let {
                // Filed under the URL's stream id like loadEpgXtream, the key the screen reads by.
                val key = extractStreamId(ch.url) ?: it
                tvgIdToChId[it] = key
                tvgIdToChId[it.lowercase()] = key
                tvgIdToChId[ch.name.lowercase().trim()] = key
                ch.epgId?.let { tvg -> tvgIdToChId[tvg] = key }   // the entry's tvg-id
            }
        }

        // Keeps only programmes overlapping the window from 30 minutes before now to 4 hours after
        // now.
        val windowStart = System.currentTimeMillis() - 30 * 60_000L
        val windowEnd   = System.currentTimeMillis() + 4 * 3_600_000L

        val epgData = withContext(Dispatchers.IO) {
            loadXmltvEpg(xmltvUrl, tvgIdToChId, windowStart, windowEnd)
        }
        val count = epgData.size
        val msg = if (epgData.isEmpty()) I18n.t("guide.noXmltvMatches") else ""
        _uiState.update {
            it.copy(epgMap = epgData, epgLoadedCount = count, isLoadingEpg = false, epgStatus = msg)
        }
        if (msg.isNotEmpty()) {
            delay(3000)
            _uiState.update { it.copy(epgStatus = "") }
        }
    }

    private fun fetchM3UHeaderEpgUrl(m3uUrl: String): String? {
        return try {
            // Asks for only the first 2049 bytes, where the playlist header sits. The regex also
            // searches no more than 3000 characters, even if the server ignores the range.
            val req = Request.Builder().url(m3uUrl).header("Range", "bytes=0-2048").build()
            val text = httpClient.newCall(req).execute().body?.string() ?: return null
            // Accepts both url-tvg="…" and x-tvg-url="…" in any letter case and returns the
            // trimmed quoted value.
            Regex("""(?:url-tvg|x-tvg-url)\s*=\s*"([^"]+)"""", RegexOption.IGNORE_CASE)
                .find(text.take(3000))?.groupValues?.getOrNull(1)?.trim()
        } catch (_: Exception) { null }
    }

    fun loadXmltvEpg(
        xmltvUrl: String, tvgIdToChId: Map<String, String>,
        windowStart: Long, windowEnd: Long
    ): Map<String, List<GuideEpgEntry>> {
        val result = mutableMapOf<String, MutableList<GuideEpgEntry>>()
        return try {
            val req = Request.Builder().url(xmltvUrl).build()
            val xml = httpClient.newCall(req).execute().body?.string() ?: return emptyMap()
            // Bodies under 1000 characters, or with neither a programme nor a tv tag, are treated
            // as having no guide.
            if (xml.length < 1000 || (!xml.contains("<programme") && !xml.contains("<tv"))) return emptyMap()
            
            // The attributes must appear in the order start, stop, channel; programme tags in any
            // other order are not matched.
            val progPat = Pattern.compile("""<programme\s[^>]*start="([^"]+)"[^>]*stop="([^"]+)"[^>]*channel="([^"]+)"[^>]*>([\s\S]*?)</programme>""")
            val progMatcher = progPat.matcher(xml)
            while (progMatcher.find()) {
                val startStr = progMatcher.group(1) ?: continue
                val stopStr  = progMatcher.group(2) ?: continue
                val tvgId    = progMatcher.group(3) ?: continue
                val inner    = progMatcher.group(4) ?: continue
                val startMs = parseXmltvDate(startStr)
                val stopMs  = parseXmltvDate(stopStr)
                // Overlap test: a programme ending exactly at windowStart, or starting exactly at
                // windowEnd, is left out.
                if (stopMs <= windowStart || startMs >= windowEnd) continue
                if (startMs == 0L || stopMs == 0L) continue // Skip programs with invalid dates
                // The exact channel attribute is tried first, then its lowercase form; programmes
                // for unknown channels are skipped.
                val chId = tvgIdToChId[tvgId] ?: tvgIdToChId[tvgId.lowercase()] ?: continue
                val titleMatch = Regex("""<title[^>]*>([^<]+)</title>""").find(inner)
                // A programme without a title is dropped, while the description is optional.
                val title = titleMatch?.groupValues?.getOrNull(1) ?: continue
                val desc = Regex("""<desc[^>]*>([^<]+)</desc>""").find(inner)?.groupValues?.getOrNull(1)
                
                val entry = GuideEpgEntry(
                    title = title.trim().replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">"),
                    startMs = startMs, endMs = stopMs, desc = desc?.trim()?.replace("&amp;", "&")?.replace("&lt;", "<")?.replace("&gt;", ">")
                )
                result.getOrPut(chId) { mutableListOf() }.add(entry)
            }
            // Each channel keeps its 8 earliest programmes in start order. If an exception occurs,
            // the catch returns the entries gathered so far, neither sorted nor cut down.
            result.mapValues { (_, programs) -> programs.sortedBy { it.startMs }.take(8).toMutableList() }
        } catch (_: Exception) { result }
    }

    private fun parseXmltvDate(s: String): Long {
        // Needs at least yyyyMMddHHmmss; anything shorter, or any parse error, gives 0, which the
        // caller skips.
        if (s.length < 14) return 0L
        return try {
            val clean = s.trim()
            val year   = clean.substring(0, 4).toInt()
            val month  = clean.substring(4, 6).toInt() - 1
            val day    = clean.substring(6, 8).toInt()
            val hour   = clean.substring(8, 10).toInt()
            val minute = clean.substring(10, 12).toInt()
            val second = clean.substring(12, 14).toInt()
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.set(year, month, day, hour, minute, second)
            cal.set(Calendar.MILLISECOND, 0)
            var ms = cal.timeInMillis
            val tzPart = clean.substring(14).trim()
            // Converts local time to UTC: with -0500, sign is -1, so 300 minutes are added and
            // midnight local time becomes 05:00 UTC.
            if (tzPart.length >= 5) {
                val sign = if (tzPart[0] == '-') -1 else 1
                val tzH  = tzPart.substring(1, 3).toInt()
                val tzM  = tzPart.substring(3, 5).toInt()
                ms -= sign * (tzH * 60 + tzM) * 60_000L
            }
            ms
        } catch (_: Exception) { 0L }
    }

    // ── Xtream API ─────────────────────────────────────────────────────────── 

    // Fetches the short EPG of one stream on the IO dispatcher.
    suspend fun fetchEpgForStream(
        server: String, user: String, pass: String, streamId: String
    ): List<GuideEpgEntry> = withContext(Dispatchers.IO) {
        try {
            // Credentials are URL-encoded; limit=8 matches the 8 entries kept per channel on the
            // XMLTV path.
            val idUrl = "${server.trimEnd('/')}/player_api.php" +
                "?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_short_epg&stream_id=$streamId&limit=8"
            val req = Request.Builder().url(idUrl).build()
            val body = httpClient.newCall(req).execute().body?.string() ?: return@withContext emptyList()
            val root = gson.fromJson(body, JsonObject::class.java)
            // A body without an epg_listings array, or any request or JSON failure, gives an empty
            // list.
            val arr = root.getAsJsonArray("epg_listings") ?: return@withContext emptyList()
            arr.mapNotNull { node ->
                try {
                    // title arrives Base64-encoded, start and end as plain text. b64Decode returns
                    // the input unchanged if decoding fails.
                    val start = node.asJsonObject["start"]?.asString ?: return@mapNotNull null
                    val end   = node.asJsonObject["end"]?.asString   ?: return@mapNotNull null
                    val title = b64Decode(node.asJsonObject["title"]?.asString ?: "?")
                    // An entry whose start or end cannot be parsed is dropped rather than placed
                    // at time 0.
                    val ms = parseEpgDate(start) ?: return@mapNotNull null
                    val me = parseEpgDate(end)   ?: return@mapNotNull null
                    GuideEpgEntry(title, ms, me)
                } catch (_: Exception) { null }
            }
        } catch (_: Exception) { emptyList() }
    }

    internal fun parseEpgDate(s: String): Long? = try {
        // Returns epoch milliseconds for a UTC time of the form yyyy-MM-dd HH:mm:ss, or null if it
        // does not parse.
        synchronized(epgDateFmt) { epgDateFmt.parse(s)?.time }
    } catch (_: Exception) { null }

    internal fun b64Decode(s: String): String = try {
        // Decodes with Base64.DEFAULT and builds the text with the platform default charset.
        String(Base64.decode(s, Base64.DEFAULT))
    } catch (_: Exception) { s }

    /**
     * Tries /live|movie|series/<a>/<b>/<digits> first, so /live/u/p/123.ts gives 123. Otherwise it
     * takes the trailing digits before an optional extension, so /456.m3u8 gives 456, and anything
     * else gives null.
     */
    fun extractStreamId(url: String?): String? {
        if (url.isNullOrBlank()) return null
        Regex("""/(?:live|movie|series)/[^/]+/[^/]+/(\d+)""").find(url)?.let { return it.groupValues[1] }
        Regex("""/(\d+)(?:\.\w+)?$""").find(url)?.let { return it.groupValues[1] }
        return null
    }

    private fun extractXtream(pl: PlaylistData): Triple<String?, String?, String?> {
        var server   = pl.xtreamServer
        var username = pl.xtreamUsername
        var password = pl.xtreamPassword
        // Credentials are parsed from the URL only when no server is stored and the URL is a
        // get.php link; a parse failure keeps the stored values.
        if (server.isNullOrBlank() && pl.url?.contains("get.php") == true) {
            try {
                val uri    = URI(pl.url)
                val params = uri.rawQuery?.split("&")?.associate {
                    val p = it.split("=", limit = 2)
                    // Keys and values are URL-decoded; a parameter without "=" gets an empty
                    // value, and a repeated key keeps its last value.
                    URLDecoder.decode(p[0], "UTF-8") to URLDecoder.decode(if (p.size > 1) p[1] else "", "UTF-8")
                } ?: emptyMap()
                // URI reports port -1 when none is given, so the port is added only when it is
                // explicit.
                server   = "${uri.scheme}://${uri.host}" + if (uri.port > 0) ":${uri.port}" else ""
                username = params["username"]
                password = params["password"]
            } catch (_: Exception) {}
        }
        return Triple(server, username, password)
    }

    private fun buildCacheKey(server: String, username: String): String =
        "ltv_v1_${server}_${username}".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
    private fun buildCacheKeyFromUrl(url: String): String =
        "ltvm3u_v1_${url.hashCode()}".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)

    // Reads the cached channel list if it is less than a day old
    private fun loadDiskCache(key: String): List<Channel>? {
        return try {
            // A cache entry is two files: <key>.json with the channel list and <key>_ts.txt with
            // the save time in epoch milliseconds.
            val f  = getApplication<Application>().filesDir.resolve("$key.json")
            val ts = getApplication<Application>().filesDir.resolve("${key}_ts.txt")
            if (!f.exists() || !ts.exists()) return null
            val savedAt = ts.readText().toLongOrNull() ?: return null
            // 24 * 60 * 60_000 is 86,400,000 ms, so entries older than one day count as a miss.
            if (System.currentTimeMillis() - savedAt > 24 * 60 * 60_000L) return null
            val type = object : TypeToken<List<Channel>>() {}.type
            BufferedReader(InputStreamReader(f.inputStream(), "UTF-8"), 8192).use { reader ->
                gson.fromJson<List<Channel>>(reader, type)
            }?.filter { ch -> ch.url?.let { "/movie/" !in it && "/series/" !in it } == true }?.take(300)
        } catch (_: Throwable) { null }
    }

    // Downloads channel list on IO thread
    private suspend fun fetchChannelsFromApi(server: String, username: String, password: String): List<Channel> =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder().url("${server.trimEnd('/')}/player_api.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}&action=get_live_streams").build()
                val text = httpClient.newCall(req).execute().body?.string() ?: return@withContext emptyList()
                // Any network or JSON failure returns an empty list, which loadChannels reports as
                // NO_CHANNELS.
                val arr = gson.fromJson(text, JsonArray::class.java) ?: return@withContext emptyList()
                val urlBase = "${server.trimEnd('/')}/live/$username/$password"
                arr.mapNotNull { node ->
                    val obj = node.asJsonObject
                    // Only entries whose stream_type is "live" become channels.
                    if (obj["stream_type"]?.asString != "live") return@mapNotNull null
                    val name = obj["name"]?.asString ?: return@mapNotNull null
                    // stream_id may come as a string or a number; entries without one, or without
                    // a name, are skipped.
                    val sId  = obj["stream_id"]?.asString ?: obj["stream_id"]?.asInt?.toString() ?: return@mapNotNull null
                    val logo = obj["stream_icon"]?.takeUnless { it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
                    // Builds the URL as /live/<user>/<pass>/<id>.ts, so extractStreamId later
                    // recovers the same id as the EPG key.
                    Channel(id = sId, name = name, logo = logo, url = "$urlBase/$sId.ts")
                }
            } catch (_: Throwable) { emptyList() }
        }

    // ── Public actions ────────────────────────────────────────────────────────

    fun toggleHideNoEpg() =
        _uiState.update { it.copy(hideNoEpg = !it.hideNoEpg) }

    /**
     * Writes only the preference; the epgShiftFlow collector in init carries the new value into
     * the state.
     */
    fun adjustEpgShift(deltaMin: Int) {
        viewModelScope.launch {
            val cur = prefs.getEpgShiftMinutes()
            prefs.setEpgShiftMinutes(cur + deltaMin)
        }
    }

    fun switchGuidePlaylist(index: Int) {
        // An index outside the list does nothing.
        val pl = _uiState.value.allPlaylists.getOrNull(index) ?: return
        _uiState.update { it.copy(guidePlaylistIndex = index) }
        val prev = loadJob
        // Waits for the previous load to be cancelled and finish before starting, so two loads
        // never write the state at once.
        loadJob = viewModelScope.launch { prev?.cancelAndJoin(); loadChannels(pl) }
    }

    fun retry() {
        val prev = loadJob
        // Calls loadChannels without a playlist, so it reloads the one returned by
        // prefs.getPlaylist().
        loadJob = viewModelScope.launch { prev?.cancelAndJoin(); loadChannels() }
    }
}
