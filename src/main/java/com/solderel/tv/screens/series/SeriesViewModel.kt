/*
 * Backs the series screen: one MutableStateFlow holds the UI state, and the paging, count and
 * total flows are keyed off that state, so changing a state field restarts the matching query.
 * Loading goes from the active playlist in the preferences to the in-memory cache, then the disk
 * files, then Room, and finally a streamed import from the panel. Each path ends by filling
 * allSeries, the search index and the category list, then refreshing "Weiterschauen". Most state
 * writes pass through recompute, which rebuilds the category list and the right-column sections,
 * so a change that affects them must be wrapped in it.
 */
package com.solderel.tv.screens.series

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.screens.series.reloadHiddenSeriesCategories as reloadHiddenSeriesCategoriesNow
import com.solderel.tv.screens.series.removeFromWatch as removeFromWatchNow
import com.solderel.tv.screens.series.setCategorySort as saveCategorySort
import java.io.File
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Backend host of the trending lists; -Dsolderel.mediaBackend points it elsewhere. */
internal val MEDIA_BACKEND: String = System.getProperty("solderel.mediaBackend", "https://media-backend.example")

/**
 * ViewModel der Serien-Seite. Activity-scoped (AppNavigation holt dieselbe Instanz für
 * ManageCategories), daher baut die Default-Factory sie mit der Application.
 */
class SeriesViewModel(application: Application) : AndroidViewModel(application) {

    /** One paged query; a change of any field starts a new pager. */
    data class SeriesPageKey(
        val activeCache: String,
        val mergeKeys: List<String>,
        val category: String,
        val searchQuery: String,
        val contentSort: SeriesContentSort,
        val favorites: Set<String> = emptySet(),   // nur für "Favoriten"
    )

    // The application context, not an activity, so it stays valid for the ViewModel's whole life
    // and is used for filesDir and the Room repositories.
    val context: Context = application
    val prefs = AppPreferences(application)
    val gson = Gson()
    // Shared by the trending and device-status calls; a read can take up to 120 s before it fails.
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    // Single mutable source of the screen state; uiState is its read-only view for the UI.
    val _state = MutableStateFlow(SeriesUiState())
    val uiState: StateFlow<SeriesUiState> = _state.asStateFlow()

    // Bis zu 5000 Serien im Speicher (Weiterschauen, Kategorien, Suche nach Namen)
    @Volatile var allSeries: List<SeriesItem> = emptyList()
    // Set by reloadForPlaylist as a lazy async, so the backend lookup starts only when something
    // awaits it; each reload cancels it and replaces it.
    var dbPlaylistIdDeferred: Deferred<String?>? = null
    // Cancelled on every playlist reload so the trending load for the previous playlist stops.
    var trendingJob: Job? = null
    // The pending debounced search; every new query and every category change cancels it, so a
    // late result cannot overwrite newer state.
    private var searchJob: Job? = null
    // Pairs of normalized name and item; always replaced as a whole list, and @Volatile makes the
    // new list visible to the search running on Dispatchers.Default.
    @Volatile private var searchIndex: List<Pair<String, SeriesItem>> = emptyList()

    /** The content-sort modal flag; the state calls it showContentSortModal. */
    var showContentSort: Boolean
        get() = _state.value.showContentSortModal
        set(value) { _state.update { it.copy(showContentSortModal = value) } }

    // ── Paging and counts ─────────────────────────────────────────────────────
    val pagedSeries: Flow<PagingData<SeriesItem>> = SeriesPageKeyFlow(_state, this)
        .distinctUntilChanged()
        .flatMapLatest { key -> flow { SeriesPagesTransform(this@SeriesViewModel)(this, key) } }
        .cachedIn(viewModelScope)

    // Eagerly starts collecting at construction with 0 as the initial value, so the count is ready
    // before any screen subscribes.
    val seriesTotal: StateFlow<Int> = SeriesTripleFlow(_state, this)
        .distinctUntilChanged()
        .flatMapLatest { triple -> flow { SeriesCountTransform(this@SeriesViewModel)(this, triple) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // Not shared or cached: each collector runs its own count query through flatMapLatest.
    val dbAllSeriesTotalFlow: Flow<Int> = SeriesPairFlow(_state, this)
        .distinctUntilChanged()
        .flatMapLatest { pair -> flow { SeriesAllCountTransform(this@SeriesViewModel)(this, pair) } }

    // Kept in the companion object, so it outlives this ViewModel and is read first by
    // loadInitialData; reloadForPlaylist clears it.
    companion object {
        /** Letzte Ladung (Serien, Kategorien, Zeitstempel), überlebt den ViewModel. */
        @JvmField @Volatile var memCache: Triple<List<SeriesItem>, List<SeriesRawCatItem>, Long>? = null
        fun setMemCache(value: Triple<List<SeriesItem>, List<SeriesRawCatItem>, Long>?) { memCache = value }
        /**
         * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        private const val CACHE_TTL_MS = 24 * 60 * 60 * 1000L
    }

    // The five coroutines run concurrently in viewModelScope and are all cancelled together when
    // the ViewModel is cleared.
    init {
        viewModelScope.launch { PlaylistLoader(this@SeriesViewModel).load(this) }
        viewModelScope.launch { MergeSignalObserver(this@SeriesViewModel).observe() }
        viewModelScope.launch { PlaylistChangeObserver(this@SeriesViewModel).observe() }
        viewModelScope.launch { ProfileChangeObserver(this@SeriesViewModel).observe() }
        viewModelScope.launch { DbTotalObserver(this@SeriesViewModel).observe() }
    }

    // ── Keys ──────────────────────────────────────────────────────────────────
    fun resolvePlaylist(pl: PlaylistData): PlaylistData = resolvePlaylistForDetail(pl)

    /** Room- und Datei-Key; derselbe wie in ManageCategories, Jugendschutz und PlaylistCleanup. */
    fun buildSeriesCacheKey(server: String, username: String): String =
        "sr_v1_${server}_${username}".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)

    // Without a playlist the key is "default"; Xtream playlists use the shared cache key, and
    // others use the URL's hash code.
    fun seriesPlaylistKey(): String {
        val pl = _state.value.playlist ?: return "default"
        val r = resolvePlaylist(pl)
        return if (r.xtreamServer != null && r.xtreamUsername != null) buildSeriesCacheKey(r.xtreamServer, r.xtreamUsername)
        else "m_${pl.url?.hashCode()}".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
    }

    // ── Categories ────────────────────────────────────────────────────────────
    fun norm(s: String): String =
        Normalizer.normalize(s.lowercase().trim(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

    /** "Alle" first, then one item per category in the order the panel lists them. */
    fun buildCatItems(list: List<SeriesItem>): List<SeriesRawCatItem> =
        listOf(SeriesRawCatItem("Alle", list.size)) +
            list.groupingBy { it.category.ifBlank { "Sonstige" } }.eachCount().map { (name, n) -> SeriesRawCatItem(name, n) }

    // Keeps every "Alle" entry in front and sorts only the rest; any other sort value, such as
    // DEFAULT, leaves the rest in its incoming order.
    fun sortCats(cats: List<SeriesRawCatItem>, sort: SeriesCategorySort, order: List<String>): List<SeriesRawCatItem> {
        val (head, rest) = cats.partition { it.name == "Alle" }
        val sorted = when (sort) {
            SeriesCategorySort.COUNT -> rest.sortedWith(SortCatsByCountDescending())
            // The stored order is turned into a name→index map; if a name occurs twice in it,
            // associate keeps the later index.
            SeriesCategorySort.CUSTOM -> rest.sortedWith(SortCatsByNameIndex(order.withIndex().associate { it.value to it.index }))
            SeriesCategorySort.AZ -> rest.sortedWith(SortCatsByNormName(this))
            SeriesCategorySort.ZA -> rest.sortedWith(SortCatsByNormNameDescending(this))
            else -> rest
        }
        return head + sorted
    }

    /** Derived parts of the state: merged categories and the sections of the right column. */
    fun recompute(s: SeriesUiState): SeriesUiState {
        // Merged categories from Room are used only when more than one merge key is active and
        // they have been loaded; otherwise the current catItems stay as they are.
        val merged = s.mergedCatItemsFromDb
        val cats = if (s.activeMergeKeys.size > 1 && merged != null)
            // "Alle" is rebuilt from the merged counts: categories with 3 and 4 series give "Alle"
            // 7. Then the list is sorted with the state's sort and order.
            sortCats(listOf(SeriesRawCatItem("Alle", merged.sumOf { it.count })) + merged, s.categorySort, s.categoryOrder)
        else s.catItems
        // Toolbar always comes first; the other sections appear only when they have content, and
        // the loading placeholder appears only while loading with a Room total of zero.
        val right = buildList {
            add(SeriesRightItem.Toolbar)
            if (s.watchSeries.isNotEmpty()) add(SeriesRightItem.Weiterschauen)
            if (s.trendItems.isNotEmpty()) add(SeriesRightItem.Trendserien)
            if (s.isLoading && s.dbAllSeriesTotal == 0) add(SeriesRightItem.CategoryLoading)
        }
        return s.copy(catItems = cats, rightData = right)
    }

    // ── Search ────────────────────────────────────────────────────────────────
    fun buildSeriesSearchIndex(list: List<SeriesItem>) {
        // Names go through norm, so "Café " is indexed as "cafe"; the index holds only what was in
        // the list at the time of the call.
        searchIndex = list.map { norm(it.name) to it }
    }

    /** Finds a loaded series by its name (e.g. a pick from the AI chat): exact, then partial. */
    fun findSeries(name: String): SeriesItem? {
        val q = norm(name)
        // An exact match wins over a partial one, and within each pass the first indexed item
        // wins. With an empty query, every name contains "", so the first indexed series is
        // returned unless some name normalizes to empty.
        return searchIndex.firstOrNull { it.first == q }?.second ?: searchIndex.firstOrNull { it.first.contains(q) }?.second
    }

    fun setSearchQuery(q: String) {
        searchJob?.cancel()
        // The raw query is written at once so the text field shows it, while filtering waits for
        // the debounce.
        _state.update { it.copy(searchQuery = q) }
        searchJob = viewModelScope.launch {
            // Debounce: if this coroutine is cancelled during the 300 ms delay, no state update
            // happens.
            delay(300L)
            // The next search state is computed on Dispatchers.Default, off the calling thread.
            val next = withContext(Dispatchers.Default) {
                // Works on a snapshot of the state with the new debounced query, so the
                // calculation does not touch _state off the main thread.
                nextSearch(_state.value.copy(debouncedSearchQuery = q))
            }
            // Only the three search-derived fields are copied back, so other fields that changed
            // during the calculation are kept.
            _state.update { it.copy(debouncedSearchQuery = next.debouncedSearchQuery, catItems = next.catItems, rightData = next.rightData) }
        }
    }

    // ── UI actions ────────────────────────────────────────────────────────────
    fun setActiveCategory(name: String, catIdx: Int = -1) {
        searchJob?.cancel()
        // Clears both queries along with the cancelled job, so the new category shows unfiltered
        // and a pending search cannot bring the old query back.
        _state.update { recompute(it.copy(activeCategory = name, activeCategoryIdx = catIdx, searchQuery = "", debouncedSearchQuery = "")) }
    }

    fun setContentSort(sort: SeriesContentSort) {
        // contentSort is part of the page key, so this also starts a new pager.
        _state.update { it.copy(contentSort = sort, showContentSortModal = false) }
    }

    fun setCategorySort(sort: SeriesCategorySort) {
        // Sorts the current list at once, then recompute runs. When merged categories are active,
        // recompute sorts them by the new categorySort.
        _state.update { recompute(it.copy(categorySort = sort, catItems = sortCats(it.catItems, sort, it.categoryOrder))) }
        // Persisting runs in the background and does not wait before the state changes.
        viewModelScope.launch { saveCategorySort(sort) }
    }

    fun setTrendExpanded(expanded: Boolean) = _state.update { it.copy(trendExpanded = expanded) }
    fun setWatchExpanded(expanded: Boolean) = _state.update { it.copy(watchExpanded = expanded) }
    fun setCatSearch(q: String) = _state.update { it.copy(catSearch = q) }

    fun toggleFavorite(id: String) {
        // Runs the toggle in viewModelScope, so it is cancelled if the ViewModel is cleared before
        // it finishes.
        viewModelScope.launch { SeriesViewModelToggleFavorite(this@SeriesViewModel, id).invokeSuspend() }
    }

    fun removeFromWatch(seriesId: String) {
        viewModelScope.launch { removeFromWatchNow(seriesId) }
    }

    fun clearAllWatch() {
        viewModelScope.launch {
            // Only series entries; movie progress (no seriesId) stays.
            for (id in prefs.getAllWatchProgressIds()) {
                // Entries without a seriesId are skipped, so only series progress is deleted.
                if (prefs.getWatchProgress(id)?.seriesId != null) prefs.clearWatchProgress(id)
            }
            // Reloads the section so "Weiterschauen" disappears once no series progress is left.
            loadWatchSeries()
        }
    }

    fun reloadHiddenSeriesCategories() {
        viewModelScope.launch { reloadHiddenSeriesCategoriesNow() }
    }

    /** After the detail page or the player: favourites and "Weiterschauen" from the preferences. */
    fun refreshFromPrefs() {
        viewModelScope.launch {
            val favs = prefs.getSeriesFavorites()
            // recompute runs because favourites feed the "Favoriten" page key.
            _state.update { recompute(it.copy(favorites = favs)) }
            refreshWatchSeries()
        }
    }

    fun loadSeries(showRefreshing: Boolean = true) {
        // showRefreshing is passed through to runLoadSeries as it is.
        viewModelScope.launch { runLoadSeries(showRefreshing) }
    }

    // ── Continue watching ─────────────────────────────────────────────────────
    suspend fun loadWatchSeries() = coroutineScope { WatchSeriesLoader(this@SeriesViewModel).invoke(this) }

    // ── Loading ───────────────────────────────────────────────────────────────
    fun reloadForPlaylist() {
        // Old work is stopped before anything new starts: trending, the id lookup, and the
        // in-memory data, so loadInitialData cannot reuse the previous playlist's series.
        trendingJob?.cancel()
        dbPlaylistIdDeferred?.cancel()
        setMemCache(null)
        viewModelScope.launch {
            reloadForPlaylistUpdate()
            // LAZY means the backend lookup waits until the trending load awaits it.
            dbPlaylistIdDeferred = async(start = CoroutineStart.LAZY) { reloadForPlaylistResolveId() }
            // The initial load runs on IO as a child of this coroutine, alongside trending rather
            // than before it.
            launch(Dispatchers.IO) { reloadForPlaylistLoadInitial() }
            // Kept in trendingJob so the next reload can cancel it.
            trendingJob = launch { reloadForPlaylistLoadTrending() }
        }
    }

    // Reads the merge keys from the current state each time it is called.
    suspend fun refreshMergedCatItemsFromRoom() = refreshMergedCatItemsFromRoom(_state.value.activeMergeKeys)

    /** Preferences of the playlist, then memory cache, disk cache, Room, and else the panel. */
    suspend fun loadInitialData() {
        // Uses the playlist at the active index; if that index is out of range, the single stored
        // playlist is used.
        val raw = prefs.getAllPlaylists().getOrNull(prefs.getActivePlaylistIndex()) ?: prefs.getPlaylist()
        if (raw == null) {
            // Without any playlist, loading ends with an error state and nothing else is loaded.
            _state.update { recompute(it.copy(isLoading = false, importInfo = SeriesImportInfo("error", "Keine Playlist gespeichert"))) }
            return
        }
        _state.update { it.copy(playlist = raw) }
        val favs = prefs.getSeriesFavorites()
        val key = seriesPlaylistKey()
        val sortName = prefs.getSeriesCatSortFor(key)
        // The stored sort name is matched ignoring case; a missing or unknown name falls back to
        // DEFAULT.
        val sort = SeriesCategorySort.entries.firstOrNull { it.name.equals(sortName, ignoreCase = true) } ?: SeriesCategorySort.DEFAULT
        val order = prefs.getSeriesCatOrder(key) ?: emptyList()
        _state.update { it.copy(favorites = favs, categorySort = sort, categoryOrder = order) }

        val pl = resolvePlaylist(raw)
        val server = pl.xtreamServer
        val user = pl.xtreamUsername
        // A playlist without Xtream server and user cannot be imported, so it ends in the "empty"
        // state.
        if (server.isNullOrBlank() || user.isNullOrBlank()) {
            _state.update { recompute(it.copy(isLoading = false, importInfo = SeriesImportInfo("empty"))) }
            return
        }
        val cKey = buildSeriesCacheKey(server, user)
        // Checks memory, then disk, then Room. Room counts only when it has rows, and then gives
        // at most 5000 series stamped with the current time.
        val cached = memCache ?: loadInitialDiskCache(cKey) ?: withContext(Dispatchers.IO) {
            val repo = AppRepos.series(context)
            if (repo.count(cKey) == 0) null
            else repo.first(cKey, 5000).let { Triple(it, buildCatItems(it), System.currentTimeMillis()) }
        }
        if (cached == null) {
            // Nothing cached: a full server import, which also sets the final state.
            loadFromServer(raw)
            return
        }
        // Cached series are shown right away; the hidden-category reload and the state update
        // follow on this data.
        allSeries = cached.first
        buildSearchIndexOnLoad()
        reloadHiddenSeriesCategoriesNow()
        _state.update { recompute(it.copy(isLoading = false, importInfo = if (allSeries.isEmpty()) SeriesImportInfo("empty") else null)) }
        loadWatchSeries()
        // Stale data is refreshed afterwards: a timestamp 25 h old gives 90,000,000 ms, which is
        // more than 86,400,000. Room-built data carries the current time, so it never triggers
        // this.
        if (System.currentTimeMillis() - cached.third > CACHE_TTL_MS) loadFromServer(raw)
    }

    /** Streams the panel's series into Room (batches of 2000) and keeps the first 5000 in memory. */
    suspend fun loadFromServer(pl: PlaylistData) {
        val r = resolvePlaylist(pl)
        // A trailing slash is removed so "$server/player_api.php" does not get a double slash.
        val server = r.xtreamServer?.trimEnd('/')
        val user = r.xtreamUsername
        // A missing password is sent as an empty string.
        val pass = r.xtreamPassword ?: ""
        if (server.isNullOrBlank() || user.isNullOrBlank()) {
            _state.update { recompute(it.copy(isLoading = false, isRefreshing = false, importInfo = SeriesImportInfo("empty"))) }
            return
        }
        // "loading" is shown for the whole streamed import.
        _state.update { it.copy(importInfo = SeriesImportInfo("loading")) }
        try {
            val cKey = buildSeriesCacheKey(server, user)
            // A failed category fetch is tolerated: series then keep their raw category id.
            val catIdToName = HashMap<String, String>()
            // Category entries without an id or a name are skipped.
            runCatching {
                val arr = gson.fromJson(fetchJson("$server/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_series_categories"), JsonArray::class.java)
                arr?.forEach { e ->
                    val o = e.asJsonObject
                    val id = o.str("category_id") ?: return@forEach
                    catIdToName[id] = o.str("category_name") ?: return@forEach
                }
            }
            val repo = AppRepos.series(context)
            val batch = ArrayList<SeriesItem>(2000)
            val uiBuffer = ArrayList<SeriesItem>(5000)
            val total = Ref.IntRef()
            val firstBatchDone = Ref.BooleanRef()
            // Each streamed item goes through the writer, which fills batch for Room and uiBuffer
            // for memory and updates total and firstBatchDone.
            val onItem = XtreamSeriesBatchWriter(catIdToName, cKey, batch, uiBuffer, total, firstBatchDone, repo)
            XtreamApi(server, user, pass).streamSeries { onItem.invoke(it) }
            // Rest der letzten Charge schreiben; beim ersten Schreiben wird der alte Stand ersetzt
            if (!firstBatchDone.element) repo.clearAndInsertFirstBatch(cKey, batch, total.element - batch.size)
            else repo.insertBatch(cKey, batch, total.element - batch.size)
            batch.clear()

            // A copy, so later changes to uiBuffer do not reach allSeries.
            allSeries = uiBuffer.toList()
            // Both steps finish before coroutineScope returns; the index must come after allSeries
            // is set because it reads that field.
            coroutineScope {
                RecordBufferedSeriesCategories(uiBuffer).invoke(this)
                SeriesSearchIndexBuilder(this@SeriesViewModel).invoke(this)
            }
            val cats = buildCatItems(allSeries)
            val saveTs = System.currentTimeMillis()
            // Memory and disk get the same timestamp, so both age together against the 24 h limit.
            setMemCache(Triple(allSeries, cats, saveTs))
            saveSeriesDiskCache(cKey, allSeries, cats, saveTs)
            reloadHiddenSeriesCategoriesNow()
            _state.update { recompute(it.copy(isLoading = false, isRefreshing = false,
                importInfo = if (allSeries.isEmpty()) SeriesImportInfo("empty") else null)) }
            loadWatchSeries()
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled reload stops instead of showing an error.
            if (e is CancellationException) throw e
            // Error text is cut to 80 characters; an exception without a message shows
            // "Lade-Fehler".
            val msg = e.message?.take(80) ?: "Lade-Fehler"
            _state.update { recompute(it.copy(isLoading = false, isRefreshing = false, importInfo = SeriesImportInfo("error", msg))) }
        }
    }

    // ── Disk cache: <key>.json, <key>_cats.json, <key>_ts.txt ─────────────────
    fun loadSeriesDiskCache(key: String): Triple<List<SeriesItem>, List<SeriesRawCatItem>, Long>? = runCatching {
        // Any missing file, bad timestamp or parse error makes the whole load return null, so all
        // three files are needed.
        val dir = context.filesDir
        val ts = File(dir, "${key}_ts.txt").readText().trim().toLong()
        val list: List<SeriesItem> = File(dir, "$key.json").bufferedReader().use { gson.fromJson(it, SeriesItemTypeToken().type) }
        val cats: List<SeriesRawCatItem> = File(dir, "${key}_cats.json").bufferedReader().use { gson.fromJson(it, SeriesRawCatTypeToken().type) }
        Triple(list, cats, ts)
    }.getOrNull()

    fun saveSeriesDiskCache(key: String, list: List<SeriesItem>, cats: List<SeriesRawCatItem>, ts: Long) {
        // Write errors are swallowed; the timestamp file is written last.
        runCatching {
            val dir = context.filesDir
            File(dir, "$key.json").bufferedWriter().use { gson.toJson(list, it) }
            File(dir, "${key}_cats.json").bufferedWriter().use { gson.toJson(cats, it) }
            File(dir, "${key}_ts.txt").writeText(ts.toString())
        }
    }

    // ── Trending ──────────────────────────────────────────────────────────────
    /** Trendserien vom Backend (über die dbPlaylistId), sonst die bestbewerteten geladenen Serien. */
    suspend fun loadTrendingFull() {
        // Suspends until the lazy lookup has finished, which is what starts it.
        val dbId = awaitDbPlaylistId()
        val fromServer = if (dbId.isNullOrBlank()) emptyList()
            else fetchTrendingDirect("$MEDIA_BACKEND/api/tv/${URLEncoder.encode(dbId, "UTF-8")}/trending?type=series")
        // Backend results replace trendItems only when non-empty; otherwise the fallback runs.
        if (fromServer.isNotEmpty()) _state.update { recompute(it.copy(trendItems = fromServer)) }
        else runTrendingFallback()
    }

    suspend fun fetchTrendingFromUrl(url: String): List<SeriesItem> = withContext(Dispatchers.IO) {
        runCatching {
            // A non-successful response or a missing body yields no body, which leads to an empty
            // list.
            val body = http.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.string() else null }
            val raw: List<TrendRawSeries> = gson.fromJson(body ?: return@runCatching emptyList(), ParseTrendingArrayType().type) ?: emptyList()
            raw.mapNotNull { t ->
                val id = (t.id as? Number)?.toLong()?.toString() ?: t.id?.toString() ?: return@mapNotNull null
                // The poster falls back through poster, cover, image and thumbnail in that order,
                // and a missing category becomes "".
                SeriesItem(id = id, name = t.name ?: return@mapNotNull null,
                    poster = t.poster ?: t.cover ?: t.image ?: t.thumbnail, year = t.year, rating = t.rating, category = t.category ?: "")
            }.sortedWith(ParseTrendingArrayComparator<SeriesItem>())
        }.getOrDefault(emptyList())
    }

    suspend fun applyLocalTrendingFallback() {
        // Waits until the first load has finished.
        _state.first { !it.isLoading }
        // Only series with an http poster count; at most 15 are kept after sorting.
        val top = allSeries.filter { it.poster?.startsWith("http") == true }
            .sortedWith(ParseTrendingArrayComparator<SeriesItem>()).take(15)
        // Applied only while trendItems is still empty, so results from the backend are never
        // replaced.
        if (top.isNotEmpty() && _state.value.trendItems.isEmpty()) _state.update { recompute(it.copy(trendItems = top)) }
    }

    /** dbPlaylistId of the active playlist: stored, else from the device status on the backend. */
    suspend fun resolveDbPlaylistIdSuspend(): String? = try {
        val pl = prefs.getAllPlaylists().getOrNull(prefs.getActivePlaylistIndex()) ?: prefs.getPlaylist()
        // A stored non-blank id wins, and the network is used only when none is stored.
        pl?.dbPlaylistId?.takeIf { it.isNotBlank() } ?: run {
            // Without a device MAC there is nothing to look up.
            val mac = prefs.getDeviceMac() ?: return null
            val body = withContext(Dispatchers.IO) {
                http.newCall(Request.Builder().url("$MEDIA_BACKEND/api/tv/status/" + URLEncoder.encode(mac, "UTF-8")).build())
                    .execute().use { it.body?.string() }
            } ?: return null
            val dev = gson.fromJson(body, com.google.gson.JsonObject::class.java)?.getAsJsonObject("device") ?: return null
            // The id inside the device's playlist object wins over one directly on the device.
            dev.getAsJsonObject("playlist")?.str("dbPlaylistId") ?: dev.str("dbPlaylistId")
        }
    } catch (e: Exception) {
        // Cancellation is rethrown; any other error yields null.
        if (e is CancellationException) throw e
        null
    }
}
