/*
 * Talks to an Xtream Codes style player_api.php endpoint through the shared IptvHttpClient,
 * building each request from the server, username and password held by the instance. Every network
 * call runs on Dispatchers.IO. Small responses are read into a String and parsed with one shared
 * Gson instance. The large channel, movie and series arrays are read element by element through a
 * JsonReader and handed to suspend callbacks. Movie entries are mapped to the screen-level Movie
 * type with playback URLs built from the same credentials, and VOD details come back either as raw
 * XtreamVodInfo or as TmdbDetail.
 */
package com.solderel.tv.data.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.model.XtreamAuthResponse
import com.solderel.tv.data.model.XtreamCategory
import com.solderel.tv.data.model.XtreamChannel
import com.solderel.tv.data.model.XtreamMovie
import com.solderel.tv.data.model.XtreamSeries
import com.solderel.tv.data.model.XtreamVodInfo
import com.solderel.tv.screens.movies.CastMember
import com.solderel.tv.screens.movies.Movie
import com.solderel.tv.screens.movies.TmdbDetail
import java.lang.reflect.Type
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Client für die Xtream Codes API.
 * Streaming JSON parsing: große Arrays (Channels, Movies, Series)
 * werden elementweise gelesen → kein riesiger String im Heap.
 */
class XtreamApi(
    server: String,
    val username: String,
    val password: String
) {
    // Server-Adresse ohne abschließende Slashes
    val server: String = server.trimEnd('/')

    /**
     * Missing Xtream fields on the playlist become empty strings, so construction never fails, and
     * requests are then sent to whatever URL those values produce.
     */
    constructor(playlist: PlaylistData) : this(
        playlist.xtreamServer ?: "",
        playlist.xtreamUsername ?: "",
        playlist.xtreamPassword ?: ""
    )

    /**
     * One Gson instance is reused by every parse in this class, and the HTTP client is the shared
     * IptvHttpClient instance.
     */
    private val gson = Gson()
    private val client = IptvHttpClient.instance

    companion object {
        /**
         * Fügt ".ts" an, wenn das letzte URL-Segment nur aus Ziffern besteht.
         */
        fun ensureTsExtension(url: String): String {
            // A URL whose last segment is /123 gets ".ts" appended, while /123.m3u8 stays
            // unchanged because of the dot. A URL without any '/' is tested as a whole.
            val lastSegment = url.substringAfterLast('/')
            return if (lastSegment.matches(Regex("^\\d+$"))) "$url.ts" else url
        }
    }

    /**
     * Username and password are URL-encoded, but action is inserted verbatim. Callers append extra
     * parameters such as category_id or vod_id after this string.
     */
    private fun baseUrl(action: String): String =
        "$server/player_api.php?username=${URLEncoder.encode(username, "UTF-8")}" +
            "&password=${URLEncoder.encode(password, "UTF-8")}&action=$action"

    /**
     * Reads the whole body into memory. A non-2xx status or a missing body throws, and use closes
     * the response on both the success and the failure path.
     */
    private suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}: $url")
            response.body?.string() ?: throw Exception("Leere Antwort von $url")
        }
    }

    /**
     * Unlike get, Gson reads straight from the body's character stream, so the JSON is never held
     * as one String. Parsing finishes inside use, before the response is closed. Callers guard a
     * null result with ?: emptyList().
     */
    private suspend fun <T> getStreamed(url: String, type: Type): T = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}: $url")
            val body = response.body ?: throw Exception("Leere Antwort von $url")
            gson.fromJson<T>(body.charStream(), type)
        }
    }

    // ─────────────────────────────────────────────────────────
    // STREAMING — elementweise Parsing, kein großer String im Heap
    // Callback wird pro geparstem Element aufgerufen.
    // ─────────────────────────────────────────────────────────

    /**
     * Streamt Filme elementweise. [onItem] wird pro geparstem XtreamMovie aufgerufen.
     * Gibt die Gesamtanzahl geparster Filme zurück.
     */
    suspend fun streamMovies(onItem: suspend (XtreamMovie) -> Unit): Int {
        // Delegates to streamArray. The returned count includes only non-null elements that were
        // passed to onItem.
        val url = baseUrl("get_vod_streams")
        return streamArray(url, XtreamMovie::class.java, onItem)
    }

    /**
     * Streamt Serien elementweise.
     */
    suspend fun streamSeries(onItem: suspend (XtreamSeries) -> Unit): Int {
        val url = baseUrl("get_series")
        return streamArray(url, XtreamSeries::class.java, onItem)
    }

    /**
     * Streamt Live-Channels elementweise.
     */
    suspend fun streamLiveChannels(onItem: suspend (XtreamChannel) -> Unit): Int {
        val url = baseUrl("get_live_streams")
        return streamArray(url, XtreamChannel::class.java, onItem)
    }

    /**
     * Parst ein JSON-Array elementweise aus dem Response-Stream.
     * Prüft beim ersten Token, ob es wirklich ein Array ist; sonst (z.B. Fehlerobjekt)
     * wird nichts geparst und 0 zurückgegeben.
     */
    private suspend fun <T> streamArray(
        url: String,
        elementType: Type,
        onItem: suspend (T) -> Unit
    ): Int = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}: $url")
            val body = response.body ?: throw Exception("Leere Antwort von $url")
            var count = 0
            JsonReader(body.charStream()).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Element direkt am Stream typisiert lesen
                        val item: T? = gson.fromJson(reader, elementType)
                        if (item != null) {
                            // onItem runs while the response is still open, so a slow callback
                            // keeps the connection and stream busy until it returns.
                            onItem(item)
                            count++
                        }
                    }
                    reader.endArray()
                }
            }
            count
        }
    }

    // ─────────────────────────────────────────────────────────
    // AUTH
    // ─────────────────────────────────────────────────────────

    suspend fun getAuth(): XtreamAuthResponse = withContext(Dispatchers.IO) {
        // Same query as baseUrl but without an action parameter, which asks the endpoint for
        // account and server info.
        val url = "$server/player_api.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        val json = get(url)
        // Re-reads exp_date separately so that expDate ends up as a String whether the server sent
        // a number or a string. If this extraction throws, the catch falls back to a plain Gson
        // parse.
        try {
            // exp_date auf String normalisieren
            val parsed = JsonParser.parseString(json).asJsonObject
                ?.getAsJsonObject("user_info")
                ?.get("exp_date")?.let { expEl ->
                    if (!expEl.isJsonNull && expEl.isJsonPrimitive) {
                        val prim = expEl.asJsonPrimitive
                        when {
                            // A numeric 12345 becomes "12345". asLong truncates any fractional
                            // part. A blank string, a JSON null or a non-primitive value yields
                            // null, and then the Gson-parsed value is kept unchanged.
                            prim.isNumber -> prim.asLong.toString()
                            else -> prim.asString.takeIf { it.isNotBlank() }
                        }
                    } else null
                }
            val result = gson.fromJson(json, XtreamAuthResponse::class.java)
            if (parsed != null && result.userInfo != null) {
                // Only userInfo.expDate is replaced; every other field comes from the normal Gson
                // parse.
                result.copy(userInfo = result.userInfo.copy(expDate = parsed))
            } else result
        } catch (e: Exception) {
            gson.fromJson(json, XtreamAuthResponse::class.java)
        }
    }

    // ─────────────────────────────────────────────────────────
    // LIVE TV
    // ─────────────────────────────────────────────────────────

    suspend fun getLiveCategories(): List<XtreamCategory> = withContext(Dispatchers.IO) {
        val url = baseUrl("get_live_categories")
        val json = get(url)
        val type = object : TypeToken<List<XtreamCategory>>() {}.type
        gson.fromJson(json, type) ?: emptyList()
    }

    suspend fun getLiveChannels(categoryId: String? = null): List<XtreamChannel> =
        withContext(Dispatchers.IO) {
            // category_id is appended without URL encoding, so it is sent exactly as given.
            val url = if (categoryId != null)
                "${baseUrl("get_live_streams")}&category_id=$categoryId"
            else
                baseUrl("get_live_streams")
            val type = object : TypeToken<List<XtreamChannel>>() {}.type
            getStreamed<List<XtreamChannel>>(url, type) ?: emptyList()
        }

    /**
     * Any failure, including network errors and HTTP errors, is turned into 0 rather than thrown.
     */
    suspend fun countLive(): Int = withContext(Dispatchers.IO) {
        try {
            val url = baseUrl("get_live_streams")
            countJsonArray(Request.Builder().url(url).build())
        } catch (e: Throwable) { 0 }
    }

    suspend fun countSeries(): Int = withContext(Dispatchers.IO) {
        try {
            val url = baseUrl("get_series")
            countJsonArray(Request.Builder().url(url).build())
        } catch (e: Throwable) { 0 }
    }

    /**
     * Zählt Elemente eines JSON-Arrays, ohne es zu verarbeiten.
     * Streaming: iteriert nur, zählt, überspringt jeden Wert — nie mehr als ein Element im Heap.
     */
    private fun countJsonArray(request: Request): Int {
        // The early returns inside use still close the response. skipValue discards a whole
        // element, including nested objects, without building it.
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return 0
            val body = response.body ?: return 0
            val reader = JsonReader(body.charStream())
            // A non-array body, such as an error object, counts as 0, as does an unsuccessful
            // status or a missing body.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) return 0
            reader.beginArray()
            var count = 0
            while (reader.hasNext()) {
                reader.skipValue()
                count++
            }
            reader.endArray()
            count
        }
    }

    // ─────────────────────────────────────────────────────────
    // VOD / MOVIES
    // ─────────────────────────────────────────────────────────

    suspend fun getMovieCategories(): List<XtreamCategory> = withContext(Dispatchers.IO) {
        val url = baseUrl("get_vod_categories")
        val json = get(url)
        val type = object : TypeToken<List<XtreamCategory>>() {}.type
        gson.fromJson(json, type) ?: emptyList()
    }

    /**
     * Alias of getMovieCategories; fetchCategories below is another one.
     */
    suspend fun getVodCategories(): List<XtreamCategory> = getMovieCategories()

    suspend fun fetchCategories(): List<XtreamCategory> = getMovieCategories()

    suspend fun getMovies(categoryId: String? = null): List<XtreamMovie> =
        withContext(Dispatchers.IO) {
            val url = if (categoryId != null)
                "${baseUrl("get_vod_streams")}&category_id=$categoryId"
            else
                baseUrl("get_vod_streams")
            val type = object : TypeToken<List<XtreamMovie>>() {}.type
            getStreamed<List<XtreamMovie>>(url, type) ?: emptyList()
        }

    suspend fun getVodStreams(): List<XtreamMovie> = getMovies()

    /**
     * Filme einer Kategorie als [Movie] (Kategorie = [categoryName]); [onBatch] bekommt die Liste
     * und ihre Größe, sofern sie nicht leer ist.
     */
    suspend fun streamMoviesByCategory(
        categoryId: String,
        categoryName: String,
        onBatch: suspend (List<Movie>, Int) -> Unit
    ): List<Movie> {
        // Entries with blank names are dropped. onBatch is called once with the full list and its
        // size, and only if the list is not empty.
        val movies = getMovies(categoryId).filter { it.name.isNotBlank() }.map { it.toMovie(categoryName) }
        if (movies.isNotEmpty()) onBatch(movies, movies.size)
        return movies
    }

    /**
     * Lädt alle Filme Kategorie für Kategorie ([catNameById]: category_id → Name); [onBatch]
     * bekommt jede nicht leere Kategorie und die bisherige Gesamtzahl. Gibt die Gesamtzahl zurück.
     */
    suspend fun streamAllMoviesByCategory(
        catNameById: Map<String, String>,
        server: String,
        user: String,
        pass: String,
        onBatch: suspend (List<Movie>, Int) -> Unit
    ): Int {
        var total = 0
        // Categories are fetched one after another in the map's iteration order. An exception from
        // getMovies is not caught here, so it ends the loop, and movies already reported through
        // onBatch stay reported.
        for ((catId, catName) in catNameById) {
            val movies = getMovies(catId).filter { it.name.isNotBlank() }
                .map { it.toMovie(catName, server.trimEnd('/'), user, pass) }
            if (movies.isEmpty()) continue
            total += movies.size
            // total is cumulative: categories with 3 and 5 movies produce onBatch calls with 3 and
            // then 8.
            onBatch(movies, total)
        }
        return total
    }

    /** Stream-URL `{server}/movie/{u}/{p}/{id}.{ext}`; fehlende Endung → "mkv", Rating "0" → null. */
    internal fun XtreamMovie.toMovie(
        category: String,
        srv: String = server,
        user: String = username,
        pass: String = password
    ): Movie {
        // A null or blank extension falls back to "mkv", so stream 42 becomes
        // …/movie/user/pass/42.mkv. containerExtension is still stored unchanged in the Movie.
        val ext = containerExtension?.takeIf { it.isNotBlank() } ?: "mkv"
        // year keeps the first four characters of added only if they are all digits, otherwise
        // null. rating "0" or "0.0" becomes null, while other values pass through as strings.
        return Movie(
            id = streamId.toString(),
            name = name,
            url = "$srv/movie/$user/$pass/$streamId.$ext",
            poster = streamIcon?.takeIf { it.isNotBlank() },
            year = added?.take(4)?.takeIf { it.all(Char::isDigit) },
            rating = rating?.takeIf { it != "0" && it != "0.0" },
            category = category,
            containerExtension = containerExtension,
            vodId = streamId.toString()
        )
    }

    /**
     * VOD-Info als Rohwerte (fehlend → "" bzw. 0); runtime in Minuten aus duration_secs oder
     * episode_run_time. Fehler werden an den Aufrufer weitergereicht.
     */
    suspend fun fetchVodInfo(vodId: String): XtreamVodInfo = withContext(Dispatchers.IO) {
        // A body that parses to nothing leaves root null. A missing or non-object "info" leaves
        // info null, and then every field falls back to "" and runtime to 0.
        val root = gson.fromJson(get("${baseUrl("get_vod_info")}&vod_id=$vodId"), JsonObject::class.java)
        val info = root?.get("info")?.takeIf { it.isJsonObject }?.asJsonObject
        // Returns the value of the first key that holds a non-blank primitive, so "plot" wins over
        // "description" and "cast" over "actors".
        fun str(vararg keys: String): String = keys.firstNotNullOfOrNull { k ->
            info?.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        } ?: ""
        XtreamVodInfo(
            plot = str("plot", "description"),
            cast = str("cast", "actors"),
            director = str("director"),
            genre = str("genre"),
            contentRating = str("mpaa_rating", "age"),
            runtime = str("duration_secs").toIntOrNull()?.div(60) ?: str("episode_run_time").toIntOrNull() ?: 0,
            trailerKey = str("youtube_trailer")
        )
    }

    /**
     * Holt erweiterte Metadaten für einen VOD-Titel.
     */
    suspend fun getVodInfo(vodId: String): TmdbDetail = withContext(Dispatchers.IO) {
        // Every failure here, including HTTP errors and unexpected JSON shapes, yields an empty
        // TmdbDetail instead of an exception.
        try {
            val url = "${baseUrl("get_vod_info")}&vod_id=$vodId"
            val json = get(url)
            val root = gson.fromJson(json, JsonObject::class.java)
            val infoObj = root?.getAsJsonObject("info")

            // asString on an object or array value throws. The outer catch then turns the whole
            // result into an empty TmdbDetail.
            fun strOrNull(key: String): String? =
                infoObj?.get(key)?.takeIf { !it.isJsonNull }?.asString

            // Unlike fetchVodInfo, this prefers "description" over "plot" and does not skip blank
            // strings.
            val description = strOrNull("description") ?: strOrNull("plot")
            val castStr = strOrNull("cast")
            // A cast of "A, B,,C" gives three members, A, B and C, with whitespace trimmed and
            // empty entries removed.
            val caster = castStr?.split(",")?.map { it.trim() }
                ?.filter { it.isNotBlank() }
                ?.map { CastMember(name = it) }
                ?: emptyList()

            val ratingStr = strOrNull("rating")
            // "7.25" becomes "7.3", with the decimal separator taken from the default locale.
            // Zero, negative or non-numeric ratings give null.
            val rating = ratingStr?.toFloatOrNull()?.takeIf { it > 0f }?.let {
                String.format("%.1f", it)
            }

            TmdbDetail(
                overview = description,
                cast = caster,
                director = strOrNull("director"),
                poster = strOrNull("movie_image"),
                backdrop = strOrNull("cover_big") ?: strOrNull("cover"),
                rating = rating
            )
        } catch (e: Exception) {
            TmdbDetail() // leise ignorieren
        }
    }

    // ─────────────────────────────────────────────────────────
    // SERIES
    // ─────────────────────────────────────────────────────────

    suspend fun getSeriesCategories(): List<XtreamCategory> = withContext(Dispatchers.IO) {
        val url = baseUrl("get_series_categories")
        val json = get(url)
        val type = object : TypeToken<List<XtreamCategory>>() {}.type
        gson.fromJson(json, type) ?: emptyList()
    }

    suspend fun getSeries(categoryId: String? = null): List<XtreamSeries> =
        withContext(Dispatchers.IO) {
            // Same pattern as getLiveChannels and getMovies: category_id is optional and
            // unencoded, and the array is parsed from the stream.
            val url = if (categoryId != null)
                "${baseUrl("get_series")}&category_id=$categoryId"
            else
                baseUrl("get_series")
            val type = object : TypeToken<List<XtreamSeries>>() {}.type
            getStreamed<List<XtreamSeries>>(url, type) ?: emptyList()
        }

    // ─────────────────────────────────────────────────────────
    // STREAM URL BUILDER
    // ─────────────────────────────────────────────────────────

    fun getLiveStreamUrl(streamId: Int): String =
        "$server/live/$username/$password/$streamId.ts"

    /**
     * The default extension here is "mp4", while toMovie falls back to "mkv".
     */
    fun getMovieStreamUrl(streamId: Int, ext: String = "mp4"): String =
        "$server/movie/$username/$password/$streamId.$ext"
}
