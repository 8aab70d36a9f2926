/*
 * Lets the user hide or show Live TV, movie and series categories for one playlist at a time, on a
 * remote-driven TV screen. On entry the screen loads the stored playlists and shows the live
 * category names held in memory at once. It then calls loadForPlaylist, which builds the
 * playlist's cache keys and, on the IO dispatcher, reads sort modes, custom orders, category names
 * and hidden sets. It publishes them on Main, but only if no later load has started. The current
 * tab picks one list, which is sorted by applyManageSort and shown with hidden names first.
 * Toggling a row writes to preferences under the key published for that tab, then reads the hidden
 * set back.
 */
package com.solderel.tv.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.screens.livetv.LiveTVViewModel
import com.solderel.tv.screens.movies.Movie
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import java.net.URI
import java.net.URLDecoder

/** Load movie category names from the cached movie JSON file. */
private fun loadMovieCatsFromCache(context: Context, cacheKey: String): List<String> = try {
    // The file sits in the app's files directory as "mv_" plus the key plus ".json". A missing
    // file, or any read or parse failure, gives an empty list. Null and blank categories are
    // dropped and duplicates removed. The sort is plain case-sensitive String order, so ["Drama",
    // "", "action", "Drama"] becomes ["Drama", "action"].
    val f = context.filesDir.resolve("mv_$cacheKey.json")
    if (!f.exists()) emptyList() else {
        val type = object : TypeToken<List<Movie>>() {}.type
        val json: List<Movie> = f.bufferedReader().use { Gson().fromJson(it, type) }
        json.mapNotNull { it.category }.filter { it.isNotBlank() }.distinct().sorted()
    }
} catch (_: Exception) { emptyList() }

// ── Sort helper ────────────────────────────────────────────────
internal fun applyManageSort(cats: List<String>, mode: String, order: List<String>): List<String> {
    // An empty list returns at once. An unknown mode, or "default" with no saved order, keeps the
    // input order unchanged.
    if (cats.isEmpty()) return cats
    // Movies store the sort in upper case ("CUSTOM", "AZ"), Live TV and Series in lower case.
    val mode = mode.lowercase()
    return when {
        mode == "custom" || (mode == "default" && order.isNotEmpty()) -> {
            // Each name ranks by its position in the saved order. If a name appears twice, the
            // later index overwrites the earlier. Names missing from the order rank at
            // Int.MAX_VALUE, so they follow all ranked ones and tie-break case-insensitively.
            // Example: cats [News, Sports, Kids, Movies] with order [Sports, News] gives [Sports,
            // News, Kids, Movies].
            val rank = HashMap<String, Int>(); order.forEachIndexed { i, n -> rank[n] = i }
            cats.sortedWith(compareBy({ rank[it] ?: Int.MAX_VALUE }, { it.lowercase() }))
        }
        // Both directions compare lower-cased names. sortedWith is stable, so names equal apart
        // from case keep their input order.
        mode == "az" -> cats.sortedWith { a, b -> a.lowercase().compareTo(b.lowercase()) }
        mode == "za" -> cats.sortedWith { a, b -> b.lowercase().compareTo(a.lowercase()) }
        else -> cats
    }
}

/**
 * All state is remembered in this composition and is lost when the screen leaves it. Anything that
 * must persist goes through AppPreferences. For Live TV, the view model is also told to reload its
 * hidden set.
 */
@Composable
fun ManageCategoriesScreen(
    viewModel: LiveTVViewModel,
    onBack: () -> Unit
) {
    val c = kenanColors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Preferences are created once per composition, not on every recomposition.
    val prefs = remember { AppPreferences(context) }
    // Collected so the screen recomposes on view model changes. Its hiddenCategories seeds the
    // first live hidden set, and its catItems restarts the empty-list refill effect.
    val lvState by viewModel.uiState.collectAsState()

    BackHandler { onBack() }

    // ── Content tab ────────────────────────────────────────────────
    var tab by remember { mutableStateOf(CatMgrTab.LIVE) }

    // ── Playlists and the active playlist index ────────────────────
    val playlists = remember { mutableStateOf<List<PlaylistData>>(emptyList()) }
    // Choosing a playlist chip only updates this index and reloads. Nothing here writes the index
    // back to preferences.
    val activePlaylistIdx = remember { mutableIntStateOf(0) }

    val liveTvCats   = remember { mutableStateOf<List<String>>(emptyList()) }
    val movieCats    = remember { mutableStateOf<List<String>>(emptyList()) }
    val seriesCats   = remember { mutableStateOf<List<String>>(emptyList()) }
    // Each hidden set is read from preferences under the matching tab key. It is replaced whole
    // and never mutated in place.
    val hiddenLive   = remember { mutableStateOf<Set<String>>(emptySet()) }
    val hiddenMovie  = remember { mutableStateOf<Set<String>>(emptySet()) }
    val hiddenSeries = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Sort mode per tab: "default" | "az" | "za" | "custom"
    val liveSortMode   = remember { mutableStateOf("default") }
    val movieSortMode  = remember { mutableStateOf("default") }
    val seriesSortMode = remember { mutableStateOf("default") }
    // Custom order lists per tab
    val liveCustomOrder   = remember { mutableStateOf<List<String>>(emptyList()) }
    val movieCustomOrder  = remember { mutableStateOf<List<String>>(emptyList()) }
    val seriesCustomOrder = remember { mutableStateOf<List<String>>(emptyList()) }

    // Cache keys (resolved per playlist in loadForPlaylist())
    val livePlKey = remember { mutableStateOf("default") }
    // These stay "default" until the first load publishes. A toggle before that writes under the
    // key "default".
    val movPlKey  = remember { mutableStateOf("default") }
    val serPlKey  = remember { mutableStateOf("default") }

    // ── Load data for a specific playlist entry ──

    /** Resolve XTREAM credentials from url when xtreamServer not explicitly set. */
    fun resolveXtream(pl: PlaylistData?): PlaylistData? {
        if (pl == null) return null
        if (pl.xtreamServer != null) return pl  // already fully configured
        // Try to parse XTREAM credentials from get.php URL
        val rawUrl = pl.url ?: return pl
        return try {
            // Only URLs containing "get.php" are parsed. Any other URL, a missing query, or a
            // missing username or password returns the playlist unchanged.
            if (!rawUrl.contains("get.php")) return pl
            val uri = URI(rawUrl)
            // The query is split on "&" and each part at its first "=". Only values are
            // URL-decoded as UTF-8; a part without "=" maps to "". If a key repeats, associate
            // keeps the last value.
            val params = uri.rawQuery?.split("&")?.associate { p ->
                val eq = p.indexOf('='); if (eq >= 0) p.substring(0,eq) to URLDecoder.decode(p.substring(eq+1),"UTF-8") else p to ""
            } ?: return pl
            val user = params["username"] ?: return pl
            val pass = params["password"] ?: return pl
            val portPart = if (uri.port != -1) ":${uri.port}" else ""
            pl.copy(
                xtreamServer    = "${uri.scheme}://${uri.host}$portPart",
                xtreamUsername  = user,
                xtreamPassword  = pass
            )
        } catch (_: Exception) { pl }
    }

    // Returns the (live, movie, series) keys. The Xtream form is used only when the resolved
    // playlist has both a server and a username. Otherwise each key falls back to the hash of the
    // unresolved url.
    fun buildKeys(pl: PlaylistData?): Triple<String,String,String> {
        // Resolve XTREAM credentials from url if not already set
        val rpl = resolveXtream(pl)
        // For a null playlist or url this is null and is interpolated as the text "null", for
        // example "ltvm3u_v1_null".
        val liveFp   = pl?.url?.hashCode()
        val movieFp  = if (rpl?.xtreamServer != null && rpl.xtreamUsername != null)
            "v2_x_${rpl.xtreamServer}_${rpl.xtreamUsername}" else "v2_m_$liveFp"
        val seriesSv = if (rpl?.xtreamServer != null && rpl.xtreamUsername != null)
            "sr_v1_${rpl.xtreamServer}_${rpl.xtreamUsername}" else "m_$liveFp"
        val liveCk   = "ltv_v1_${rpl?.xtreamServer}_${rpl?.xtreamUsername}".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
            .let { if (rpl?.xtreamServer != null && rpl.xtreamUsername != null) it
                   else "ltvm3u_v1_$liveFp".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60) }
        val movieCk  = movieFp.replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
        val seriesCk = seriesSv.replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
        return Triple(liveCk, movieCk, seriesCk)
    }

    // Counts loads that have started. A load publishes only if its own number is still the latest.
    val loadSeq = remember { mutableIntStateOf(0) }

    // Sort modes, orders and keys are read on the IO dispatcher. They are published on Main with
    // the category lists and hidden sets, and only by the most recently started load, so each
    // tab's list and its hidden set change in the same step.
    suspend fun loadForPlaylist(pl: PlaylistData?) {
        // The increment runs on the caller's thread before the switch to IO. Both callers launch
        // from composition scopes, so stale results can be told apart.
        val seq = ++loadSeq.intValue
        withContext(Dispatchers.IO) {
            val (lk, mk, sk) = buildKeys(pl)

            // A preference that was never saved reads as "default" for the sort, and as an empty
            // list for the order.
            val lSort = prefs.getLiveTvCatSortFor(lk) ?: "default"
            val mSort = prefs.getMovieCatSortFor(mk)  ?: "default"
            val sSort = prefs.getSeriesCatSortFor(sk) ?: "default"
            val lOrd  = prefs.getLiveTvCatOrder(lk)  ?: emptyList()
            val mOrd  = prefs.getMovieCatOrder(mk)   ?: emptyList()
            val sOrd  = prefs.getSeriesCatOrder(sk)  ?: emptyList()

            // Live TV — from the channels repository, falling back to the view model
            val cachedLiveCats: List<String> = try {
                // Any repository failure counts as no categories. Blank names are dropped.
                AppRepos.channels(context).categories(lk).map { it.name }.filter { it.isNotBlank() }
            } catch (_: Exception) { emptyList() }
            // The view model's names take no playlist key, so this fallback lists whatever the
            // view model currently holds.
            val lvCats = if (cachedLiveCats.isEmpty()) viewModel.getAllRawCategoryNames()
                         else cachedLiveCats

            // Movies — from the movies repository, falling back to the JSON cache
            val cachedMovieCats: List<String> = try {
                AppRepos.movies(context).categories(mk).map { it.name }.filter { it.isNotBlank() }
            } catch (_: Exception) { emptyList() }
            // Only movies have a second source. When the repository is empty, the cached JSON file
            // for the same key is read.
            val mvCats: List<String> = if (cachedMovieCats.isEmpty()) loadMovieCatsFromCache(context, mk)
                                       else cachedMovieCats

            // Series — from the series repository
            val cachedSeriesCats: List<String> = try {
                AppRepos.series(context).categories(sk).map { it.name }.filter { it.isNotBlank() }
            } catch (_: Exception) { emptyList() }
            // Series have no fallback. An empty repository result leaves the tab showing the empty
            // message.
            val srCats: List<String> = cachedSeriesCats

            // Hidden sets — per-playlist keys
            val hiddenLv  = prefs.getHiddenLiveTvCategories(lk)
            val hiddenMv  = prefs.getHiddenMovieCategories(mk)
            val hiddenSr  = prefs.getHiddenSeriesCategories(sk)

            withContext(Dispatchers.Main) {
                // Example: the initial load is number 1, choosing playlist B starts 2 and then C
                // starts 3. Load 2 finishes, sees 3 and publishes nothing.
                if (seq != loadSeq.intValue) return@withContext
                // Keys, sorts, orders, lists and hidden sets change together on Main. A toggle
                // after this writes under the new playlist's keys, and a list never shows with
                // another playlist's hidden set.
                livePlKey.value = lk; movPlKey.value = mk; serPlKey.value = sk
                liveSortMode.value   = lSort
                movieSortMode.value  = mSort
                seriesSortMode.value = sSort
                liveCustomOrder.value   = lOrd
                movieCustomOrder.value  = mOrd
                seriesCustomOrder.value = sOrd
                hiddenLive.value   = hiddenLv
                liveTvCats.value   = lvCats
                movieCats.value    = mvCats
                seriesCats.value   = srCats
                hiddenMovie.value  = hiddenMv
                hiddenSeries.value = hiddenSr
            }
        }
    }

    // ── Initial load ───────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Runs once per composition of the screen. Asking the view model to reload first lets its
        // state carry current hidden live categories.
        viewModel.reloadHiddenCategories()
        val pls = prefs.getAllPlaylists()
        val idx = prefs.getActivePlaylistIndex()
        playlists.value = pls
        activePlaylistIdx.intValue = idx
        // Immediately show live categories cached in memory.
        liveTvCats.value = viewModel.getAllRawCategoryNames()
        hiddenLive.value = lvState.hiddenCategories
        // An index outside the stored list, including an empty list, falls back to
        // prefs.getPlaylist(). A null result is handled by buildKeys.
        val pl = pls.getOrNull(idx) ?: prefs.getPlaylist()
        loadForPlaylist(pl)
    }
    // On a first visit before Live TV the view model loads its categories meanwhile: an empty list
    // takes them once they arrive.
    LaunchedEffect(lvState.catItems, liveTvCats.value) {
        // Runs again whenever the view model's items or the live list change, but writes only
        // while the list is empty. This also refills a live list that a load published empty. If
        // the view model still has nothing, the value stays empty and does not retrigger.
        if (liveTvCats.value.isEmpty()) liveTvCats.value = viewModel.getAllRawCategoryNames()
    }

    // ── Derived display list ───────────────────────────────────────
    val rawCats: List<String> = when (tab) {
        CatMgrTab.LIVE   -> liveTvCats.value
        CatMgrTab.MOVIES -> movieCats.value
        CatMgrTab.SERIES -> seriesCats.value
    }
    // This set drives the header count and the reset button for the current tab. Its size can
    // count names absent from the current list.
    val hiddenSet: Set<String> = when (tab) {
        CatMgrTab.LIVE   -> hiddenLive.value
        CatMgrTab.MOVIES -> hiddenMovie.value
        CatMgrTab.SERIES -> hiddenSeries.value
    }
    val sortMode: String = when (tab) {
        CatMgrTab.LIVE   -> liveSortMode.value
        CatMgrTab.MOVIES -> movieSortMode.value
        CatMgrTab.SERIES -> seriesSortMode.value
    }
    val customOrd: List<String> = when (tab) {
        CatMgrTab.LIVE   -> liveCustomOrder.value
        CatMgrTab.MOVIES -> movieCustomOrder.value
        CatMgrTab.SERIES -> seriesCustomOrder.value
    }
    // Apply sort, then put hidden ones first
    val displayCats = remember(rawCats, sortMode, customOrd, hiddenSet) {
        val sorted = applyManageSort(rawCats, sortMode, customOrd)
        val hidden  = sorted.filter { it in hiddenSet }
        val visible = sorted.filter { it !in hiddenSet }
        hidden + visible
    }

    val firstFocus = remember { FocusRequester() }

    Column(modifier = Modifier.fillMaxSize().background(c.bg1)) {

        // ── Header bar ─────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .background(c.bg1)
                .padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The back box reacts on key release to Enter, the centre key or Escape. It uses
            // onKeyEvent, so children and preview handlers see keys first.
            var backFocused by remember { mutableStateOf(false) }
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (backFocused) c.focusBorder.copy(alpha = 0.15f) else c.bg2)
                    .border(2.dp, if (backFocused) c.focusBorder else c.bg3, RoundedCornerShape(10.dp))
                    .onFocusChanged { backFocused = it.isFocused }
                    .focusable()
                    .onKeyEvent { event ->
                        if (event.type == KeyEventType.KeyUp &&
                            (event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.Escape)
                        ) { onBack(); true } else false
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, modifier = Modifier.size(20.dp),
                    tint = if (backFocused) c.focusBorder else c.textSecondary)
            }
            Column(Modifier.weight(1f)) {
                Text(I18n.t("settings.manageCategories"), color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Shows the size of the current tab's hidden set only.
                if (hiddenSet.isNotEmpty()) {
                    Text(
                        I18n.t("cat.hiddenCount").replace("{n}", "${hiddenSet.size}"),
                        color = c.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium
                    )
                }
            }
        }
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.bg3))

        // ── Playlist selector (only when user has 2+ playlists) ───
        val pls = playlists.value
        // With one playlist or none the selector is omitted, and the startup load is the only one.
        if (pls.size > 1) {
            Row(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                pls.forEachIndexed { idx, pl ->
                    val selected = idx == activePlaylistIdx.intValue
                    // The focus flag is remembered by position inside the loop, one per chip.
                    var focused by remember { mutableStateOf(false) }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) c.primary else c.bg2)
                            .border(2.dp, if (focused) c.focusBorder else Color.Transparent, RoundedCornerShape(10.dp))
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                            .onFocusChanged { focused = it.isFocused }
                            .focusable()
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                                // Only key release acts; key presses pass through so focus
                                // movement still works.
                                if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) {
                                    activePlaylistIdx.intValue = idx
                                    // Loads may overlap. loadSeq makes sure only the latest choice
                                    // is published. The selected tab stays the same.
                                    scope.launch {
                                        loadForPlaylist(pl)
                                    }
                                    true
                                } else false
                            }
                    ) {
                        // Names are cut to 14 characters. An unnamed playlist shows a 1-based
                        // label such as "Playlist 2".
                        val label = pl.name?.take(14) ?: "Playlist ${idx + 1}"
                        Text(label, color = if (selected) Color.White else c.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        // ── Content tab selector: Live TV | Movies | Series ────────
        Row(
            modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Switching tabs only changes which loaded state is read. Nothing is reloaded from
            // storage.
            CatMgrTabChip(I18n.t("nav.livetv"),  tab == CatMgrTab.LIVE,   { tab = CatMgrTab.LIVE   }, c)
            CatMgrTabChip(I18n.t("nav.movies"),  tab == CatMgrTab.MOVIES, { tab = CatMgrTab.MOVIES }, c)
            CatMgrTabChip(I18n.t("nav.series"),  tab == CatMgrTab.SERIES, { tab = CatMgrTab.SERIES }, c)
        }
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.bg3))

        // ── "Show all" reset button ────────────────────────────────
        if (hiddenSet.isNotEmpty()) {
            // The set is read back from preferences instead of being set to empty, so the screen
            // shows what was stored. Only Live TV also tells the view model to reload.
            CatResetButton(count = hiddenSet.size, colors = c) {
                scope.launch {
                    when (tab) {
                        CatMgrTab.LIVE   -> {
                            prefs.clearHiddenCategories(livePlKey.value)
                            hiddenLive.value = prefs.getHiddenLiveTvCategories(livePlKey.value)
                            viewModel.reloadHiddenCategories()
                        }
                        CatMgrTab.MOVIES -> {
                            prefs.clearHiddenMovieCategories(movPlKey.value)
                            hiddenMovie.value = prefs.getHiddenMovieCategories(movPlKey.value)
                        }
                        CatMgrTab.SERIES -> {
                            prefs.clearHiddenSeriesCategories(serPlKey.value)
                            hiddenSeries.value = prefs.getHiddenSeriesCategories(serPlKey.value)
                        }
                    }
                }
            }
        }

        // ── Category list ──────────────────────────────────────────
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (displayCats.isEmpty()) {
                item {
                    Text(I18n.t("cat.empty"), color = c.textSecondary)
                }
            } else {
                // Rows are keyed by name, so each name must occur once in the list; LazyColumn
                // rejects duplicate keys.
                itemsIndexed(displayCats, key = { _, name -> name }) { idx, name ->
                    val isHidden = name in hiddenSet
                    // Each row gets its own requester, except the first row, which takes
                    // firstFocus.
                    val rowFocus = remember { FocusRequester() }
                    CatMgrRow(
                        name       = name,
                        hidden     = isHidden,
                        focusReq   = if (idx == 0) firstFocus else rowFocus,
                        colors     = c
                    ) {
                        // Toggling regroups the list, so the row moves. Example: hiding B in an
                        // all-visible [A, B, C] gives [B, A, C].
                        scope.launch {
                            when (tab) {
                                CatMgrTab.LIVE   -> {
                                    prefs.toggleHiddenCategory(name, livePlKey.value)
                                    hiddenLive.value = prefs.getHiddenLiveTvCategories(livePlKey.value)
                                    viewModel.reloadHiddenCategories()
                                }
                                CatMgrTab.MOVIES -> {
                                    prefs.toggleHiddenMovieCategory(name, movPlKey.value)
                                    hiddenMovie.value = prefs.getHiddenMovieCategories(movPlKey.value)
                                }
                                CatMgrTab.SERIES -> {
                                    prefs.toggleHiddenSeriesCategory(name, serPlKey.value)
                                    hiddenSeries.value = prefs.getHiddenSeriesCategories(serPlKey.value)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── Sub-composables ────────────────────────────────────────────────────────

@Composable
internal fun CatMgrTabChip(label: String, selected: Boolean, onPress: () -> Unit, colors: KenanColors) {
    // The chip activates on release of the centre key, Enter or NumPad Enter. Focus shows as a 3
    // dp border, and selection as the primary background.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) colors.primary else colors.bg2)
            .border(3.dp, if (focused) colors.focusBorder else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(horizontal = 22.dp, vertical = 10.dp)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) { onPress(); true }
                else false
            },
        contentAlignment = Alignment.TopStart
    ) {
        Text(label, color = if (selected) Color.White else colors.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Being hidden takes priority over focus for the background. The border still follows focus, so a
 * focused hidden row stays visible.
 */
@Composable
private fun CatMgrRow(
    name: String,
    hidden: Boolean,
    focusReq: FocusRequester,
    colors: KenanColors,
    onToggle: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (hidden) colors.bg2
                else if (focused) colors.primary.copy(alpha = 0.08f)
                else colors.bg1
            )
            .border(2.dp, if (focused) colors.focusBorder else colors.bg3, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusRequester(focusReq)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                // The handler sits before the padding and after focusable in the chain. It fires
                // on key release for the centre key, Enter or NumPad Enter.
                if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) { onToggle(); true }
                else false
            }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A crossed eye marks a hidden category, and an open eye a visible one.
        Icon(
            if (hidden) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            null,
            modifier = Modifier.size(22.dp),
            tint = if (hidden) colors.textSecondary.copy(alpha = 0.4f) else colors.primary
        )
        Spacer(Modifier.width(14.dp))
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = if (hidden) colors.textSecondary.copy(alpha = 0.45f) else colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = if (hidden) FontWeight.Normal else FontWeight.Medium
        )
        // The text label repeats the icon's state in words from I18n.
        Text(
            I18n.t(if (hidden) "cat.hidden" else "cat.visible"),
            color = if (hidden) colors.textSecondary.copy(alpha = 0.4f) else colors.primary,
            fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Unlike the chips and rows, this button reacts only to the centre key and Enter, not NumPad
 * Enter.
 */
@Composable
private fun CatResetButton(count: Int, colors: KenanColors, onPress: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) colors.primary.copy(alpha = 0.12f) else colors.bg2)
            .border(2.dp, if (focused) colors.focusBorder else colors.primary.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(horizontal = 22.dp, vertical = 14.dp)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                if (event.key == Key.DirectionCenter || event.key == Key.Enter) { onPress(); true }
                else false
            },
        contentAlignment = Alignment.Center
    ) {
        // "{n}" in the translated text is replaced with the hidden count for the current tab.
        Text(
            I18n.t("cat.showAll").replace("{n}", "$count"),
            color = if (focused) colors.primary else colors.primary.copy(alpha = 0.8f),
            fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
    }
}
