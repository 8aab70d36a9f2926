/*
 * Holds all live TV screen state in one StateFlow of LiveTVUiState, which every action replaces
 * with a copy. Construction runs the start loaders in order and starts the observers for playlist,
 * profile, merge and EPG-shift changes. Channel loading turns the stored playlist into a cache
 * key, shows the disk cache if there is one, and imports the playlist into Room only when both the
 * disk cache and Room are empty. Categories go from the raw loaded list through the chosen sort
 * and the hidden filter into display items that always begin with "Alle" and "Favoriten". Paged
 * channels and their count rebuild whenever the playlist JSON, active keys, category or debounced
 * search changes.
 */
package com.solderel.tv.screens.livetv

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.solderel.tv.data.api.XmltvEpgRepo
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.api.XtreamClient
import com.solderel.tv.data.model.CatItem
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.EpgEntry
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.lib.m3uTitle
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Live TV: Kanäle (Room + Disk-Cache), Kategorien, EPG, Favoriten, Vollbild und Multi-View.
 * Activity-scoped, so ManageCategories shares the same instance.
 */
class LiveTVViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Changes go through update { it.copy(...) }, which retries until its compare-and-set
     * succeeds, so two coroutines updating different fields do not overwrite each other.
     */
    val _uiState = MutableStateFlow(LiveTVUiState())
    val uiState: StateFlow<LiveTVUiState> = _uiState.asStateFlow()

    val prefs = AppPreferences(application)
    val gson = Gson()
    /**
     * Shared client used for the blocking M3U download in streamM3uChannels.
     */
    val httpClient: OkHttpClient = XtreamClient.client

    /** Cache keys of every active playlist; index 0 is the primary. */
    val activePlaylistKeys = MutableStateFlow<List<String>>(emptyList())
    /**
     * Cache key of the primary playlist from the last load or import, empty before the first one.
     * It names the total file in bestAllCount, the Room source for favourites, and the fallback
     * for channels without a playlistKey.
     */
    var lastLiveTvKey: String = ""
    /**
     * Volatile because it is read from other threads during an import. While it is true,
     * bestAllCount does not trust the Room count alone.
     */
    @Volatile var liveImportInProgress: Boolean = false

    /** Categories as loaded (panel order), before sort and hide. */
    var rawBaseCatItems: List<CatItem> = emptyList()
    /** rawBaseCatItems in the chosen sort. */
    var baseCatItems: List<CatItem> = emptyList()
    /**
     * Category names in the user's custom order for the primary key. Only the CUSTOM sort uses it.
     */
    var savedCatOrder: List<String> = emptyList()
    /**
     * Keyed by epgId, or by channel id when epgId is null. getChannelEpg stores only non-empty
     * lists, so an empty result is fetched again next time.
     */
    val epgCache: MutableMap<String, List<EpgEntry>> = EpgCache()

    /**
     * Each keystroke cancels this job, so only the last query's debounce finishes.
     */
    private var chSearchJob: Job? = null

    /** Room total of the primary playlist ("Alle"). */
    val dbAllChannelsTotalFlow: Flow<Int> = activePlaylistKeys
        .map { it.firstOrNull().orEmpty() }
        .distinctUntilChanged()
        .transformLatest { with(TotalCountAllTransform(this@LiveTVViewModel)) { invoke(it) } }

    /** The stored playlist as JSON, as the key builders read it. */
    private val playlistJsonFlow: Flow<String?> = prefs.playlistFlow.map { pl -> pl?.let { gson.toJson(it) } }

    /**
     * The four inputs become one key. distinctUntilChanged skips pager rebuilds for an equal key,
     * transformLatest cancels the older pager when the key changes, and cachedIn lets new
     * collectors reuse the pages within viewModelScope.
     */
    val pagedChannels: Flow<PagingData<Channel>> = combine(
        playlistJsonFlow, activePlaylistKeys, ActiveCategoryPairFlow(_uiState), DebouncedSearchFlow(_uiState),
    ) { json, keys, cat, needle -> PagedChannelsKeyBuilder(this)(json, keys, cat, needle) }
        .distinctUntilChanged()
        .transformLatest { with(ChannelPagingTransform(this@LiveTVViewModel)) { invoke(it) } }
        .cachedIn(viewModelScope)

    /** Count of the list shown: playlist, category and search. */
    val pagedChannelsTotal: Flow<Int> = combine(
        playlistJsonFlow, ActiveCategoryNameFlow(_uiState), DebouncedSearchFlow(_uiState),
    ) { json, cat, needle -> PagedChannelsTotalKeys(this)(json, cat, needle) }
        .distinctUntilChanged()
        .transformLatest { with(TotalCountTransform(this@LiveTVViewModel)) { invoke(it) } }

    /**
     * The three start loaders run one after another in a single coroutine, so channels load only
     * after the category order and favourites steps return. Each observer gets its own coroutine
     * so that none blocks the others.
     */
    init {
        // Called before any coroutine starts, so loadChannels can already call ensure and
        // getChannelEpg can call lookup.
        XmltvEpgRepo.init(application)
        viewModelScope.launch {
            loadCategoryOrderOnStart()
            loadFavoritesOnStart()
            loadChannelsOnStart()
        }
        viewModelScope.launch { observeMergeSignal() }
        viewModelScope.launch { observePlaylistChanges() }
        viewModelScope.launch { observeProfileChanges() }
        viewModelScope.launch { prefs.epgShiftFlow.collect(EpgShiftCollector(this@LiveTVViewModel)) }
        viewModelScope.launch { observeDbAllChannelsTotal() }
    }

    /**
     * epgShiftMinutes lives here rather than per instance, so every instance's xmltvTimeToMillis
     * applies the same shift.
     */
    companion object {
        /** EPG-Verschiebung in Minuten, für alle Instanzen gleich. */
        @Volatile var epgShiftMinutes: Int = 0

        /**
         * The Triple is destructured as server, user and password in resolveXtreamPlaylist.
         */
        fun parseXtreamFromUrl(url: String): Triple<String, String, String>? = ParentalControl.parseXtreamFromUrl(url)
    }

    // ── Playlist keys ─────────────────────────────────────────────────────────

    /** Xtream credentials, taken from the fields or from a get.php URL; null for a plain M3U. */
    fun resolveXtreamPlaylist(pl: PlaylistData): PlaylistData? {
        // All three fields must be present, and then the URL is ignored. If any field is blank,
        // the code falls through to parsing the URL.
        if (!pl.xtreamServer.isNullOrBlank() && !pl.xtreamUsername.isNullOrBlank() && !pl.xtreamPassword.isNullOrBlank()) return pl
        // Only a URL containing "get.php" is parsed for credentials; anything else returns null
        // and is treated as M3U.
        val url = pl.url?.takeIf { it.contains("get.php") } ?: return null
        val (server, user, pass) = parseXtreamFromUrl(url) ?: return null
        // Returns a copy, so the stored playlist keeps its original fields.
        return pl.copy(xtreamServer = server, xtreamUsername = user, xtreamPassword = pass)
    }

    /** "ltv_v1_{server}_{user}" for Xtream, "ltvm3u_v1_{url hash}" for M3U (as ManageCategories builds them). */
    fun buildLiveTvCacheKey(pl: PlaylistData): String? {
        // The Xtream key needs only server and username; the password is not part of it. M3U uses
        // the URL's hashCode, and a null or blank URL yields null.
        val raw = if (!pl.xtreamServer.isNullOrBlank() && !pl.xtreamUsername.isNullOrBlank())
            "ltv_v1_${pl.xtreamServer}_${pl.xtreamUsername}"
        else pl.url?.takeIf { it.isNotBlank() }?.let { "ltvm3u_v1_" + it.hashCode() } ?: return null
        return raw.replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
    }

    /**
     * Empty when there is no stored playlist or no key can be built. Callers test for blank.
     */
    suspend fun liveTvPlaylistKey(): String =
        prefs.getPlaylist()?.let { buildLiveTvCacheKey(resolveXtreamPlaylist(it) ?: it) }.orEmpty()

    /**
     * Active playlists are indexes into the full list. Indexes out of range are dropped, and
     * duplicate keys are removed.
     */
    suspend fun allActiveLiveTvKeys(): List<String> {
        val all = prefs.getAllPlaylists()
        val keys = prefs.getActivePlaylists().mapNotNull { all.getOrNull(it) }
            .mapNotNull { buildLiveTvCacheKey(resolveXtreamPlaylist(it) ?: it) }.distinct()
        // With no active key, the result falls back to the primary key alone, or to an empty list.
        return keys.ifEmpty { listOfNotNull(liveTvPlaylistKey().takeIf { it.isNotBlank() }) }
    }

    // ── Loaders ───────────────────────────────────────────────────────────────

    suspend fun loadFavorites() {
        val favs = prefs.getFavorites()
        _uiState.update { it.copy(favorites = favs) }
        // Display items are rebuilt only once categories are loaded. Before that the list would
        // hold only "Alle" and "Favoriten".
        if (rawBaseCatItems.isNotEmpty()) _uiState.update { it.copy(catItems = buildDisplayCatItems(favs)) }
    }

    suspend fun loadCategoryOrder() {
        val key = liveTvPlaylistKey()
        savedCatOrder = prefs.getLiveTvCatOrder(key) ?: emptyList()
        val saved = prefs.getLiveTvCatSortFor(key)
        // The stored name is matched case-insensitively. A null or unknown name falls back to
        // DEFAULT.
        val sort = LiveTvCatSort.entries.firstOrNull { it.name.equals(saved, ignoreCase = true) } ?: LiveTvCatSort.DEFAULT
        val hidden = prefs.getHiddenLiveTvCategories(key)
        _uiState.update { it.copy(catOrder = savedCatOrder, catSort = sort, hiddenCategories = hidden) }
        // With no categories loaded, only the state is updated; the next load applies the sort and
        // order.
        if (rawBaseCatItems.isNotEmpty()) {
            rebuildBaseCatItems(sort = sort, catOrder = savedCatOrder)
            _uiState.update { it.copy(catItems = buildDisplayCatItems(it.favorites)) }
        }
    }

    /** Disk cache first, then Room; only when both are empty the playlist is imported. */
    suspend fun loadChannels() {
        val pl = prefs.getPlaylist()
        val xt = pl?.let { resolveXtreamPlaylist(it) }
        val key = pl?.let { buildLiveTvCacheKey(xt ?: it) }
        // Without a playlist or key, loading stops with the NO_PLAYLIST error and isLoading
        // cleared.
        if (pl == null || key == null) {
            _uiState.update { it.copy(isLoading = false, error = "NO_PLAYLIST") }
            return
        }
        lastLiveTvKey = key
        loadActivePlaylistKeys()
        // The XMLTV fetch runs in its own IO coroutine that this method does not wait for.
        // runCatching swallows any failure, including from the !! calls.
        if (xt != null) viewModelScope.launch(Dispatchers.IO) {
            runCatching { XmltvEpgRepo.ensure(xt.xtreamServer!!, xt.xtreamUsername!!, xt.xtreamPassword!!) }
        }
        // The files are read on IO. A missing or unparseable file gives null.
        val disk = withContext(Dispatchers.IO) { loadDiskChannelsSuspend(key) }
        // A disk hit is shown at once, before Room is consulted.
        if (disk != null) {
            applyChannelResult(disk.first, disk.second, key)
            RoomChannelStopgap(this, key, disk.first)()
        }
        // The import runs only when the disk cache is missing and Room has no rows for the key.
        // Only this path sets isLoading back to true.
        if (disk == null && countChannelsRoomSuspend(key) == 0) {
            _uiState.update { it.copy(isLoading = true, error = null) }
            withContext(Dispatchers.IO) {
                if (xt != null) importXtreamChannelsSuspend(xt, key) else importM3uChannels(pl.url.orEmpty(), key)
            }
        } else {
            // Room categories replace the disk categories whenever Room returns any non-blank
            // rows.
            refreshCatItemsFromRoom(key)
        }
        // catItems is empty only if no buildDisplayCatItems ran, because that always adds "Alle"
        // and "Favoriten".
        _uiState.update { it.copy(isLoading = false, error = if (it.catItems.isEmpty()) "NO_CHANNELS" else null) }
    }

    suspend fun reloadForPlaylist() = reloadForPlaylist(this)
    suspend fun reloadForProfile() = reloadForProfile(this)
    suspend fun reloadHiddenCategories() = reloadHiddenCategories(this)
    suspend fun reloadMergedCategories() = reloadMergedCategories(this)

    /** After ManageCategories changed sort, order or hidden set. */
    suspend fun reloadSortAndHide() {
        // loadCategoryOrder writes the new sort, order and hidden set to state before the
        // hidden-category reload runs.
        loadCategoryOrder()
        reloadHiddenCategories()
    }

    /**
     * Names come in load order, before sort and hide, so hidden categories are included.
     */
    fun getAllRawCategoryNames(): List<String> = rawBaseCatItems.map { it.name }

    // ── Import ────────────────────────────────────────────────────────────────

    suspend fun streamXtreamChannels(pl: PlaylistData, cacheKey: String): Pair<List<Channel>, List<CatItem>> {
        val api = XtreamApi(pl)
        // coroutineScope waits for both fetches, and a failure in either cancels the other and
        // propagates.
        val (cats, channels) = coroutineScope { FetchLiveCategoriesAndChannels(api)(this) }
        // Maps category id to display name. A channel whose id is missing here gets a null group
        // in resolveGroup.
        val catMap = cats.associate { it.categoryId to it.categoryName }
        val repo = AppRepos.channels(getApplication<Application>())
        val batch = mutableListOf<Channel>()
        val ui = mutableListOf<Channel>()
        val total = Ref.IntRef()
        val firstInserted = Ref.BooleanRef()
        // IntRef and BooleanRef are mutable boxes, so the overload can report back the running
        // total and whether a first batch was inserted.
        streamXtreamChannels(channels, api, catMap, cacheKey, batch, ui, total, firstInserted, repo)
        // Rest unter 2000 (oder alles, wenn es nie einen vollen Batch gab)
        if (!firstInserted.element) repo.clearAndInsertFirstBatch(cacheKey, batch, total.element - batch.size)
        else repo.insertBatch(cacheKey, batch, total.element - batch.size)
        // Counts come only from the ui list. A server category with no channel in it is dropped,
        // and the server's category order is kept. For example, cats [News, Sport] with three News
        // channels gives [CatItem(News, 3)].
        val counts = ui.groupingBy { it.group }.eachCount()
        return ui to cats.mapNotNull { c -> counts[c.categoryName]?.let { CatItem(c.categoryName, it) } }
    }

    /**
     * A null categoryId, or an id not in catMap, gives a null group.
     */
    fun resolveGroup(catMap: Map<String, String>, categoryId: String?, streamId: String): String? =
        categoryId?.let { catMap[it] }

    /** Downloads and parses an M3U playlist (#EXTINF with tvg-id, tvg-logo, group-title) into Room. */
    suspend fun streamM3uChannels(url: String, cacheKey: String): Pair<List<Channel>, List<CatItem>> {
        // execute() blocks the calling thread. A non-2xx response throws with the code and URL,
        // and a null body counts as an empty playlist.
        val text = httpClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}: $url")
            resp.body?.string().orEmpty()
        }
        // Captures each key="value" attribute, such as tvg-id or group-title. Keys may contain
        // letters, digits, underscore and hyphen.
        val attr = Regex("""([\w-]+)="([^"]*)"""")
        val channels = mutableListOf<Channel>()
        var info: String? = null
        // This is a small state machine. #EXTINF stores info, other # lines and blank lines are
        // skipped, and the next plain line is taken as the stream URL. A URL with no #EXTINF
        // before it is ignored.
        for (line in text.lineSequence().map { it.trim() }) {
            when {
                line.startsWith("#EXTINF") -> info = line
                line.isEmpty() || line.startsWith("#") -> {}
                info != null -> {
                    // Filme und Serien-Episoden gehören nicht ins Live TV
                    if (!line.contains("/movie/") && !line.contains("/series/")) {
                        // Attributes are parsed only for kept entries. The channel id hashes the
                        // URL, so identical URLs share one id.
                        val a = attr.findAll(info).associate { it.groupValues[1] to it.groupValues[2] }
                        channels += Channel(
                            id = "m3u_" + line.hashCode(),
                            name = m3uTitle(info).ifBlank { a["tvg-name"].orEmpty() },
                            url = line,
                            logo = a["tvg-logo"]?.takeIf { it.isNotBlank() },
                            group = a["group-title"]?.takeIf { it.isNotBlank() },
                            epgId = a["tvg-id"]?.takeIf { it.isNotBlank() },
                        )
                    }
                    // info is cleared even for a skipped movie or series URL, so the next #EXTINF
                    // starts fresh.
                    info = null
                }
            }
        }
        // Room gets the full list, replacing whatever was stored under this key.
        AppRepos.channels(getApplication<Application>()).replacePlaylist(cacheKey, channels)
        // Channels without group-title stay in the list but appear in no category.
        val cats = channels.groupingBy { it.group }.eachCount().mapNotNull { (g, n) -> g?.let { CatItem(it, n) } }
        // The returned list is capped at 10000 channels, while the category counts cover all of
        // them.
        return channels.take(10000) to cats
    }

    /**
     * Cache files sit under the app's filesDir, named after the key.
     */
    private fun cacheFile(name: String) = File(getApplication<Application>().filesDir, name)

    /**
     * Writes four files per key: channels, categories, a timestamp, and a total that is the sum of
     * the category counts. Any I/O error is ignored.
     */
    fun saveLiveTvDiskCache(key: String, channels: List<Channel>, cats: List<CatItem>) {
        runCatching {
            cacheFile("$key.json").writeText(gson.toJson(channels))
            cacheFile("${key}_cats.json").writeText(gson.toJson(cats))
            cacheFile("${key}_ts.txt").writeText(System.currentTimeMillis().toString())
            cacheFile("${key}_total.txt").writeText(cats.sumOf { it.count }.toString())
        }
    }

    /**
     * Only the channel and category files are read. If either is missing or unparseable, the
     * result is null.
     */
    fun loadLiveTvDiskCache(key: String): Pair<List<Channel>, List<CatItem>>? = runCatching {
        val ch: List<Channel> = gson.fromJson(cacheFile("$key.json").readText(), ChannelListTypeToken().type)
        val cats: List<CatItem> = gson.fromJson(cacheFile("${key}_cats.json").readText(), LiveTvDiskCacheCatType().type)
        ch to cats
    }.getOrNull()

    /** Runs on Main: shows an import or cache result. */
    fun applyChannelResult(channels: List<Channel>, cats: List<CatItem>, cacheKey: String) {
        // Runs without a dispatcher switch, so the caller must already be on Main.
        // filteredChannels is replaced only while "Alle" is the active category.
        lastLiveTvKey = cacheKey
        rawBaseCatItems = cats
        val s = _uiState.value
        rebuildBaseCatItems(sort = s.catSort, catOrder = savedCatOrder)
        _uiState.update {
            it.copy(
                isLoading = false, error = null, allChannels = channels,
                filteredChannels = if (it.activeCategoryName == "Alle") channels else it.filteredChannels,
                catItems = buildDisplayCatItems(it.favorites),
            )
        }
    }

    /** Categories with counts from Room (merged when several playlists are active). */
    suspend fun refreshCatItemsFromRoom(key: String) {
        // A blank key or a failed Room query returns without changing anything.
        if (key.isBlank()) return
        val rows = runCatching { loadCategoriesForKeys(this, activePlaylistKeys.value, key) }.getOrElse { return }
        // Maps each current category name to its position, so the sort can keep the existing order
        // for known names.
        val known = rawBaseCatItems.withIndex().associate { it.value.name to it.index }
        val cats = rows.filter { it.name.isNotBlank() }.map { CatItem(it.name, it.count) }
            .sortedWith(SortCatItemsByIndex(known))
        // An empty Room result keeps the current categories.
        if (cats.isEmpty()) return
        RecordSeenCategories(cats.map { it.name })()
        // Fields and state are changed on Main, as in applyChannelResult.
        withContext(Dispatchers.Main) {
            rawBaseCatItems = cats
            rebuildBaseCatItems(sort = _uiState.value.catSort, catOrder = savedCatOrder)
            _uiState.update { it.copy(isLoading = false, catItems = buildDisplayCatItems(it.favorites)) }
        }
    }

    // ── Categories ────────────────────────────────────────────────────────────

    fun sortCatItemsBy(items: List<CatItem>, sort: LiveTvCatSort, catOrder: List<String>): List<CatItem> = when (sort) {
        LiveTvCatSort.AZ -> items.sortedWith(SortCatItemsByName())
        LiveTvCatSort.ZA -> items.sortedWith(CatNameDescendingComparator)
        LiveTvCatSort.COUNT -> items.sortedWith(CatCountDescendingComparator)
        LiveTvCatSort.CUSTOM -> items.sortedWith(SortCatItemsByIndex(catOrder.withIndex().associate { it.value to it.index }))
        // DEFAULT keeps the order the categories were loaded in.
        LiveTvCatSort.DEFAULT -> items
    }

    fun rebuildBaseCatItems(sort: LiveTvCatSort, catOrder: List<String>) {
        baseCatItems = sortCatItemsBy(rawBaseCatItems, sort, catOrder)
    }

    /** "Alle" and "Favoriten" first, then the sorted categories without the hidden ones. */
    fun buildDisplayCatItems(favorites: Set<String>): List<CatItem> {
        val hidden = _uiState.value.hiddenCategories
        // The "Alle" count comes from bestAllCount, with the sum of the visible base counts as the
        // fallback.
        val all = bestAllCount(lastLiveTvKey, _uiState.value.dbAllChannelsTotal, baseCatItems.sumOf { it.count })
        // Hidden names are removed only from the base categories. "Alle" and "Favoriten" always
        // stay, and the favourites count is the size of the set.
        return listOf(CatItem("Alle", all), CatItem("Favoriten", favorites.size)) +
            baseCatItems.filter { it.name !in hidden }
    }

    /** The Room count once the import is done; during an import the larger of Room, last import and [fallback]. */
    fun bestAllCount(key: String, dbCount: Int, fallback: Int): Int {
        // If Room's count is positive and no import is running, it is returned directly. For
        // example, dbCount 500 gives 500. During an import with dbCount 2000, cached 12000 and
        // fallback 0, the result is 12000.
        if (dbCount > 0 && !liveImportInProgress) return dbCount
        // A missing or unparseable total file counts as 0.
        val cached = runCatching { cacheFile("${key}_total.txt").readText().trim().toInt() }.getOrDefault(0)
        return maxOf(dbCount, cached, fallback)
    }

    fun setCatSearch(q: String) = _uiState.update { it.copy(catSearch = q) }

    fun setCategorySort(sort: LiveTvCatSort) {
        rebuildBaseCatItems(sort = sort, catOrder = savedCatOrder)
        // The new sort shows at once and the modal closes. Saving the sort follows in a coroutine.
        _uiState.update { it.copy(catSort = sort, showCatSortModal = false, catItems = buildDisplayCatItems(it.favorites)) }
        viewModelScope.launch { setCategorySortUpdate(sort) }
    }

    /** Clears the custom order and goes back to the panel order. */
    fun deleteCategoryOrder() {
        // The order is cleared before the reload, so the reload reads the cleared state.
        viewModelScope.launch {
            clearLiveTvCategoryOrder()
            reloadSortAndHide()
        }
    }

    fun setActiveCategory(name: String, catPlaylistKey: String? = null) {
        val s = _uiState.value
        // The instant list is built from channels in memory, so the UI responds before any Room
        // query.
        val instant = when (name) {
            "Alle" -> s.allChannels
            "Favoriten" -> s.allChannels.filter { it.id in s.favorites }
            else -> s.allChannels.filter { it.group == name }
        }
        // Changing category clears both the typed and the debounced channel search.
        _uiState.update {
            it.copy(activeCategoryName = name, activeCategoryPlaylistKey = catPlaylistKey, filteredChannels = instant,
                chSearch = "", debouncedChSearch = "")
        }
        viewModelScope.launch {
            when (name) {
                "Alle" -> {}
                // Favoriten aus Room (mit rowKey für das Zappen)
                "Favoriten" -> {
                    val favs = runCatching {
                        // Favourites are taken from the first 20000 Room rows of the primary key.
                        // On error the in-memory list stays.
                        AppRepos.channels(getApplication<Application>()).first(lastLiveTvKey, 20000)
                            .filter { it.id in s.favorites }
                    }.getOrDefault(instant)
                    // The result applies only if this category is still active, so a newer
                    // selection wins.
                    _uiState.update { if (it.activeCategoryName == name) it.copy(filteredChannels = favs) else it }
                }
                else -> setActiveCategoryUpdate(catPlaylistKey, name, lastLiveTvKey, instant)
            }
        }
    }

    // ── Channels ──────────────────────────────────────────────────────────────

    fun setChSearch(q: String) {
        _uiState.update { it.copy(chSearch = q) }
        // Cancelling the previous job restarts the debounce.
        chSearchJob?.cancel()
        chSearchJob = viewModelScope.launch { delayedChSearchUpdate() }
    }

    fun setGlobalSearch(q: String) = _uiState.update { it.copy(globalSearch = q) }

    /**
     * The query is cleared both when opening and when closing.
     */
    fun showGlobalSearch(show: Boolean) = _uiState.update { it.copy(showGlobalSearch = show, globalSearch = "") }

    fun showCatSortModal(show: Boolean) = _uiState.update { it.copy(showCatSortModal = show) }

    /** Plays [channel] in the preview; the URL follows after 300 ms, the EPG in the background. */
    fun selectChannel(channel: Channel) {
        // fsChannels snapshots the current list. A channel not in it gives index -1, which is
        // raised to 0.
        _uiState.update {
            it.copy(
                selectedChannel = channel, playerError = null, playerIsBuffering = true, epgData = emptyList(),
                fsChannels = it.filteredChannels,
                fsCurrentIdx = it.filteredChannels.indexOfFirst { c -> c.id == channel.id }.coerceAtLeast(0),
            )
        }
        selectChannelUpdateUrl(channel)
        selectChannelFetchEpg(channel)
    }

    /** A pick from the global search: jump to the channel's category and play it. */
    fun selectFromGlobalSearch(channel: Channel) {
        val s = _uiState.value
        // A channel without a group opens the "Alle" category.
        val group = channel.group ?: "Alle"
        val filtered = if (group == "Alle") s.allChannels else s.allChannels.filter { it.group == group }
        _uiState.update {
            it.copy(showGlobalSearch = false, globalSearch = "", activeCategoryName = group, activeCategoryPlaylistKey = null,
                filteredChannels = filtered, chSearch = "", debouncedChSearch = "")
        }
        selectChannel(channel)
        // The category refinement runs only for a real group, using the channel's own playlist key
        // or else the primary key.
        if (group != "Alle") viewModelScope.launch {
            selectFromGlobalSearchUpdate(channel.playlistKey ?: lastLiveTvKey, group, filtered, s.isFullscreen, channel)
        }
    }

    suspend fun getChannelEpg(ch: Channel): List<EpgEntry> {
        val key = ch.epgId ?: ch.id
        epgCache[key]?.let { return it }
        // XMLTV is tried first. If it throws or returns null, the Xtream short EPG is used
        // instead.
        val list = (runCatching { XmltvEpgRepo.lookup(ch) }.getOrNull() ?: shortEpg(ch))
            .sortedWith(XmltvNowNextComparator(this))
        if (list.isNotEmpty()) epgCache[key] = list
        return list
    }

    /** Xtream get_short_epg for a ".../live/U/P/ID.ts" stream URL. */
    private suspend fun shortEpg(ch: Channel): List<EpgEntry> = withContext(Dispatchers.IO) {
        val m = Regex("^(.+)/live/([^/]+)/([^/]+)/(\\d+)").find(ch.url) ?: return@withContext emptyList()
        val (server, user, pass, id) = m.destructured
        val url = "$server/player_api.php?username=$user&password=$pass&action=get_short_epg&stream_id=$id&limit=8"
        runCatching {
            // use closes the response. Any network or JSON error gives an empty list.
            fetchEpg(url).use { resp ->
                val list = JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject.getAsJsonArray("epg_listings")
                list.map { it.asJsonObject }.map { o ->
                    fun str(k: String) = o.get(k)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
                    EpgEntry(title = b64(str("title")), start = str("start"), end = str("end"), description = b64(str("description")))
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Text that is not valid Base64 is returned unchanged.
     */
    private fun b64(s: String): String =
        runCatching { String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault(s)

    suspend fun fetchEpg(ch: Channel) {
        _uiState.update { it.copy(epgLoading = true) }
        val epg = runCatching { getChannelEpg(ch) }.getOrDefault(emptyList())
        // epgLoading is always cleared, but the entries apply only if this channel is still
        // selected.
        _uiState.update { if (it.selectedChannel?.id == ch.id) it.copy(epgData = epg, epgLoading = false) else it.copy(epgLoading = false) }
    }

    /** "20240101120000 +0200" or "2024-01-01 12:00:00" (UTC) to epoch ms, plus the EPG shift. */
    fun xmltvTimeToMillis(s: String): Long? {
        // Only digits are kept, and the first 14 are read as year, month, day, hour, minute and
        // second in UTC. Anything shorter returns null.
        val d = s.filter { it.isDigit() }
        if (d.length < 14) return null
        // clear() resets milliseconds, and the month is reduced by one because Calendar months
        // start at 0.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(d.substring(0, 4).toInt(), d.substring(4, 6).toInt() - 1, d.substring(6, 8).toInt(),
                d.substring(8, 10).toInt(), d.substring(10, 12).toInt(), d.substring(12, 14).toInt())
        }
        // A trailing sign with four digits is the zone offset, subtracted to reach UTC: 12:00 with
        // "+0200" becomes 10:00 UTC. A string without an offset stays in UTC.
        val off = Regex("([+-])(\\d{2})(\\d{2})$").find(s.trim())?.let { m ->
            (if (m.groupValues[1] == "+") -1 else 1) * (m.groupValues[2].toLong() * 3_600_000L + m.groupValues[3].toLong() * 60_000L)
        } ?: 0L
        // The shared EPG shift is added as minutes.
        return cal.timeInMillis + off + epgShiftMinutes * 60_000L
    }

    // ── Favourites ────────────────────────────────────────────────────────────
    // toggleFavorite: ToggleFavorite.kt

    // ── Fullscreen ────────────────────────────────────────────────────────────

    fun enterFullscreen() = _uiState.update { it.copy(isFullscreen = true, fsShowChannelList = false, fsChSearch = "") }

    fun exitFullscreen() = _uiState.update { it.copy(isFullscreen = false, fsShowChannelList = false) }

    fun showFsChannelList(show: Boolean) = _uiState.update { it.copy(fsShowChannelList = show, fsChSearch = "") }

    fun setFsChSearch(q: String) = _uiState.update { it.copy(fsChSearch = q) }

    /** CH+ (dir > 0) / CH− with wrap-around, in the Room order of the channel's playlist. */
    fun fsSwitchChannel(dir: Int) {
        val s = _uiState.value
        val ch = s.selectedChannel ?: return
        // The order is the second "|" part of rowKey read as an Int. Without it, the channel is
        // treated as not coming from Room.
        val order = ch.rowKey?.split("|")?.getOrNull(1)?.toIntOrNull()
        if (order == null) {
            // Nicht aus Room: im Ring der Vollbild-Liste
            if (s.fsChannels.isEmpty()) return
            // Steps through the fullscreen list with wrap-around: size 5, index 0 and dir -1 gives
            // (0-1+5)%5 = 4.
            val idx = (s.fsCurrentIdx + (if (dir > 0) 1 else -1) + s.fsChannels.size) % s.fsChannels.size
            switchChannelImmediate(s.fsChannels[idx], idx)
            return
        }
        // Channels from Room are switched on IO in the playlist's stored order.
        viewModelScope.launch(Dispatchers.IO) { fsSwitchChannelSuspend(dir, ch.playlistKey ?: lastLiveTvKey, order) }
    }

    fun selectFsChannel(channel: Channel) {
        val s = _uiState.value
        // The fullscreen list becomes the current filtered list, or stays the previous one when
        // that list is empty.
        val newFs = s.filteredChannels.ifEmpty { s.fsChannels }
        _uiState.update { it.copy(fsChannels = newFs, fsShowChannelList = false, fsChSearch = "") }
        switchChannelImmediate(channel, newFs.indexOfFirst { it.id == channel.id }.coerceAtLeast(0))
        // The Room refinement runs only for real categories, not "Alle" or "Favoriten".
        if (s.activeCategoryName != "Alle" && s.activeCategoryName != "Favoriten") viewModelScope.launch {
            selectFsChannelUpdate(lastLiveTvKey, s.activeCategoryName, newFs, channel)
        }
    }

    // ── Multi-View ────────────────────────────────────────────────────────────

    /** 2×2 grid; the playing channel takes the first cell. */
    fun startMultiview() = _uiState.update {
        // Four slots, with the playing channel, or null, in slot 0 and audio on slot 0.
        it.copy(mvStep = "grid", mvChannels = listOf(it.selectedChannel, null, null, null), mvActiveAudio = 0,
            mvPickerSlot = null, mvCellMenuSlot = null, mvLastPickedSlot = null)
    }

    fun exitMultiview() = _uiState.update { it.copy(mvStep = "none", mvChannels = emptyList(), mvPickerSlot = null, mvCellMenuSlot = null) }

    fun openMvPicker(slot: Int) = _uiState.update { it.copy(mvPickerSlot = slot, mvCellMenuSlot = null, mvPickerSearch = "") }

    fun mvPickChannel(channel: Channel) = _uiState.update {
        // The picker's slot is used if set, otherwise the first empty slot. With neither, the
        // state stays unchanged.
        val slot = it.mvPickerSlot ?: it.mvChannels.indexOfFirst { c -> c == null }.takeIf { i -> i >= 0 } ?: return@update it
        it.copy(
            mvChannels = it.mvChannels.toMutableList().also { l -> l[slot] = channel },
            mvPickerSlot = null, mvLastPickedSlot = slot, mvPickerSearch = "",
        )
    }

    fun mvRemoveChannel(index: Int) = _uiState.update {
        // index must lie within the slot list.
        it.copy(mvChannels = it.mvChannels.toMutableList().also { l -> l[index] = null }, mvCellMenuSlot = null)
    }

    fun openMvCellMenu(index: Int) = _uiState.update { it.copy(mvCellMenuSlot = index) }
    fun closeMvCellMenu() = _uiState.update { it.copy(mvCellMenuSlot = null) }
    fun closeMvPicker() = _uiState.update { it.copy(mvPickerSlot = null, mvPickerSearch = "") }
    fun clearMvLastPickedSlot() = _uiState.update { it.copy(mvLastPickedSlot = null) }
    /**
     * Choosing the audio cell also closes that cell's menu.
     */
    fun setMvActiveAudio(index: Int) = _uiState.update { it.copy(mvActiveAudio = index, mvCellMenuSlot = null) }
    fun setMvPickerSearch(q: String) = _uiState.update { it.copy(mvPickerSearch = q) }
}
