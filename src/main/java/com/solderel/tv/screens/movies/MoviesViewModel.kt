/*
 * Keeps the whole movie screen in one MutableStateFlow and rebuilds its derived fields (category
 * column, filtered list, five-column rows, right-pane items) through recompute whenever their
 * inputs change. A catalog load resolves the active playlist and then branches. For Xtream it
 * tries the in-memory cache, then the disk JSON cache, and otherwise streams the full catalog into
 * the movies repository in batches. For M3U it either reuses the disk cache or downloads and
 * parses the playlist. Playlist, merge and profile signals cancel the running work and start again
 * through reloadForPlaylist. Trending, watch progress, search, favorites and detail lookups each
 * write their part back into the same state, and keepLive merges states built from older snapshots
 * with fields other coroutines set in the meantime.
 */
package com.solderel.tv.screens.movies

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import com.solderel.tv.data.repo.MoviesRepository
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.ProfileEvents
import com.solderel.tv.lib.CategorySortUtil
import com.solderel.tv.lib.m3uTitle
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private const val COLS = 5
private const val CACHE_VER = "v2"
private const val CACHE_TTL_MS = 24 * 60 * 60 * 1000L

/**
 * Everything launched here runs in viewModelScope, so loads, collectors and the search debounce
 * are cancelled when the ViewModel is cleared.
 */
class MoviesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This is the application context, so keeping it here does not hold on to an Activity.
     */
    internal val context: Context = application

    /**
     * Equality of this key drives distinctUntilChanged. Any change in these fields makes
     * transformLatest drop the old Pager or count and start a new one. With no merge keys,
     * pl is the cache key of the active playlist.
     */
    internal data class MoviePageKey(
        val pl:           String,        // erster Key (Playlist ODER Profil)
        val mergeKeys:    List<String>,  // vollständige gemergte Liste für Queries
        val fCat:         String,        // aktive Kategorie
        val fPfx:         String,        // Suchbegriff
        val sort:         ContentSort,
    )

    internal val gson   = Gson()
    internal val prefs  = AppPreferences(context)
    /**
     * Derived fields in this state (catItems, filtered, rows, rightData) are rebuilt by recompute.
     * An update that changes their inputs without going through recompute or keepLive leaves them
     * out of step.
     */
    internal val _state = MutableStateFlow(MoviesUiState())
    val uiState: StateFlow<MoviesUiState> = _state.asStateFlow()

    // ── Paging ────────────────────────────────────────────────────────────────
    val pagedMovies: Flow<PagingData<Movie>> = MoviePageKeyFlow(_state, this)
        .distinctUntilChanged()
        .transformLatest { key -> pagesForKey(key, this) }
        .cachedIn(viewModelScope)

    /**
     * Counts follow the Room rows of the key, so a refresh under the same key updates them.
     */
    val pagedMoviesTotal: StateFlow<Int> = PagedTotalQueryFlow(_state, this)
        .distinctUntilChanged()
        .transformLatest { t -> totalCountForTriple(t, this) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** DB-Zählung ALLER Filme (für "Alle"-Kategorie). */
    private val dbAllMoviesTotalFlow: Flow<Int> = DbAllMoviesTotalKeysFlow(_state, this)
        .distinctUntilChanged()
        .transformLatest { pair -> DbAllMoviesTotalCount(this@MoviesViewModel).invoke(this, pair) }

    /**
     * One client serves M3U downloads, the backend status, trending and detail requests. A connect
     * waits up to 30 s and each read up to 120 s before the call throws, and the callers turn that
     * into an error state or an empty result.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(chain.request())
        }
        .build()

    /**
     * Holds the current catalog load so reloadForPlaylist can cancel it before starting another.
     */
    private var mainLoadJob:  Job? = null

    // ── Init ──────────────────────────────────────────────────────────────────
    init {
        // Runs the first load and stores it in mainLoadJob, so a playlist switch can cancel it.
        mainLoadJob = viewModelScope.launch { loadMovies(this@MoviesViewModel) }
        // Feeds the DB total of all movies into state for the lifetime of the ViewModel.
        viewModelScope.launch {
            dbAllMoviesTotalFlow.collect(DbAllMoviesTotalCollector(this@MoviesViewModel))
        }
        // Playlist-, Merge- und Profilwechsel laden den Katalog neu
        viewModelScope.launch { prefs.playlistFlow.distinctUntilChanged().drop(1).collect { reloadForPlaylist() } }
        // For the playlist flow above, drop(1) ignores its first emission, so only later changes
        // reload on top of the load started in init. Merge and profile signals reload on every
        // emission.
        viewModelScope.launch { AppPreferences.activeMergeSignal.collect { reloadForPlaylist() } }
        viewModelScope.launch { ProfileEvents.profileChanged.collect { reloadForPlaylist() } }
    }

    // ── Search ────────────────────────────────────────────────────────────────
    @Volatile private var searchIndex: List<Pair<String, Movie>> = emptyList()
    /**
     * Marked Volatile because buildSearchIndex replaces it from Dispatchers.Default while
     * buildFiltered reads it on whatever thread runs recompute. Each build assigns a whole new
     * list.
     */
    @Volatile private var fuzzyIndex: List<FuzzyEntry> = emptyList()
    /**
     * Holds the pending debounced search update. Each keystroke cancels it, and so does a category
     * switch, so an older query cannot land after the switch.
     */
    private var debounceJob: Job? = null

    /**
     * full is the normalized title and tokens are its words of at least two characters;
     * fuzzyTokenHit matches query tokens against both.
     */
    data class FuzzyEntry(val full: String, val tokens: List<String>, val movie: Movie)

    /**
     * reloadForPlaylist cancels this together with the catalog load.
     */
    internal var trendingJob:  Job? = null

    /**
     * reloadForPlaylist cancels this so a lookup for the previous playlist stops.
     */
    internal var dbPlaylistIdDeferred: Deferred<String?>? = null

    companion object {
        /**
         * These are the accent-folding rules used by norm. Each regex maps a set of accented
         * lowercase letters to its plain letter, and RX_STRIP then removes everything except a–z,
         * digits and spaces.
         */
        private val RX_A      = Regex("[àáâãäå]")
        private val RX_E      = Regex("[èéêë]")
        private val RX_I      = Regex("[ìíîï]")
        private val RX_O      = Regex("[òóôõöø]")
        private val RX_U      = Regex("[ùúûü]")
        private val RX_G      = Regex("[ğ]")
        private val RX_S      = Regex("[şś]")
        private val RX_I2     = Regex("[ı]")
        private val RX_N      = Regex("[ñ]")
        private val RX_C      = Regex("[ç]")
        private val RX_STRIP  = Regex("[^a-z0-9 ]")
        /**
         * Splits on runs of whitespace; the callers filter out short or empty pieces that come
         * from leading spaces.
         */
        internal val RX_WS    = Regex("\\s+")
    }

    /**
     * Xtream accounts are keyed by server and username, M3U playlists by the hashCode of their
     * URL. Characters other than letters, digits and underscores become underscores, and the
     * result is cut to 60 characters because it is also used in file names. Example: server a.b:80
     * and user u give v2_x_a_b_80_u.
     */
    internal fun buildCacheKey(pl: PlaylistData): String {
        val raw = if (pl.type == "xtream" || pl.xtreamServer != null)
            "v2_x_${pl.xtreamServer}_${pl.xtreamUsername}"
        else
            "v2_m_${pl.url?.hashCode() ?: "null"}"
        return raw.replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
    }

    private fun buildXtreamCatCacheKey(pl: PlaylistData, categoryId: String): String =
        "xc_${pl.xtreamServer}_${pl.xtreamUsername}_$categoryId"
            .replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)

    // ── Disk cache ────────────────────────────────────────────────────────────
    internal fun saveCache(key: String, list: List<Movie>) {
        runCatching {
            File(context.filesDir, "mv_$key.json").bufferedWriter(Charsets.UTF_8).use { gson.toJson(list, it) }
            File(context.filesDir, "mv_${key}_ts.txt").writeText(System.currentTimeMillis().toString())
        }
    }
    /**
     * An entry in the in-memory AppMovieCache wins over the disk. A missing file or unreadable
     * JSON gives null, which the loaders treat as a cache miss.
     */
    internal fun loadCache(key: String): List<Movie>? {
        AppMovieCache.get(key)?.let { return it }
        return runCatching {
            val file = File(context.filesDir, "mv_$key.json")
            if (!file.exists()) null
            else file.bufferedReader(Charsets.UTF_8).use {
                gson.fromJson<List<Movie>>(it, object : TypeToken<List<Movie>>(){}.type)
            }
        }.getOrNull()
    }
    /**
     * A missing or unparsable timestamp counts as stale. Otherwise the cache goes stale after 24
     * hours; for example, one saved 25 hours ago returns true.
     */
    internal fun isDiskCacheStale(key: String): Boolean {
        return runCatching {
            val file = File(context.filesDir, "mv_${key}_ts.txt")
            if (!file.exists()) return true
            val ts = file.readText().toLongOrNull() ?: return true
            System.currentTimeMillis() - ts > 24 * 60 * 60 * 1000L
        }.getOrElse { true }
    }

    /**
     * Lowercases, folds accents and strips everything else, so "Çağ Ölü!" becomes "cag olu".
     * Characters outside the folding table, such as Cyrillic letters, are removed entirely, so
     * titles in those scripts shrink to digits, spaces or nothing.
     */
    internal fun norm(s: String): String = s.lowercase()
        .replace(RX_A, "a").replace(RX_E, "e").replace(RX_I, "i").replace(RX_O, "o").replace(RX_U, "u")
        .replace(RX_G, "g").replace(RX_S, "s").replace(RX_I2, "i").replace(RX_N, "n").replace(RX_C, "c")
        .replace(RX_STRIP, "")

    /**
     * Normalizes every title once per catalog, so a search does not have to normalize the whole
     * list on every query. Single-letter words never become tokens.
     */
    internal fun buildSearchIndex(list: List<Movie>) {
        searchIndex = list.map { norm(it.name) to it }
        fuzzyIndex = list.map { m ->
            val full = norm(m.name)
            val tokens = full.split(RX_WS).filter { it.length >= 2 }
            FuzzyEntry(full, tokens, m)
        }
    }

    /**
     * Computes edit distance with one rolling row: dp[j] still holds the previous row until it is
     * overwritten, and prev carries the diagonal value. It returns maxD + 1 as soon as the result
     * must exceed maxD, either because the lengths differ by more than maxD or because a whole
     * row's minimum passes it. Example: "matirx" against "matrix" with maxD 2 returns 2.
     */
    private fun levenshtein(a: String, b: String, maxD: Int): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        if (kotlin.math.abs(a.length - b.length) > maxD) return maxD + 1
        val dp = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var prev = dp[0]; dp[0] = i
            var rowMin = i
            for (j in 1..b.length) {
                val tmp = dp[j]
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prev + cost)
                prev = tmp
                if (dp[j] < rowMin) rowMin = dp[j]
            }
            // Abbruch, sobald keine Zeile mehr unter maxD bleiben kann
            if (rowMin > maxD) return maxD + 1
        }
        return dp[b.length]
    }

    /**
     * Sets how many typos a query token may have, by its length. "avat" (4 letters) tolerates 1,
     * "matirx" (6) tolerates 2, and tokens of 3 letters or fewer must match as exact substrings.
     */
    private fun fuzzThreshold(len: Int): Int = when {
        len <= 3 -> 0; len <= 5 -> 1; else -> 2
    }

    /**
     * A query token hits when it occurs anywhere in the normalized title, when it and some title
     * word contain one another, or when it is within the length-based edit distance of a word.
     * Containment works in both directions, so the query token "batmans" matches the title word
     * "batman".
     */
    private fun fuzzyTokenHit(qToken: String, entry: FuzzyEntry): Boolean {
        val maxD = fuzzThreshold(qToken.length)
        if (entry.full.contains(qToken)) return true
        for (tok in entry.tokens) {
            if (tok.contains(qToken) || qToken.contains(tok)) return true
            if (maxD > 0 && levenshtein(qToken, tok, maxD) <= maxD) return true
        }
        return false
    }

    /**
     * Resolves M3U URLs that follow the Xtream pattern before building the key, so it equals the
     * key the loaders use. Returns "default" when the index in state points past the playlist
     * list.
     */
    internal fun playlistKeyFromState(): String {
        val pl = _state.value.playlists.getOrNull(_state.value.activePlaylistIdx)
            ?: return "default"
        return buildCacheKey(resolvePlaylist(pl))
    }

    /**
     * Cancels the running load, the trending job and the DB id lookup, and clears AppMovieCache
     * before starting again. loadAllXtreamMovies only stores into AppMovieCache while movies is
     * null, so clearing it lets the next load fill it.
     */
    fun reloadForPlaylist() {
        // Alte Ladevorgänge abbrechen
        mainLoadJob?.cancel()
        trendingJob?.cancel()
        AppMovieCache.movies = null
        AppMovieCache.cacheKey = null
        dbPlaylistIdDeferred?.cancel()

        // Liest auch Sortierung, Reihenfolge, ausgeblendete Kategorien und Merge-Keys neu
        mainLoadJob = viewModelScope.launch { loadMovies(this@MoviesViewModel) }
    }

    /** Re-hydriert die gemergten Kategorien aus der lokalen DB. */
    internal fun refreshMergedCatItemsFromRoom() {
        // A single key is the plain playlist mode; buildCatItems only uses categories from the DB
        // when there are two or more keys.
        val keys = _state.value.activeMergeKeys
        if (keys.size <= 1) return
        viewModelScope.launch(Dispatchers.IO) { loadMergedCatItems(keys) }
    }

    /**
     * Both steps run one after the other in the same coroutine, so the merged categories are read
     * only after loadInitial has returned.
     */
    fun reloadForProfile() {
        viewModelScope.launch {
            loadInitial()
            // Merge-Keys nach abgeschlossenem Laden neu lesen
            refreshMergedCatItemsFromRoom()
        }
    }

    /**
     * Liefert die dbPlaylistId der aktiven Playlist; fehlt sie lokal,
     * wird sie über den Gerätestatus vom Backend ermittelt und gespeichert.
     */
    internal suspend fun resolveDbPlaylistIdSuspend(): String? {
        // Returns the id stored on the active playlist, or on the single saved playlist, when it
        // is set. Only when it is blank does it ask the backend status endpoint, using this
        // device's MAC. Any network, parsing or storage exception gives null.
        return try {
            val playlists = prefs.getAllPlaylists()
            val activeIdx = prefs.getActivePlaylistIndex()
            val pl = playlists.getOrNull(activeIdx) ?: prefs.getPlaylist()

            val stored = pl?.dbPlaylistId
            if (!stored.isNullOrBlank()) return stored
            val mac = prefs.getDeviceMac() ?: return null
            // The backend base address comes from the solderel.mediaBackend system property, with
            // a built-in default.
            val url = "${System.getProperty("solderel.mediaBackend", "https://media-backend.example")}/api/tv/status/" + URLEncoder.encode(mac, "UTF-8")
            val body = withContext(Dispatchers.IO) {
                http.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() }
            } ?: return null
            val json = gson.fromJson(body, JsonObject::class.java) ?: return null
            val dev  = json.getAsJsonObject("device") ?: return null
            // The id may sit under device.playlist or directly under device; the nested value is
            // preferred.
            val id   = dev.getAsJsonObject("playlist")?.str("dbPlaylistId")
                    ?: dev.str("dbPlaylistId") ?: return null

            // dbPlaylistId in den Preferences speichern
            withContext(Dispatchers.IO) {
                // Preferences are read again because the active index may have changed during the
                // request. The id is written into the list entry at that index and into the single
                // saved playlist. When the index is out of range, the list is saved unchanged and
                // only the single playlist gets the id.
                val idx2      = prefs.getActivePlaylistIndex()
                val allList   = prefs.getAllPlaylists()
                val target    = allList.getOrNull(idx2) ?: prefs.getPlaylist()
                val updated   = target?.copy(dbPlaylistId = id)
                if (updated != null) {
                    val newAll = allList.toMutableList()
                    if (idx2 in newAll.indices) newAll[idx2] = updated
                    prefs.savePlaylists(newAll, idx2)
                    prefs.savePlaylist(updated)
                }
            }
            id
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Picks the active playlist, falling back to the single saved one, and branches on whether it
     * resolves to Xtream. With no playlist at all, loading ends with an error and nothing is
     * fetched. Both paths are called without showRefreshing, so the caches are consulted.
     */
    internal suspend fun loadInitial() {
        val playlists = prefs.getAllPlaylists()
        val activeIdx = prefs.getActivePlaylistIndex()
        val savedPl   = playlists.getOrNull(activeIdx) ?: prefs.getPlaylist()
        if (savedPl == null) {
            _state.update { it.copy(isLoading = false, importInfo = ImportInfo("error", "Keine Playlist gespeichert")) }
            return
        }
        val pl = resolvePlaylist(savedPl)
        if (pl.type == "xtream" || pl.xtreamServer != null) {
            loadAllXtreamMovies(pl, playlists, activeIdx)
        } else {
            loadM3UMovies(pl, playlists, activeIdx, false)
        }
    }

    /** Erkennt Xtream-URLs in M3U-URLs und konvertiert sie zu strukturierten Xtream-Daten. */
    internal fun resolvePlaylist(playlist: PlaylistData): PlaylistData {
        // A playlist that is already typed Xtream or has a server passes through unchanged. An M3U
        // URL in the get.php pattern becomes an Xtream playlist with server, username and password
        // filled in. Any other playlist is returned as it is.
        if ((playlist.type == "xtream") || playlist.xtreamServer != null) return playlist
        val u = playlist.url ?: return playlist
        val xt = parseXtreamFromM3UUrl(u) ?: return playlist
        return playlist.copy(
            type           = "xtream",
            xtreamServer   = xt.first,
            xtreamUsername = xt.second,
            xtreamPassword = xt.third,
        )
    }

    // ── Xtream: Lade nur Kategorien, dann Filme pro Kategorie ─────────────────
    private suspend fun loadXtreamCategories(
        pl: PlaylistData,
        playlists: List<PlaylistData>,
        activeIdx: Int,
    ) {
        _state.update { it.copy(
            playlists     = playlists, activePlaylistIdx = activeIdx,
            isLoading     = true, isXtream = true,
        ) }
        try {
            val api = XtreamApi(pl)
            val cats = withContext(Dispatchers.IO) { api.fetchCategories() }
            if (cats.isEmpty()) {
                _state.update { it.copy(
                    isLoading = false,
                    importInfo = ImportInfo("empty", "Keine Kategorien gefunden")
                ) }
                return
            }
            val catMap = cats.associate { c -> c.categoryName to c.categoryId }
            val allNames = cats.map { it.categoryName }
            val catItems = buildCatItemsFromXtream(allNames, CategorySort.DEFAULT, "")

            _state.update { it.copy(
                catItems         = catItems,
                xtreamCatMap     = catMap,
                isXtream         = true,
            ) }
            viewModelScope.launch { MovieCatalogBus.publishCategories(cats) }
            // Filme der ersten Kategorie laden
            val firstCat   = cats.firstOrNull()?.categoryName ?: return
            val firstCatId = catMap[firstCat] ?: return
            loadXtreamCategoryMovies(pl, firstCat, firstCatId)
        } catch (e: Throwable) {
            val msg = e.message ?: "Kategorien-Fehler"
            _state.update { it.copy(
                isLoading  = false,
                importInfo = ImportInfo("error", msg),
            ) }
        }
    }

    /** Lädt alle Xtream-Filme: zuerst RAM-Cache, dann Disk-Cache, sonst komplett von der API. */
    internal suspend fun loadAllXtreamMovies(
        pl: PlaylistData,
        playlists: List<PlaylistData>,
        activeIdx: Int,
        showRefreshing: Boolean = false,
    ) {
        // showRefreshing keeps the current list visible and sets isRefreshing instead of
        // isLoading. isXtream is set to false because the full catalog is held in movies, so
        // filtering and counts happen locally.
        _state.update {
            if (showRefreshing) {
                it.copy(
                    playlists = playlists,
                    activePlaylistIdx = activeIdx,
                    isRefreshing = true,
                    isXtream = false,
                )
            } else {
                it.copy(
                    playlists = playlists,
                    activePlaylistIdx = activeIdx,
                    isLoading = true,
                    isXtream = false,
                )
            }
        }
        // The same key names the disk files, the in-memory cache entry and this provider's rows in
        // the repository.
        val cacheKey = buildCacheKey(pl)
        // A refresh bypasses both caches and goes straight to the network.
        if (!showRefreshing) {
            val memCached = AppMovieCache.get(cacheKey)
            // An empty list in memory counts as a miss and falls through to the disk cache.
            if (!memCached.isNullOrEmpty()) {
                // Aktuelle Kategorie beibehalten, sonst "Alle"
                val keepCat = _state.value.activeCategory
                    .takeIf { it.isNotBlank() } ?: "Alle"
                val newState = withContext(Dispatchers.Default) { cachedXtreamState(memCached, keepCat) }
                // The new state comes from a snapshot taken before recompute. keepLive takes
                // mergedCatItemsFromDb (kept in profile mode, more than 1 merge key, and cleared
                // otherwise), the DB total and the trending row from the live state.
                _state.update { cur ->
                    newState.keepLive(cur)
                }
                // loadWatchMovies runs inline, so watchMovies is set before returning. The search
                // index, catalog bus and category records run as separate coroutines and may
                // finish later.
                loadWatchMovies(memCached)
                viewModelScope.launch(Dispatchers.Default) { buildSearchIndex(memCached) }
                viewModelScope.launch { MovieCatalogBus.publish(memCached) }
                viewModelScope.launch { recordMemCategories(memCached) }
                return
            }
            val diskCached = withContext(Dispatchers.IO) { loadCache(cacheKey) }
            if (!diskCached.isNullOrEmpty()) {
                // Only fills the memory cache when it is empty, so a list already held there is
                // not replaced by the disk copy.
                if (AppMovieCache.movies == null) {
                    AppMovieCache.set(cacheKey, diskCached)
                }
                val keepCat = _state.value.activeCategory
                    .takeIf { it.isNotBlank() } ?: "Alle"
                val newState = withContext(Dispatchers.Default) { cachedXtreamState(diskCached, keepCat) }
                _state.update { cur ->
                    newState.keepLive(cur)
                }
                loadWatchMovies(diskCached)
                viewModelScope.launch(Dispatchers.Default) { buildSearchIndex(diskCached) }
                viewModelScope.launch { MovieCatalogBus.publish(diskCached) }
                viewModelScope.launch { recordCachedCategories(diskCached) }
                // The disk list is shown first. If its timestamp is over 24 hours old, a
                // background load runs with showRefreshing, which skips the caches and keeps this
                // list on screen while it fetches.
                val stale = withContext(Dispatchers.IO) { isDiskCacheStale(cacheKey) }
                if (!stale) return
                // Veralteter Disk-Cache: im Hintergrund neu laden
                viewModelScope.launch { loadAllXtreamMovies(pl, playlists, activeIdx, showRefreshing = true) }
                return
            }
        }

        // On the network path, the categories supply names for the category ids in each batch.
        // Every movie is then streamed and written to the repository in chunks.
        try {
            val api = XtreamApi(pl)
            val cats = withContext(Dispatchers.IO) { api.fetchCategories() }
            val catNameById = cats.associate { c -> c.categoryId to c.categoryName }
            val server   = pl.xtreamServer?.trimEnd('/') ?: ""
            val username = pl.xtreamUsername ?: ""
            val password = pl.xtreamPassword ?: ""
            val movieRepo: MoviesRepository = AppRepos.movies(context)
            // The cleared flag makes deleteProvider run once, on the first batch. If the stream
            // delivers no batch, the old rows for this key stay in place.
            var cleared = false
            val allMovies = ArrayList<Movie>(5000)
            val pending = ArrayList<Movie>(2000)
            var inserted = 0

            // Filme batchweise laden und in die DB schreiben
            withContext(Dispatchers.IO) {
                api.streamAllMoviesByCategory(catNameById, server, username, password) { batch, _ ->
                    if (!cleared) {
                        movieRepo.deleteProvider(cacheKey)
                        cleared = true
                    }
                    allMovies.addAll(batch)
                    pending.addAll(batch)
                    // Flushes once at least 2000 movies are pending, passing a copy because
                    // pending is cleared right after. Example: batches of 1500, 1500 and 1500
                    // insert 3000 after the second batch and the remaining 1500 after the loop.
                    if (pending.size >= 2000) {
                        movieRepo.insertMovies(cacheKey, pending.toList())
                        inserted += pending.size
                        pending.clear()
                    }
                }
                if (pending.isNotEmpty()) {
                    movieRepo.insertMovies(cacheKey, pending.toList())
                    inserted += pending.size
                    pending.clear()
                }
            }
            // Follows the same rule as the disk path: the memory cache is only filled while it is
            // empty, and reloadForPlaylist is what clears it.
            if (AppMovieCache.movies == null) {
                AppMovieCache.set(cacheKey, allMovies)
            }
            withContext(Dispatchers.IO) { saveCache(cacheKey, allMovies) }
            val finalState = withContext(Dispatchers.Default) { uiBufferXtreamState(allMovies) }
            _state.update { cur ->
                finalState.keepLive(cur)
            }
            loadWatchMovies(allMovies)
            viewModelScope.launch { MovieCatalogBus.publish(allMovies) }
            viewModelScope.launch { recordUiBufferCategories(allMovies) }
        } catch (e: Throwable) {
            // Cancellation, for example from reloadForPlaylist, is rethrown so it propagates
            // instead of being shown as a load error.
            if (e is CancellationException) throw e
            val msg = e.message ?: "Lade-Fehler"
            _state.update { it.copy(isLoading = false, isRefreshing = false, importInfo = ImportInfo("error", msg)) }
        }
    }

    // Lädt NUR Filme einer spezifischen Xtream-Kategorie nach (On-Demand).
    private fun loadXtreamCategoryMovies(pl: PlaylistData, catName: String, catId: String) {
        // Loads one category on demand. The loading flag makes buildRightData show CategoryLoading
        // instead of rows until the list arrives. Each movie's category is set to catName, and
        // movies then holds only this category. On failure, movies and activeCategory keep their
        // previous values.
        viewModelScope.launch {
            _state.update { recompute(it.copy(isCategoryMoviesLoading = true)) }
            try {
                val movies = withContext(Dispatchers.IO) {
                    XtreamApi(pl).streamMoviesByCategory(catId, catName) { _, _ -> }
                }.map { m -> m.copy(category = catName) }
                _state.update { st ->
                    recompute(st.copy(
                        activeCategory = catName,
                        movies = movies,
                        isCategoryMoviesLoading  = false,
                    ))
                }
            } catch (e: Throwable) {
                _state.update { recompute(it.copy(isCategoryMoviesLoading = false, importInfo = ImportInfo("error", e.message ?: "Fehler"))) }
            }
        }
    }

    /**
     * Returns early for an unchanged name, unless in profile mode a different index is picked.
     * Switches that proceed clear both search queries and cancel a pending debounce, so an older
     * query does not reapply. With isXtream set, a named category loads from the API, and
     * activeCategory changes only once its movies arrive. An unknown name or a missing playlist
     * leaves the state untouched.
     */
    fun setActiveCategory(name: String, catIdx: Int = -1) {
        val s = _state.value
        // Im Profil-Modus zählt auch ein geänderter Index als neue Auswahl
        val multi = s.activeMergeKeys.size > 1 && catIdx >= 0 && catIdx != s.activeCategoryIdx
        if (s.activeCategory == name && !multi) return
        debounceJob?.cancel()
        if (s.isXtream) {
            when (name) {
                "Alle" -> {
                    _state.update { st ->
                        recompute(st.copy(activeCategory = "Alle", searchQuery = "", debouncedSearchQuery = "", activeCategoryIdx = catIdx))
                    }
                }
                "Favoriten" -> {
                    _state.update { st ->
                        recompute(st.copy(activeCategory = "Favoriten", searchQuery = "", debouncedSearchQuery = "", activeCategoryIdx = catIdx))
                    }
                }
                else -> {
                    val catId = s.xtreamCatMap[name] ?: return
                    val saved = s.playlists.getOrNull(s.activePlaylistIdx) ?: return
                    val pl = resolvePlaylist(saved)
                    _state.update { it.copy(searchQuery = "", debouncedSearchQuery = "", activeCategoryIdx = catIdx) }
                    // Lade Filme dieser Kategorie asynchron von der Xtream-API
                    loadXtreamCategoryMovies(pl, name, catId)
                }
            }
        } else {
            _state.update { recompute(it.copy(activeCategory = name, searchQuery = "", debouncedSearchQuery = "", activeCategoryIdx = catIdx)) }
        }
    }

    /**
     * showRefreshing defaults to true, so this reload skips the memory and disk caches, keeps the
     * current list and sets isRefreshing. It does not cancel a load that is already running.
     */
    fun loadMovies(showRefreshing: Boolean = true) {
        viewModelScope.launch {
            val playlists = prefs.getAllPlaylists()
            val activeIdx = prefs.getActivePlaylistIndex()
            val saved     = playlists.getOrNull(activeIdx) ?: prefs.getPlaylist()
            if (saved == null) {
                _state.update { it.copy(isLoading = false, isRefreshing = false, importInfo = ImportInfo("error", "Keine Playlist")) }
                return@launch
            }
            val pl = resolvePlaylist(saved)
            if (pl.type == "xtream" || pl.xtreamServer != null) loadAllXtreamMovies(pl, playlists, activeIdx, showRefreshing = showRefreshing)
            else loadM3UMovies(pl, playlists, activeIdx, showRefreshing = showRefreshing)
        }
    }

    // ── M3U ────────────────────────────────────────────────────────────────────
    internal suspend fun loadM3UMovies(
        pl: PlaylistData,
        playlists: List<PlaylistData>,
        activeIdx: Int,
        showRefreshing: Boolean,
    ) {
        // Sets up state as the Xtream path does: a refresh keeps the list and sets isRefreshing,
        // otherwise isLoading is set.
        _state.update {
            if (showRefreshing) {
                it.copy(playlists = playlists, activePlaylistIdx = activeIdx, isRefreshing = true, isXtream = false)
            } else {
                it.copy(playlists = playlists, activePlaylistIdx = activeIdx, isLoading = true, isXtream = false)
            }
        }
        val key = buildCacheKey(pl)
        // 1. Cache (= letzter Pull), außer bei Resync
        val cached = withContext(Dispatchers.IO) { loadCache(key) }
        // The M3U disk cache has no age check here; it is used until a refresh. An empty cached
        // list still counts as a hit, unlike on the Xtream path.
        if (cached != null && !showRefreshing) {
            val newState = withContext(Dispatchers.Default) {
                cachedM3UState(cached)
            }
            _state.update { cur ->
                newState.keepLive(cur)
            }
            loadWatchMovies(cached)
            return
        }
        try {
            // 2. Frischer Download
            val raw = withContext(Dispatchers.IO) { fetchM3UMovies(pl) }
            // The raw list is written to disk before the state is built, so it stays cached even
            // if building the state fails.
            withContext(Dispatchers.IO) { saveCache(key, raw) }
            val newState = withContext(Dispatchers.Default) { m3uMoviesState(raw) }
            _state.update { cur ->
                newState.keepLive(cur)
            }
            loadWatchMovies(raw)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            val msg = e.message ?: "Unbekannter Fehler"
            _state.update { it.copy(isLoading = false, isRefreshing = false, importInfo = ImportInfo("error", msg)) }
        }
    }

    /**
     * A playlist without a URL gives an empty list. A non-2xx response throws an IOException,
     * which loadM3UMovies turns into an error state. The body is parsed line by line while it
     * streams.
     */
    internal suspend fun fetchM3UMovies(pl: PlaylistData): List<Movie> {
        val url = pl.url ?: return emptyList()
        return withContext(Dispatchers.IO) {
            http.newCall(Request.Builder().url(url).build())
                .execute().use {
                    if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                    it.body?.byteStream()?.bufferedReader()?.let { r -> parseM3UStream(r) } ?: emptyList()
                }
        }
    }

    /**
     * Holds each #EXTINF line in cur until the next line that is neither blank nor a comment, and
     * takes that line as its URL. A second #EXTINF before any URL replaces the first. Only entries
     * classified as movies are kept.
     */
    internal fun parseM3UStream(reader: BufferedReader): List<Movie> {
        val out = mutableListOf<Movie>()
        var cur: String? = null
        while (true) {
            val raw = reader.readLine() ?: return out
            val line = raw.trim()
            if (line.startsWith("#EXTINF:")) {
                cur = line
                continue
            }
            // Lines that come before any #EXTINF, or after the pending tag was used, are dropped
            // here.
            val tag = cur ?: continue
            if (line.isBlank() || line.startsWith("#")) continue
            cur = null
            val groupRaw = extractAttr(tag, "group-title") ?: ""
            val poster   = extractAttr(tag, "tvg-logo") ?: ""
            val name     = m3uTitle(tag)
            val catLow   = groupRaw.lowercase()

            // A /movie/, /live/ or /series/ path segment in the URL decides the type directly.
            var isMovie  = line.contains("/movie/", ignoreCase = true)
            val isLive   = line.contains("/live/", ignoreCase = true)
            val isSeries = line.contains("/series/", ignoreCase = true)

            // Ohne eindeutigen URL-Pfad entscheidet die Gruppe bzw. die Dateiendung
            if (!isMovie && !isLive && !isSeries) {
                // Live keywords in the group win over series keywords, and series keywords win
                // over movie keywords; "tv" only counts as a whole word. So a group containing any
                // live keyword is never a movie, even when the URL ends in a video extension.
                val isLiveCat = catLow.contains("kanal") || catLow.contains("canli") || catLow.contains("canlı") ||
                        catLow.contains("yayin") || catLow.contains("yayın") || catLow.contains("\\btv\\b".toRegex()) ||
                        catLow.contains("haber") || catLow.contains("spor")

                val isSeriesCat = !isLiveCat && (catLow.contains("serie") || catLow.contains("dizi") ||
                        catLow.contains("episode") || catLow.contains("show"))

                // Even without a movie keyword, a URL ending in .mkv, .mp4 or .avi marks a movie.
                isMovie = !isLiveCat && !isSeriesCat && (catLow.contains("film") || catLow.contains("movie") ||
                        catLow.contains("vod") || catLow.contains("kino") ||
                        line.endsWith(".mkv", true) || line.endsWith(".mp4", true) || line.endsWith(".avi", true))
            }

            if (isMovie && line.isNotBlank()) {
                // The id combines the title's hash with the number of movies found so far, so
                // repeated titles get distinct ids. The same entry gets a different id when movies
                // are added before it.
                out += Movie(
                    id       = "m3u_${name.hashCode()}_${out.size}",
                    name     = name,
                    url      = line,
                    poster    = if (poster.isNotBlank() && !isProviderPlaceholder(poster)) poster else null,
                    category  = groupRaw.ifBlank { "Sonstige" },
                )
            }
        }
    }

    /**
     * Matches known placeholder substrings case-insensitively, and also rejects a poster value
     * made only of digits, such as "12345".
     */
    private fun isProviderPlaceholder(url: String): Boolean {
        val u = url.lowercase()
        // Bekannte Platzhalter-Muster sowie rein numerische Bildangaben
        return u.contains("zeroonemovie") || u.contains("zero-one") ||
               u.contains("placeholder") || u.contains("default_movie") ||
               u.contains("noimage") || u.contains("no-image") ||
               u.contains("no_poster") || url.matches(Regex("""\d+"""))
    }

    // ── Trending ───────────────────────────────────────────────────────────────
    /**
     * Lädt Trendfilme: für Xtream-Playlists zuerst über die dbPlaylistId,
     * sonst bzw. als Fallback über den direkten Trending-Endpunkt.
     */
    internal suspend fun loadTrendingFull() {
        // The local fallback runs alongside and waits until movies appear. It only writes while
        // trendItems is still empty, so a remote result that arrives first is kept, and a later
        // remote result replaces the local one.
        viewModelScope.launch { applyLocalTrendingFallback() }
        val playlists = prefs.getAllPlaylists()
        val activeIdx = prefs.getActivePlaylistIndex()
        val pl = playlists.getOrNull(activeIdx) ?: prefs.getPlaylist() ?: return

        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        val isXtreamPl = pl.type == "xtream" || pl.xtreamServer != null
        // For Xtream playlists the credentials come from the playlist fields; otherwise they are
        // parsed from a get.php M3U URL. A blank server or username gives no triplet, and then the
        // M3U endpoint is used if the playlist has a URL.
        val triplet = if (!isXtreamPl) {
            pl.url?.let { parseXtreamFromM3UUrl(it) }
        } else {
            pl.xtreamServer?.takeIf { it.isNotBlank() }?.let { srv ->
                pl.xtreamUsername?.takeIf { it.isNotBlank() }?.let { usr ->
                    Triple(srv, usr, pl.xtreamPassword ?: "")
                }
            }
        }
        val m3uUrl = pl.url
        val trendUrl: String? = if (triplet != null) {
            val e1 = enc(triplet.first)
            val e2 = enc(triplet.second)
            val e3 = enc(triplet.third)
            "${System.getProperty("solderel.mediaBackend", "https://media-backend.example")}/api/tv/xtream/trending?server=$e1&user=$e2&pass=$e3&limit=15"
        } else if (m3uUrl != null) {
            "${System.getProperty("solderel.mediaBackend", "https://media-backend.example")}/api/tv/m3u/trending?url=" + enc(m3uUrl) + "&limit=15"
        } else {
            null
        }
        // The direct request starts now, so it runs while the dbPlaylistId is being resolved.
        val trendDeferred: Deferred<List<Movie>>? = trendUrl?.let { url ->
            viewModelScope.async { fetchTrendingFromUrl(url) }
        }

        // ── 1) Xtream: Trending über die dbPlaylistId priorisieren ────────────
        val srv = pl.xtreamServer
        // For Xtream playlists with a server, a non-empty result for the dbPlaylistId wins, and
        // the direct request is cancelled. An empty result or a missing id falls through to the
        // direct endpoint.
        if (isXtreamPl && !srv.isNullOrBlank()) {
            val dbIdDeferred = viewModelScope.async { resolveDbPlaylistIdSuspend() }
            val dbId = dbIdDeferred.await()
            if (!dbId.isNullOrBlank()) {
                val firstTry = fetchTrendingFromDbId(dbId)
                if (firstTry.isNotEmpty()) {
                    _state.update { recompute(it.copy(trendItems = firstTry)) }
                    trendDeferred?.cancel()
                    return
                }
            }
        }

        // ── 2) Fallback: direkter Trending-Endpunkt ───────────────────────────
        val secondTry = trendDeferred?.await() ?: emptyList()
        // An empty direct result leaves whatever the local fallback has put into trendItems.
        if (secondTry.isNotEmpty()) {
            _state.update { recompute(it.copy(trendItems = secondTry)) }
        }
    }

    /** Lokaler Fallback: wählt Filme mit Poster, bevorzugt westliche Titel. */
    internal suspend fun applyLocalTrendingFallback() {
        // first suspends until the catalog is non-empty, so this waits for a load to finish. An
        // exception falls back to the current list.
        val snapshotMovies: List<Movie> = try {
            _state.first { it.movies.isNotEmpty() }.movies
        } catch (_: Exception) {
            _state.value.movies
        }
        if (snapshotMovies.isEmpty()) return

        val withPoster = snapshotMovies.filter { !it.poster.isNullOrBlank() && it.poster!!.startsWith("http") }
        if (withPoster.isEmpty()) return
        val western = withPoster.filter { isWesternTitle(it.name) }
        // Westliche Heuristik nur nutzen, wenn sie genug Treffer liefert
        val mig = (if (western.size >= 5) western else withPoster).take(15)
        // Takes up to 15 movies, chosen from the Latin-script titles only when at least 5 of those
        // have posters. Example: 3 such titles among 40 with posters means the first 15 of all 40
        // are used.
        if (mig.isNotEmpty() && _state.value.trendItems.isEmpty()) {
            _state.update { recompute(it.copy(trendItems = mig)) }
        }
    }

    /** Extrahiert Server, User, Pass aus einer M3U-URL im Xtream-Pattern. */
    private fun parseXtreamFromM3UUrl(url: String): Triple<String, String, String>? {
        try {
            if (!url.contains("get.php")) return null
            val uri = URI(url)
            val qp = uri.rawQuery?.split("&")?.associate { p ->
                val idx = p.indexOf('=')
                if (idx < 0) p to "" else p.substring(0, idx) to URLDecoder.decode(p.substring(idx + 1), "UTF-8")
            } ?: return null
            val user   = qp["username"] ?: return null
            val pass   = qp["password"] ?: return null
            val server = "${uri.scheme}://${uri.host}" + (if (uri.port != -1) ":${uri.port}" else "")
            return Triple(server, user, pass)
        } catch (_: Exception) {
        }
        return null
    }

    /** Heuristik: mehr als 80 % der Zeichen liegen im lateinischen Bereich. */
    private fun isWesternTitle(name: String): Boolean {
        // Counts characters from space up to U+024F, which covers basic and extended Latin
        // letters, digits and punctuation. A title with 9 of 10 such characters scores 0.9 and
        // passes; exactly 0.8 does not.
        if (name.isBlank()) return false
        val latin = name.count { it in ' '..'\u024F' }
        val ratio = latin.toDouble() / name.length
        return ratio > 0.8
    }

    /** Lädt Trendfilme zur dbPlaylistId vom Backend. */
    private suspend fun fetchTrendingFromDbId(dbId: String): List<Movie> =
        withContext(Dispatchers.IO) {
            // The body is parsed whatever the HTTP status; a blank body or any exception gives an
            // empty list.
            val url = "${System.getProperty("solderel.mediaBackend", "https://media-backend.example")}/api/tv/${URLEncoder.encode(dbId, "UTF-8")}/trending?type=movie"
            runCatching {
                val text = http.newCall(Request.Builder().url(url).build())
                    .execute().use { it.body?.string() }
                if (text.isNullOrBlank()) emptyList() else parseTrendingArray(text)
            }.getOrDefault(emptyList())
        }

    /** Holt Trendfilme direkt von einer URL (M3U /m3u/trending oder Xtream /xtream/trending). */
    internal suspend fun fetchTrendingFromUrl(url: String): List<Movie> =
        withContext(Dispatchers.IO) {
            // A non-2xx status, a missing body, a JSON null or any exception gives an empty list,
            // so callers only check for emptiness.
            try {
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@use emptyList<Movie>()
                    val json = resp.body?.string() ?: return@use emptyList<Movie>()
                    val arr = gson.fromJson(json, JsonArray::class.java) ?: return@use emptyList<Movie>()
                    parseTrendingJsonArray(arr)
                }
            } catch (_: Exception) { emptyList() }
        }

    /** Parst ein Trending-Array aus JSON-Text. */
    internal fun parseTrendingArray(json: String): List<Movie> {
        // Maps the entries through mapTrendRaw and sorts them with the rating comparator. JSON
        // text that is not an array makes gson throw, and that gives an empty list.
        return try {
            val type = TrendingArrayTypeToken.type
            val arr: List<TrendRaw> = gson.fromJson<List<TrendRaw>>(json, type) ?: return emptyList()
            mapTrendRaw(arr).sortedWith(TrendingArrayRatingComparator())
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Parst ein bereits geparstes Trending-JsonArray. */
    internal fun parseTrendingJsonArray(arr: JsonArray): List<Movie> {
        // Works like parseTrendingArray but starts from an already parsed JsonArray instead of
        // text.
        return try {
            val type = TrendingJsonArrayTypeToken.type
            val rawList: List<TrendRaw> = gson.fromJson<List<TrendRaw>>(arr, type) ?: return emptyList()
            mapTrendRaw(rawList).sortedWith(TrendingJsonArrayRatingComparator())
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Wandelt Trending-Rohdaten in Filme um: Titel und http-Poster sind Pflicht. */
    private fun mapTrendRaw(raw: List<TrendRaw>): List<Movie> {
        // Each entry needs a non-blank title and an http poster, taken from the first of poster,
        // image, thumbnail, cover and backdrop that qualifies. A missing media type is treated as
        // a movie.
        return raw.mapNotNull { t ->
            val title  = t.name?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val poster = listOfNotNull(t.poster, t.image, t.thumbnail, t.cover, t.backdrop)
                .firstOrNull { it.isNotBlank() && (it.startsWith("http")) }
                ?: return@mapNotNull null
            // Serien filtern, nur Filme
            val media  = t.mediaType?.lowercase()
            if (media != null && media != "movie" && media != "vod") return@mapNotNull null
            // Without an id, the title's hashCode is used; url may end up empty.
            Movie(
                id         = "trend_${t.id ?: title.hashCode()}",
                name       = title,
                url        = t.url ?: "",
                poster     = poster,
                rating     = t.rating,
                year       = t.year,
                category   = t.category ?: "",
            )
        }
    }

    // ── Watch movies ──────────────────────────────────────────────────────────
    internal suspend fun loadWatchMovies(allMovies: List<Movie>) {
        // Joins the saved progress with the given catalog by id. Entries are dropped when they
        // belong to a series, have no duration, have a position under 30, are at 95 % or more, or
        // are not in this catalog. Example: position 5800 of 6000 is 96.7 % and is dropped as
        // finished. The rest are sorted by position, furthest first.
        val byId = allMovies.associateBy { it.id }
        val ids  = prefs.getAllWatchProgressIds()
        val wms  = ids.mapNotNull { id ->
            val p = prefs.getWatchProgress(id) ?: return@mapNotNull null
            if (p.seriesId != null) return@mapNotNull null
            if (p.duration <= 0) return@mapNotNull null
            val pct = p.position.toFloat() / p.duration
            if (p.position < 30L || pct >= 0.95f) return@mapNotNull null
            val m = byId[id] ?: return@mapNotNull null
            WatchMovie(movie = m, position = p.position,
                duration = p.duration, percent = pct, savedAt = p.savedAt)
        }
        val sorted     = if (wms.size > 1) wms.sortedByDescending { it.position } else wms
        _state.update { recompute(it.copy(watchMovies = sorted)) }
    }

    // ── Events ────────────────────────────────────────────────────────────────
    fun setSearchQuery(q: String) {
        // The raw query updates at once, without recompute. Filtering only runs 180 ms after the
        // last keystroke, because each call cancels the previous wait. When the timer fires, the
        // debounced value is copied from state, so it is the text current at that moment.
        _state.update { it.copy(searchQuery = q) }
        debounceJob?.cancel()
        debounceJob = viewModelScope.launch {
            delay(180)
            _state.update { recompute(it.copy(debouncedSearchQuery = it.searchQuery)) }
        }
    }

    /**
     * Filters category names by case-insensitive substring inside recompute; unlike the movie
     * search, it has no debounce.
     */
    fun setCatSearch(q: String) {
        _state.update { recompute(it.copy(catSearch = q)) }
    }

    /**
     * The state changes right away, while setCategorySortBody runs in its own coroutine, so the
     * two are not ordered relative to each other.
     */
    fun setCategorySort(s: CategorySort) {
        viewModelScope.launch { setCategorySortBody(s) }
        _state.update { recompute(it.copy(categorySort = s)) }
    }

    /**
     * Hidden categories are stored per playlist key, so the key from the current state decides
     * which set is read.
     */
    fun reloadHiddenMovieCategories() {
        viewModelScope.launch {
            val hidden = prefs.getHiddenMovieCategories(playlistKeyFromState())
            _state.update { recompute(it.copy(hiddenCategories = hidden)) }
        }
    }

    /**
     * Also resets the sort to DEFAULT; CUSTOM with an empty order would simply keep the incoming
     * order.
     */
    fun clearMovieCategoryOrder() {
        val key = playlistKeyFromState()
        viewModelScope.launch { prefs.removeMovieCategoryOrder(key) }
        _state.update { recompute(it.copy(categoryOrder = emptyList(), categorySort = CategorySort.DEFAULT)) }
    }

    fun setContentSort(s: ContentSort) {
        _state.update { recompute(it.copy(contentSort = s)) }
    }

    /**
     * These expansion flags feed none of the derived fields, so they are set without recompute.
     */
    fun setTrendExpanded(b: Boolean) {
        _state.update { it.copy(trendExpanded = b) }
    }

    fun setWatchExpanded(b: Boolean) {
        _state.update { it.copy(watchExpanded = b) }
    }

    /** Manuelle Aktualisierung für Weiterschauen. */
    fun refreshWatchMovies() {
        // Uses the movies currently in state. After loadXtreamCategoryMovies that is only the
        // active category, so progress for movies in other categories is not listed.
        viewModelScope.launch(Dispatchers.IO) {
            loadWatchMovies(_state.value.movies)
        }
    }

    fun setShowCatSort(b: Boolean)   { _state.update { it.copy(showCatSortModal = b) } }
    fun setShowContentSort(b: Boolean){ _state.update { it.copy(showContentSortModal = b) } }

    fun saveCategoryOrder(names: List<String>) {
        // The key is taken before launching, so a playlist switch during the save does not send
        // the order to the new playlist.
        val key = playlistKeyFromState()
        viewModelScope.launch {
            saveCategoryOrderBody(names, key)
        }
    }

    /**
     * Reads the whole favorite set back from prefs after the toggle, so the state matches what was
     * stored.
     */
    fun toggleFavorite(id: String) {
        viewModelScope.launch {
            prefs.toggleMovieFavorite(id)
            // Nur Favoriten aus prefs neu laden
            val newFavorites = prefs.getMovieFavoriteIds()
            _state.update { st ->
                recompute(st.copy(favorites = newFavorites))
            }
        }
    }

    /**
     * Removes the entry from storage and from the visible row without reloading the catalog.
     */
    fun removeFromWatch(movieId: String) {
        viewModelScope.launch {
            prefs.removeWatchProgress(movieId)
            _state.update { st ->
                recompute(st.copy(watchMovies = st.watchMovies.filter { it.movie.id != movieId }))
            }
        }
    }

    /**
     * Removes every stored progress entry, including series entries that never appear in
     * watchMovies.
     */
    fun clearAllWatch() {
        viewModelScope.launch {
            prefs.getAllWatchProgressIds().forEach { id ->
                prefs.removeWatchProgress(id)
            }
            _state.update { recompute(it.copy(watchMovies = emptyList())) }
        }
    }

    /**
     * The index is saved first because loadInitial and loadMovies read the active index from
     * prefs. Clearing movies shows the loading state instead of the previous playlist's list.
     */
    fun switchPlaylist(idx: Int) {
        viewModelScope.launch {
            prefs.setActivePlaylistIndex(idx)
            _state.update { it.copy(isLoading = true, movies = emptyList(), activePlaylistIdx = idx) }
            reloadForPlaylist()
        }
    }

    // ── recompute() ───────────────────────────────────────────────────────────
    /**
     * Applies a state recomputed from an earlier snapshot. Fields other coroutines set meanwhile
     * stay: merged categories (profile mode only), the DB total and the trending row.
     */
    private fun MoviesUiState.keepLive(cur: MoviesUiState): MoviesUiState {
        val s = copy(mergedCatItemsFromDb = if (cur.activeMergeKeys.size > 1) cur.mergedCatItemsFromDb else null)
        // recompute only runs when the DB total or the trending row differs, since those feed
        // catItems and rightData; otherwise the snapshot state is used as it is.
        return if (s.dbAllMoviesTotal == cur.dbAllMoviesTotal && s.trendItems == cur.trendItems) s
        else recompute(s.copy(dbAllMoviesTotal = cur.dbAllMoviesTotal, trendItems = cur.trendItems))
    }

    /**
     * Rebuilds catItems, filtered, rows and rightData together from the inputs in st, so these
     * four agree with each other. It also reads fuzzyIndex, which lives outside st, so the search
     * result depends on whether the index has been built yet.
     */
    internal fun recompute(st: MoviesUiState): MoviesUiState {
        val catItems    = buildCatItems(st)
        val filtered    = buildFiltered(st)
        // Raster mit festen 5 Spalten
        val rows        = filtered.chunked(5)
        // Rows are numbered from 0, and those numbers become the MovieRow keys. Example: 12 movies
        // give rows 0, 1 and 2 holding 5, 5 and 2 movies.
        val rightData   = buildRightData(st, rows)
        return st.copy(
            catItems = catItems, filtered = filtered,
            rows = rows, rightData = rightData,
        )
    }

    /** Wendet gespeicherte category-order an. Neue Kategorien → hinten. */
    private fun applyMovieCatOrder(catItems: List<RawCatItem>, order: List<String>): List<RawCatItem> {
        // Example: order [B, X, A] over the items [A, B, C] gives [B, A, C]. Names no longer
        // present are skipped, and unlisted items keep their incoming order at the end.
        if (order.isEmpty()) return catItems
        val orderSet = order.toSet()
        val inOrder  = order.mapNotNull { name -> catItems.find { it.name == name } }
        val appended = catItems.filter { it.name !in orderSet }
        return inOrder + appended
    }

    /**
     * Builds the category column: Favoriten first, but only when some favorite is in movies, then
     * Alle, then the sorted categories without hidden ones. A count of -1 marks an unknown total.
     * The categories come from the first source that applies: DB categories in profile mode, then
     * the Xtream category map, then counts over the loaded movies.
     */
    private fun buildCatItems(st: MoviesUiState): List<RawCatItem> {
        // Profil (>1 Playlist): Kategorien aus der DB
        val dbCats = st.mergedCatItemsFromDb
        // Needs more than one merge key and categories already loaded from the DB; until
        // loadMergedCatItems fills them, the branches below apply.
        if (st.activeMergeKeys.size > 1 && dbCats != null) {
            val allCount = if (st.dbAllMoviesTotal > 0) st.dbAllMoviesTotal else -1
            val favCount = st.movies.count { it.id in st.favorites }
            var sorted = sortCats(dbCats, st.categorySort)
            if (st.categorySort == CategorySort.CUSTOM) sorted = applyMovieCatOrder(sorted, st.categoryOrder)
            // Hidden Categories filtern (auch im Profil-Modus)
            val visible = sorted.filter { it.name !in st.hiddenCategories }
            val favs  = if (favCount > 0) listOf(RawCatItem(name = "Favoriten", count = favCount)) else emptyList()
            var catItems = favs + listOf(RawCatItem(name = "Alle", count = allCount)) + visible
            // Here the category search also removes Favoriten and Alle when they do not match.
            if (st.catSearch.isNotBlank()) {
                catItems = catItems.filter { it.name.lowercase().contains(st.catSearch.lowercase()) }
            }
            return catItems
        }

        // Xtream mit Kategorien-Map
        if (st.isXtream && st.xtreamCatMap.isNotEmpty()) {
            // The category search is applied inside buildCatItemsFromXtream, before the fixed
            // entries are added, so in this branch Alle and Favoriten stay even when they do not
            // match.
            val served = buildCatItemsFromXtream(st.xtreamCatMap.keys.toList(), st.categorySort, st.catSearch)
            val sorted = if (st.categorySort == CategorySort.CUSTOM) applyMovieCatOrder(served, st.categoryOrder) else served
            val items  = sorted.filter { it.name == "Alle" || it.name !in st.hiddenCategories }
            val favCount = st.movies.count { it.id in st.favorites }
            val allCount = if (st.dbAllMoviesTotal > 0) st.dbAllMoviesTotal else -1
            val favorites = listOf(RawCatItem(name = "Favoriten", count = favCount))
            return if (favCount > 0) favorites + listOf(RawCatItem(name = "Alle", count = allCount)) + items
                   else listOf(RawCatItem(name = "Alle", count = allCount)) + items
        }
        // Counts movies per category in first-seen order, which NEU and CUSTOM keep as the base
        // order.
        val countMap = LinkedHashMap<String, Int>()
        st.movies.forEach { m -> countMap[m.category] = (countMap[m.category] ?: 0) + 1 }
        val favCount = st.movies.count { it.id in st.favorites }
        val raw = countMap.map { RawCatItem(it.key, it.value) }
        val itemsPerCat: Map<String, List<String>> = if (st.categorySort == CategorySort.DEFAULT) {
            // Smart Sort braucht die Titel pro Kategorie, nur im DEFAULT-Modus
            st.movies.groupBy({ it.category }, { it.name })
        } else emptyMap()
        val rawSorted = sortCats(raw, st.categorySort, itemsPerCat)
        val sorted = if (st.categorySort == CategorySort.CUSTOM)
            applyMovieCatOrder(rawSorted, st.categoryOrder) else rawSorted
        val fav = if (favCount > 0) listOf(RawCatItem("Favoriten", favCount)) else emptyList()
        // Without a DB total, the loaded size is shown only when it is between 1 and 4999; 0, or
        // 5000 and more, shows -1.
        val allCount = if (st.dbAllMoviesTotal > 0) st.dbAllMoviesTotal else if (st.movies.size in 1..4999) st.movies.size else -1
        val catItems = fav + listOf(RawCatItem("Alle", allCount)) + sorted.filter { it.name !in st.hiddenCategories }
        if (st.catSearch.isNotBlank())
            return catItems.filter { it.name.lowercase().contains(st.catSearch.lowercase()) }
        return catItems
    }

    /**
     * Xtream categories carry no counts, so each gets -1, and a COUNT sort leaves them in their
     * incoming order.
     */
    private fun buildCatItemsFromXtream(
        names:      List<String>,
        sort:       CategorySort,
        catSearch:  String,
    ): List<RawCatItem> {
        val items = names.map { RawCatItem(name = it, count = -1) }
        var out = sortCats(items, sort)
        if (catSearch.isNotBlank()) out = out.filter { it.name.lowercase().contains(catSearch.lowercase()) }
        return out
    }

    /**
     * Picks the source list by category, then applies the search, the content sort and
     * de-duplication by id, in that order.
     */
    private fun buildFiltered(st: MoviesUiState): List<Movie> {
        // Im Xtream-Modus enthält movies bereits nur die aktive Kategorie
        val source = if (st.isXtream) {
            when (st.activeCategory) {
                "Favoriten" -> st.movies.filter { it.id in st.favorites }
                else -> st.movies
            }
        } else when (st.activeCategory) {
            "Alle"      -> st.movies
            "Favoriten" -> st.movies.filter { it.id in st.favorites }
            else        -> st.movies.filter { it.category == st.activeCategory }
        }
        var result = source
        val query = st.debouncedSearchQuery.trim()
        // Search stays within the current source through inCat and returns at most 200 movies.
        // Substring matches on the whole query come first, then titles where every query token
        // hits fuzzily. Example: "matirx reloded" finds "The Matrix Reloaded" in the second pass.
        if (query.isNotBlank()) {
            val normed = norm(query)
            val inCat  = source.map { it.id }.toSet()
            val tokens = normed.split(Regex("\\s+")).filter { it.isNotEmpty() }
            val index  = fuzzyIndex
            // Until buildSearchIndex has run, the search scans the source with plain substring
            // matching on normalized titles.
            if (index.isNotEmpty()) {
                // PASS 1: Substring-Treffer
                val subHit = index.asSequence()
                    .filter { it.movie.id in inCat && it.full.contains(normed) }
                    .map { it.movie }.take(200).toList()
                val seen = subHit.map { it.id }.toSet()
                // PASS 2: alle Tokens mit Tippfehler-Toleranz
                val fuzzy = index.asSequence()
                    .filter { e -> e.movie.id !in seen && e.movie.id in inCat && tokens.all { tok -> fuzzyTokenHit(tok, e) } }
                    .map { it.movie }.take(200 - subHit.size).toList()
                result = (subHit + fuzzy).take(200)
            } else {
                result = source.asSequence()
                    .filter { norm(it.name).contains(normed) }
                    .take(200).toList()
            }
        }
        // Sorting comes after the 200 cap, so with a query only the kept results are sorted.
        // NEWLY_ADDED compares years as text, and movies without a year go last.
        result = when (st.contentSort) {
            ContentSort.TOP_RATED   -> result.sortedWith(TrendingArrayRatingComparator())
            ContentSort.NEWLY_ADDED -> result.sortedByDescending { it.year   }
            ContentSort.DEFAULT     -> result
        }
        // Distinct by ID: verhindert Duplikate in der Liste
        val seen = mutableSetOf<String>()
        return result.filter { seen.add(it.id) }
    }

    /**
     * The right pane runs Weiterschauen, Trendfilme, Toolbar and then the rows. The two shelves
     * are hidden while a search is active, and the loading placeholder replaces all rows.
     */
    private fun buildRightData(st: MoviesUiState, rows: List<List<Movie>>): List<RightItem> {
        val items    = mutableListOf<RightItem>()
        val isSearch = st.debouncedSearchQuery.isNotBlank()
        if (!isSearch && st.watchMovies.isNotEmpty()) items += RightItem.Weiterschauen
        if (!isSearch && st.trendItems.isNotEmpty())  items += RightItem.Trendfilme
        items += RightItem.Toolbar
        if (st.isCategoryMoviesLoading) {
            items += RightItem.CategoryLoading
        } else {
            rows.forEachIndexed { i, row -> items += RightItem.MovieRow(row, i) }
        }
        return items
    }

    /**
     * Sortiert Kategorien nach dem gewählten Modus. Für DEFAULT nutzt die
     * Smart-Sortierung die Titel pro Kategorie aus itemsPerCat.
     */
    private fun sortCats(
        list: List<RawCatItem>,
        sort: CategorySort,
        itemsPerCat: Map<String, List<String>> = emptyMap(),
    ): List<RawCatItem> = when (sort) {
        // A-Z and Z-A compare normalized names, so accents and punctuation do not change the
        // order.
        CategorySort.AZ -> list.sortedBy { norm(it.name) }
        CategorySort.ZA -> list.sortedByDescending { norm(it.name) }
        // Sorting is stable, so equal counts, such as the -1 of Xtream categories, keep their
        // incoming order.
        CategorySort.COUNT -> list.sortedByDescending { it.count }
        // NEU und CUSTOM behalten die Provider-Reihenfolge
        CategorySort.NEU -> list
        CategorySort.CUSTOM -> list
        CategorySort.DEFAULT -> {
            val sorted = CategorySortUtil.smartSortCategories(
                list.map { it.name },
                itemsPerCat,
            )
            // Positions come from the smart-sorted names. A name missing from that result maps to
            // null and sorts before all others.
            val pos = sorted.withIndex().associate { (i, s) -> s to i }
            list.sortedBy { pos[it.name] }
        }
    }

    // ── Misc ──────────────────────────────────────────────────────────────────
    /** Extrahiert Attributwert aus EXTINF-Zeile, manuell, kein Regex */
    private fun extractAttr(line: String, attr: String): String? {
        // Takes the text between attr=" and the next quote: group-title="Action" gives Action. The
        // first occurrence wins, and an empty or unclosed value gives null.
        val needle = "$attr=\""
        val start  = line.indexOf(needle)
        if (start < 0) return null
        val s = start + needle.length
        val e = line.indexOf('"', s)
        return if (e > s) line.substring(s, e) else null
    }

    /**
     * A null or unknown stored value falls back to DEFAULT.
     */
    internal fun parseCatSort(s: String?): CategorySort = when (s) {
        "AZ"   -> CategorySort.AZ; "ZA" -> CategorySort.ZA
        "COUNT"-> CategorySort.COUNT; "NEU"-> CategorySort.NEU
        "CUSTOM"-> CategorySort.CUSTOM; else -> CategorySort.DEFAULT
    }

    /**
     * Returns null for a missing key, a JSON null, or a value that asString rejects, such as an
     * object.
     */
    private fun JsonObject.str(k: String): String? = try {
        get(k)?.let { if (it.isJsonNull) null else it.asString }
    } catch (_: Exception) { null }

    // ── TMDB details ──────────────────────────────────────────────────────────
    suspend fun loadTmdbDetail(movie: Movie): TmdbDetail = withContext(Dispatchers.IO) {
        // The title and an optional non-blank year are URL-encoded into the backend details query.
        // Any exception or non-2xx reply gives an empty TmdbDetail, so a miss and an error look
        // the same.
        try {
            val titleEnc = URLEncoder.encode(movie.name, "UTF-8")
            val yearParam = movie.year?.takeIf { it.isNotBlank() }
                ?.let { "&year=" + URLEncoder.encode(it, "UTF-8") } ?: ""
            val url = "${System.getProperty("solderel.mediaBackend", "https://media-backend.example")}/api/tv/tmdb/details?title=$titleEnc&type=movie$yearParam"
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val txt = if (resp.isSuccessful) resp.body?.string() else null
                if (txt.isNullOrBlank()) TmdbDetail() else parseTmdb(txt)
            }
        } catch (_: Exception) {
            TmdbDetail()
        }
    }

    internal fun parseTmdb(text: String): TmdbDetail {
        return try {
            // A null parse result throws through !! and lands in the catch, which returns an empty
            // TmdbDetail.
            val o     = gson.fromJson(text, JsonObject::class.java)!!
            val plot  = o.str("overview")
            // Genres come from the array joined with ", ", skipping blanks. When the array is
            // missing or yields nothing, the string field is used instead.
            val genre = o.getAsJsonArray("genres")?.mapNotNull {
                it?.let { e -> if (e.isJsonNull) null else e.asString }?.takeIf { s -> s.isNotBlank() }
            }?.joinToString(", ")
                ?.takeIf { it.isNotBlank() }
                ?: o.str("genre")  // String-Genres vom Backend
            // Takes at most 12 cast entries. Entries without a name are dropped, a missing id
            // becomes 0, and an element that is not an object makes the whole parse return empty.
            val cast  = o.getAsJsonArray("cast")?.take(12)?.mapNotNull { ce ->
                val c = ce.asJsonObject; val nm = c?.str("name") ?: return@mapNotNull null
                CastMember(id = c.get("id")?.takeUnless { it.isJsonNull }?.asInt ?: 0, name = nm, character = c.str("character") ?: "", profilePath = c.str("profilePath"))
            } ?: emptyList()
            val trailerKey = o.str("trailerKey")
            val director   = o.str("director")
            // The reply carries only a trailer key, and the full video link is built here.
            val trailer    = trailerKey?.let { "https://www.youtube.com/watch?v=$it" }
            TmdbDetail(overview = plot, cast = cast, director = director, genre = genre,
                       trailerUrl = trailer)
        } catch (_: Exception) { TmdbDetail() }
    }

    // ── Xtream VOD-Info laden ─────────────────────────────────────────────
    /**
     * Ruft get_vod_info direkt vom Xtream-Server ab.
     * Gibt immer ein TmdbDetail zurück (kann leer sein bei Fehler).
     */
    suspend fun loadXtreamMovieInfo(movie: Movie): TmdbDetail {
        // Needs a vodId. The playlist is looked up with the index held in state, falling back to
        // the single saved playlist, and it must resolve to Xtream. Every failure returns an empty
        // TmdbDetail.
        val vodId = movie.vodId ?: return TmdbDetail()
        return withContext(Dispatchers.IO) {
            try {
                val playlist = prefs.getAllPlaylists().getOrNull(_state.value.activePlaylistIdx)
                    ?: prefs.getPlaylist() ?: return@withContext TmdbDetail()
                val resolvedPlaylist = resolvePlaylist(playlist)
                if (resolvedPlaylist.type != "xtream" && resolvedPlaylist.xtreamServer == null) return@withContext TmdbDetail()
                val api = XtreamApi(resolvedPlaylist)
                api.getVodInfo(vodId)
            } catch (e: Exception) {
                TmdbDetail()
            }
        }
    }
}
