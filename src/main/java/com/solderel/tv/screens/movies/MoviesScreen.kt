/*
 * Shows the movie section and switches between three views using local state: the player while a
 * movie is playing, otherwise the detail page while one is selected, otherwise a category sidebar
 * beside a right-hand list. The ViewModel's ui state and its paging flow are collected here, and
 * both feed the list through the MoviesListContent function object. That object passes its fifteen
 * values in order to moviesListContent, which casts them back to their real types. Closing the
 * player refreshes the continue-watching data after a short wait, and the two sort dialogs are
 * drawn on top of the list.
 */
package com.solderel.tv.screens.movies

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import coil.compose.AsyncImage
import com.solderel.tv.components.PinPromptDialog
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.screens.PendingPlayCache
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Filme: Kategorien links, rechts Weiterschauen, Trendfilme, Suche und das Raster; darüber die
 * Detailseite und der Player. The ViewModel is the activity's, the same instance AppNavigation
 * reaches for the hidden-category reload.
 */
@Composable
fun MoviesScreen(onShowHome: () -> Unit, onNavigateToMovies: () -> Unit, autoOpenAiChat: Boolean) {
    val colors = kenanColors
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so switching to
    // the player or the detail page and back keeps the same loaded state.
    val vm: MoviesViewModel = viewModel()
    val st = vm.uiState.collectAsState()
    // Its itemCount feeds both the empty-state check and the number of paged grid rows.
    val paged = vm.pagedMovies.collectAsLazyPagingItems()
    val pagedTotal = vm.pagedMoviesTotal.collectAsState()
    val scope = rememberCoroutineScope()
    // Remembered so that the same lambda instance is handed down on every recomposition.
    val t = remember { { key: String -> I18n.t(key) } }
    // Holds the movie and the category string passed to MovieDetailScreen; any non-null value
    // shows the detail page.
    var detail by remember { mutableStateOf<Pair<Movie, String>?>(null) }
    // Holds the movie and an optional start second. It is checked before detail, so the player
    // wins when both are set.
    var playing by remember { mutableStateOf<Pair<Movie, Long?>?>(null) }
    // Passed to MovieDetailScreen and incremented after the player closes, so the detail page gets
    // a changed value once the new position has been saved.
    var resumeKey by remember { mutableIntStateOf(0) }
    // Set only when the detail page was opened from PendingPlayCache. It makes Back on that page
    // go to Home.
    var fromChat by remember { mutableStateOf(false) }
    // Remembered so that its identity stays the same and it only writes detail.
    val onSelectMovie: (Movie, String) -> Unit = remember { { m, cat -> detail = m to cat } }

    // Ein vom KI-Chat übergebener Film öffnet direkt seine Detailseite
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. The cache is cleared before use, so a
        // later re-entry does not open the same film again.
        PendingPlayCache.movie?.let { r ->
            PendingPlayCache.clear()
            fromChat = true
            // An Xtream movie's id is its VOD id (the details come from it); M3U ids are "m3u_…".
            detail = Movie(id = r.id, name = r.name, url = r.url, poster = r.logo, vodId = r.id.takeIf { it.all(Char::isDigit) }) to "ai"
        }
    }

    // Scroll state stays across the detail page and the player, so Back returns to the same place.
    val listState = rememberLazyListState()
    // Remembered here rather than in the strip, so the horizontal offset survives the detail page
    // and the player.
    val watchScroll = rememberScrollState()
    val trendScroll = rememberScrollState()
    // Keyed on the active category, so each category change (and the first composition) scrolls
    // the list back to the top.
    LaunchedEffect(st.value.activeCategory) { moviesListScrollToTop(listState) }

    // Delegated state is copied into locals so the null checks smart-cast and both branches read
    // one consistent value.
    val playingNow = playing
    val detailNow = detail
    // The player replaces the whole screen, and the return keeps the detail page and the list out
    // of composition.
    if (playingNow != null) {
        // Clearing playing first shows the detail page again. The 500 ms wait gives the player's
        // background save time to run before resumeKey changes and the watch list is reloaded.
        MoviePlayerScreen(playingNow.first, playingNow.second, onBack = {
            playing = null
            // The player saves its last position on a background coroutine when it closes.
            scope.launch { delay(500); resumeKey++; vm.refreshWatchMovies() }
        })
        return
    }
    // The detail page also replaces the list, so the list-level BackHandler further down is not
    // composed while it shows.
    if (detailNow != null) {
        // From the AI chat, Back returns to the chat on Home.
        val closeDetail = { if (fromChat && autoOpenAiChat) onShowHome() else { detail = null; vm.refreshWatchMovies() } }
        // System Back and the on-screen back button both run the same closeDetail, so both paths
        // refresh the watch list the same way.
        BackHandler(onBack = closeDetail)
        MovieDetailScreen(
            movie = detailNow.first,
            category = detailNow.second,
            onBack = closeDetail,
            onPlay = { m, startSec -> playing = m to startSec },
            resumeKey = resumeKey,
            // The detail page writes the favourite itself; the ViewModel re-reads it.
            onFavoriteChange = { scope.launch { vm.reloadForProfile(this) } },
        )
        // Skips the list so that only one BackHandler is active at this level.
        return
    }

    // Back goes Home only while neither the player nor the detail page is shown, because both
    // return earlier.
    BackHandler(onBack = onShowHome)
    // One snapshot of the state is used for the whole list pass.
    val s = st.value

    // The sidebar has a fixed 270 dp width, and the weighted box takes the rest of the width.
    Row(Modifier.fillMaxSize().background(colors.bg0)) {
        MoviesCategorySidebar(s, vm, colors, t, onShowHome)
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            // 5 Spalten, Poster im Format 2:3
            val itemW = (maxWidth - 40.dp - 48.dp) / 5
            val itemH = itemW * 1.5f
            // Shows the add-playlist prompt only once loading has finished and no playlist exists.
            // While loading, the list branch shows instead.
            if (!s.isLoading && s.playlists.isEmpty()) {
                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text(s.importInfo?.msg ?: "Keine Playlist gespeichert", color = colors.textMuted, fontSize = 16.sp)
                    Spacer(Modifier.height(16.dp))
                    // hasTVPreferredFocus puts D-pad focus on the only action on this view.
                    TvButton(onClick = onNavigateToMovies, modifier = Modifier.height(44.dp).width(240.dp), backgroundColor = colors.primary, hasTVPreferredFocus = true) {
                        Text("Playlist hinzufügen", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                // The empty state needs both loads to be finished, no local rows and no paged
                // items. A category still loading therefore shows its spinner row, not the empty
                // message.
                val showEmpty = !s.isLoading && !s.isCategoryMoviesLoading && s.rows.isEmpty() && paged.itemCount == 0
                LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(20.dp)) {
                    // The arguments are positional. t goes into the onAction slot, itemW.value and
                    // itemH.value go into minWidth and spacing as plain floats, and pagedTotal
                    // goes into state3. A swap between same-typed slots only shows up at runtime.
                    MoviesListContent(
                        s.rightData, showEmpty, paged, vm, st, onSelectMovie, s.searchQuery, t("nav.movies"),
                        watchScroll, colors, t, trendScroll, itemW.value, itemH.value, pagedTotal,
                    )(this)
                }
            }
            // Composed inside the right pane's BoxWithConstraints, so its full-size scrim covers
            // that pane.
            if (s.showContentSortModal) {
                // No option here is marked deletable, so onDelete is never reached and stays
                // empty.
                SortDialog(
                    "Sortieren",
                    listOf(SortOption(ContentSort.DEFAULT.name, "Standard"), SortOption(ContentSort.TOP_RATED.name, "Top bewertet"),
                        SortOption(ContentSort.NEWLY_ADDED.name, "Neu hinzugefügt")),
                    s.contentSort.name, colors,
                    onSelect = { vm.setContentSort(ContentSort.valueOf(it)) }, onDelete = {},
                    onDismiss = { vm.setShowContentSort(false) },
                )
            }
        }
    }
    // CUSTOM shows a ✕ only while a stored category order exists, and pressing it clears that
    // order through the ViewModel.
    if (s.showCatSortModal) {
        SortDialog(
            "Kategorien sortieren",
            listOf(SortOption(CategorySort.DEFAULT.name, "Standard"), SortOption(CategorySort.AZ.name, "A–Z"),
                SortOption(CategorySort.ZA.name, "Z–A"), SortOption(CategorySort.COUNT.name, "Anzahl"),
                SortOption(CategorySort.NEU.name, "Neu"),
                SortOption(CategorySort.CUSTOM.name, "Eigene Reihenfolge", deletable = s.categoryOrder.isNotEmpty())),
            s.categorySort.name, colors,
            onSelect = { vm.setCategorySort(CategorySort.valueOf(it)) },
            onDelete = { vm.clearMovieCategoryOrder() },
            onDismiss = { vm.setShowCatSort(false) },
        )
    }
}

/**
 * Kategorie-Spalte: Suche, Sortierung und Liste. A long press moves a category one place up and
 * saves the order as the playlist's custom order.
 */
@Composable
private fun MoviesCategorySidebar(
    st: MoviesUiState,
    vm: MoviesViewModel,
    colors: KenanColors,
    t: (String) -> String,
    onShowHome: () -> Unit,
) {
    // Holds the locked category and its list index until the PIN dialog succeeds or is cancelled.
    val pinFor = remember { mutableStateOf<Pair<RawCatItem, Int>?>(null) }
    // On success the stored category is activated with its index, then cleared. Cancel only
    // clears, which hides the dialog.
    PinPromptDialog(visible = pinFor.value != null, subtitle = pinFor.value?.first?.name, onCancel = { pinFor.value = null },
        onSuccess = { pinFor.value?.let { (c, idx) -> vm.setActiveCategory(c.name, idx) }; pinFor.value = null })
    Column(Modifier.width(270.dp).fillMaxHeight().background(colors.bg1).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvButton(onClick = onShowHome, modifier = Modifier.size(40.dp), cornerRadius = 8.dp) {
                Text("←", color = colors.textPrimary, fontSize = 18.sp)
            }
            Spacer(Modifier.width(10.dp))
            Text(t("nav.movies"), color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The spinner appears for both the first load and a background refresh.
            if (st.isLoading || st.isRefreshing) CircularProgressIndicator(Modifier.size(16.dp), color = colors.primary, strokeWidth = 2.dp)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(8.dp)).background(colors.bg2).padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The decoration is rebuilt from the current search text on each composition and
                // is used as the field's decorationBox.
                val decoration = CategorySearchDecoration(st.catSearch, t, colors)
                // The field does not keep its own text. Each edit goes to setCatSearch and comes
                // back through st.catSearch.
                BasicTextField(
                    value = st.catSearch,
                    onValueChange = { vm.setCatSearch(it) },
                    singleLine = true,
                    textStyle = TextStyle(color = colors.textPrimary, fontSize = 13.sp),
                    decorationBox = { inner -> decoration(inner) },
                )
            }
            Spacer(Modifier.width(6.dp))
            TvButton(onClick = { vm.setShowCatSort(true) }, modifier = Modifier.size(38.dp), cornerRadius = 8.dp) {
                Text("⇅", color = colors.textPrimary, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(Modifier.weight(1f)) {
            // The index is part of the key because the same name can appear in more than one
            // playlist. For example, "pl1|Action|3" and "pl2|Action|7" stay distinct.
            itemsIndexed(st.catItems, key = { i, c -> "${c.playlistKey}|${c.name}|$i" }) { idx, c ->
                val active = c.name == st.activeCategory &&
                    (st.activeMergeKeys.size <= 1 || st.activeCategoryIdx < 0 || st.activeCategoryIdx == idx)
                // "Alle" and "Favoriten" cannot be moved and are left out of the saved order.
                val movable = c.name != "Alle" && c.name != "Favoriten"
                TvButton(
                    // Gesperrte Kategorie: erst die PIN
                    onClick = { if (ParentalControl.canAccessCategoryForPlaylist(c.name, c.playlistKey)) vm.setActiveCategory(c.name, idx) else pinFor.value = c to idx },
                    onLongClick = if (movable) ({
                        // Swaps the category with its predecessor among the movable names. For [A,
                        // B, C], a long press on C gives i = 2, and removeAt plus add(1) gives [A,
                        // C, B]. When i is 0 or −1, nothing is saved. indexOf finds the first
                        // match, so for duplicate names the first one moves.
                        val names = st.catItems.map { it.name }.filter { it != "Alle" && it != "Favoriten" }.toMutableList()
                        val i = names.indexOf(c.name)
                        if (i > 0) { names.add(i - 1, names.removeAt(i)); vm.saveCategoryOrder(names) }
                    }) else null,
                    modifier = Modifier.fillMaxWidth().height(42.dp).padding(vertical = 2.dp),
                    cornerRadius = 8.dp,
                    backgroundColor = if (active) colors.primary.copy(alpha = 0.25f) else Color.Transparent,
                ) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(c.name, color = if (active) colors.primary else colors.textPrimary, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // The playlist label is shown only when the item has one.
                        c.playlistLabel?.let { Text(it, color = colors.textMuted, fontSize = 10.sp, modifier = Modifier.padding(end = 6.dp)) }
                        // -1 means the count is unknown.
                        if (c.count >= 0) Text("${c.count}", color = colors.textMuted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Inhalt der rechten Liste. Movie rows come from the Room pager while the playlist has stored
 * rows; "Favoriten" and catalogues held only in memory (M3U) use the ViewModel's local rows.
 * Argument order as in MoviesListContent.
 */
@Suppress("UNCHECKED_CAST")
internal fun moviesListContent(
    list: List<*>,
    showEmpty: Boolean,
    items: LazyPagingItems<*>,
    model: MoviesViewModel,
    state: State<*>,
    function: Function2<*, *, *>,
    query: String,
    title: String,
    listState: ScrollState,
    colors: KenanColors,
    onAction: Function1<*, *>,
    gridState: ScrollState,
    minWidth: Float,
    spacing: Float,
    state3: State<*>,
    scope: LazyListScope,
): Any? {
    // These generic casts are unchecked. A wrong argument passes here and fails only where an
    // element or lambda is used.
    val rightData = list as List<RightItem>
    val paged = items as LazyPagingItems<Movie>
    val st = state as State<MoviesUiState>
    val onSelectMovie = function as (Movie, String) -> Unit
    val t = onAction as (String) -> String
    val total = state3 as State<Int>
    // The floats are turned back into Dp, so itemW and itemH keep the values MoviesScreen
    // computed.
    val itemW = minWidth.dp
    val itemH = spacing.dp
    val s = st.value
    // The Room pager is used whenever the database holds movies, except for "Favoriten", which
    // always uses the local rows.
    val usePaged = s.activeCategory != "Favoriten" && s.dbAllMoviesTotal > 0
    // Items are emitted in the order of rightData, each under its own key, and the paged rows
    // follow after all of them.
    rightData.forEach { item ->
        when (item) {
            // Progress and subtitle are maps keyed by movie id, which MovieStrip looks up for each
            // card.
            RightItem.Weiterschauen -> scope.item(key = item.key) {
                MovieStrip(
                    "Weiterschauen", s.watchMovies.map { it.movie }, s.watchExpanded, listState, colors, itemW, itemH,
                    progress = s.watchMovies.associate { it.movie.id to it.percent },
                    subtitle = s.watchMovies.associate { it.movie.id to "${fmtSecs(it.position)} / ${fmtSecs(it.duration)}" },
                    onToggle = WatchExpandToggle(model, st), onClear = ClearAllWatch(model),
                    onSelect = WatchContinueSelect(onSelectMovie), onRemove = RemoveFromWatch(model),
                )
            }
            RightItem.Trendfilme -> scope.item(key = item.key) {
                MovieStrip(
                    "Trendfilme", s.trendItems, s.trendExpanded, gridState, colors, itemW, itemH,
                    onToggle = TrendExpandToggle(model, st), onSelect = TrendSelect(onSelectMovie),
                )
            }
            RightItem.Toolbar -> scope.item(key = item.key) {
                // The count comes from the pager's total when paging and from the filtered local
                // list otherwise.
                MoviesToolbar(model, s, query, title, if (usePaged) total.value else s.filtered.size, colors, t)
            }
            RightItem.CategoryLoading -> scope.item(key = item.key) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.primary)
                }
            }
            is RightItem.MovieRow -> if (!usePaged) scope.item(key = item.key) {
                MovieRowItem(item.row, item.rowIdx, s.favorites, ActiveCategorySelect(onSelectMovie, st), itemW, itemH, null, colors)
            }
        }
    }
    // The row count rounds up. 23 loaded movies give (23 + 4) / 5 = 5 rows, the last holding
    // three, and 0 loaded gives no rows.
    if (usePaged) {
        val loaded = paged.itemCount
        // 5 matches the five columns used for the width calculation in MoviesScreen.
        val rowContent = MoviesRowContent(5, onSelectMovie, st, itemW, itemH, colors, loaded, paged)
        // Keys depend only on the row position, so they stay stable as more pages load below.
        scope.items((loaded + 4) / 5, key = { "prow_$it" }) { index -> rowContent(this, index) }
    }
    // Added last, so the empty message sits below the strips and the toolbar.
    if (showEmpty) scope.item(key = "empty") { MoviesEmptyStateContent(model, colors, t, st)(this) }
    // Returns Unit because the function object is typed as returning Any?.
    return Unit
}

/** Suchfeld, Sortierung und Trefferzahl über dem Raster. */
@Composable
private fun MoviesToolbar(
    vm: MoviesViewModel,
    s: MoviesUiState,
    query: String,
    title: String,
    count: Int,
    colors: KenanColors,
    t: (String) -> String,
) {
    // Remembered so that the search field keeps the same FocusRequester across recompositions.
    val searchFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A blank category name falls back to the section title.
        Text(if (s.activeCategory.isBlank()) title else s.activeCategory, color = colors.textPrimary, fontSize = 18.sp,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(180.dp))
        Box(Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(8.dp)).background(colors.bg2)) {
            // While the typed query differs from the debounced one, the field is marked as
            // pending, which covers the gap between typing and the search running.
            val field = MovieToolbarSearchField(searchFocus, keyboard, colors, query, SearchQueryAction(vm),
                isSearchPending = query != s.debouncedSearchQuery, textTransform = t)
            // The field object is invoked as an extension, so it needs the Box scope as its
            // receiver.
            with(field) { invoke() }
        }
        // The clear button appears only while there is text, and pressing it resets the query to
        // empty.
        if (query.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            TvFocusItem(onClick = { vm.setSearchQuery("") }, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
                normalColor = colors.bg2, focusColor = colors.bg3, focusBorder = colors.focusBorder) {
                Box(Modifier.fillMaxSize()) { with(MovieToolbarCloseIcon(colors)) { invoke() } }
            }
        }
        Spacer(Modifier.width(6.dp))
        // Opens the content sort dialog that MoviesScreen draws inside the right pane.
        TvButton(onClick = ShowContentSortAction(vm), modifier = Modifier.height(40.dp).width(120.dp), cornerRadius = 8.dp, backgroundColor = colors.bg2) {
            Text("⇅ Sortieren", color = colors.textPrimary, fontSize = 13.sp)
        }
        Spacer(Modifier.width(10.dp))
        // The count shown is the one MoviesListContent chose: the pager total or the local
        // filtered size.
        Text("$count Filme", color = colors.textMuted, fontSize = 13.sp)
    }
}

/** Horizontal row of the continue-watching or trending movies; expanded shows all of them. */
@Composable
private fun MovieStrip(
    title: String,
    movies: List<Movie>,
    expanded: Boolean,
    scrollState: ScrollState,
    colors: KenanColors,
    itemW: Dp,
    itemH: Dp,
    progress: Map<String, Float> = emptyMap(),
    subtitle: Map<String, String> = emptyMap(),
    onToggle: () -> Unit,
    onClear: (() -> Unit)? = null,
    onSelect: (Movie) -> Unit,
    onRemove: ((String) -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The toggle appears only above five movies, because five are always shown when
            // collapsed.
            if (movies.size > 5) {
                TvButton(onClick = onToggle, modifier = Modifier.height(32.dp).width(110.dp), cornerRadius = 8.dp) {
                    Text(if (expanded) "Weniger" else "Alle zeigen", color = colors.primary, fontSize = 12.sp)
                }
            }
            // Only the continue-watching strip passes onClear, so the trending strip has no clear
            // button.
            if (onClear != null) {
                Spacer(Modifier.width(6.dp))
                TvButton(onClick = onClear, modifier = Modifier.height(32.dp).width(90.dp), cornerRadius = 8.dp) {
                    Text("Leeren", color = colors.textMuted, fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The scroll state comes from MoviesScreen, so the offset survives the detail page and the
        // player.
        Row(Modifier.horizontalScroll(scrollState), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            (if (expanded) movies else movies.take(5)).forEach { m ->
                key(m.id) {
                    // The column gives the card and its subtitle the same width.
                    Column(Modifier.width(itemW)) {
                        // A long press removes the movie by id only where onRemove is given.
                        // Otherwise the card has no long-press action.
                        MovieCard(m, false, itemW, itemH, colors, onClick = { onSelect(m) },
                            onLongClick = onRemove?.let { r -> { r(m.id) } }, progress = progress[m.id])
                        // The subtitle is shown only for ids present in the map, which holds
                        // position and duration for the watch strip.
                        subtitle[m.id]?.let { Text(it, color = colors.textMuted, fontSize = 11.sp) }
                    }
                }
            }
        }
    }
}

/** Eine Rasterzeile; firstFocus, when given, is attached to the first card. */
@Composable
internal fun MovieRowItem(
    movies: List<Movie>,
    rowKey: Int,
    favorites: Set<String>,
    onClick: (Movie) -> Unit,
    itemW: Dp,
    itemH: Dp,
    firstFocus: FocusRequester?,
    colors: KenanColors,
) {
    // key(rowKey) gives each row its own composition identity, so row state is not mixed up when
    // rows shift.
    key(rowKey) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the first card receives firstFocus, and every other card gets null.
            movies.forEachIndexed { i, m ->
                MovieCard(m, m.id in favorites, itemW, itemH, colors, onClick = { onClick(m) },
                    requester = if (i == 0) firstFocus else null)
            }
        }
    }
}

/**
 * Draws one poster card. It shows the image, or 🎬 when there is no poster, with a gradient
 * caption, an optional progress bar and a favourite heart.
 */
@Composable
private fun MovieCard(
    movie: Movie,
    isFavorite: Boolean,
    w: Dp,
    h: Dp,
    colors: KenanColors,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    requester: FocusRequester? = null,
    progress: Float? = null,
) {
    TvButton(onClick = onClick, onLongClick = onLongClick, focusRequester = requester,
        modifier = Modifier.width(w).height(h), cornerRadius = 10.dp, backgroundColor = colors.bg2) {
        Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp))) {
            // A null or blank poster shows the emoji instead of loading an image.
            if (!movie.poster.isNullOrBlank()) {
                AsyncImage(movie.poster, movie.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text("🎬", fontSize = 36.sp, modifier = Modifier.align(Alignment.Center))
            }
            // The gradient goes from transparent to 85 % black at the bottom, so white text stays
            // readable on any poster.
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Brush.verticalGradient(0f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.85f)))
                    .padding(8.dp),
            ) {
                Text(movie.name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                movie.year?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp) }
                progress?.let {
                    Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.3f))) {
                        // Progress is clamped to 0–1. 0.42 fills 42 % of the bar, 1.3 fills all of
                        // it and −0.2 fills none.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(it.coerceIn(0f, 1f)).background(colors.primary))
                    }
                }
            }
            // The heart is drawn last, so it sits above the poster in the top-right corner.
            if (isFavorite) Text("♥", color = Color(0xFFE53935), fontSize = 16.sp, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
    }
}

/** Leerer oder fehlerhafter Katalog, mit erneutem Laden. */
@Composable
internal fun EmptyMoviesState(importInfo: ImportInfo?, onRetry: () -> Unit, colors: KenanColors, t: (String) -> String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🎬", fontSize = 44.sp)
        Spacer(Modifier.height(12.dp))
        // Only status "error" shows the import message, falling back to common.error when that
        // message is blank. Any other status shows the fixed not-found text.
        val msg = if (importInfo?.status == "error") importInfo.msg.ifBlank { t("common.error") } else "Keine Filme gefunden"
        Text(msg, color = colors.textMuted, fontSize = 15.sp)
        Spacer(Modifier.height(16.dp))
        TvButton(onClick = onRetry, modifier = Modifier.height(44.dp).width(220.dp), backgroundColor = colors.primary) {
            Text(t("common.retry"), color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Fokussierbare Fläche für D-Pad und Touch: normalColor at rest, focusColor plus a focusBorder
 * ring while focused; onFocused runs each time it gains focus.
 */
@Composable
fun TvFocusItem(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    normalColor: Color,
    focusColor: Color,
    focusBorder: Color,
    onFocused: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // A local flag, so the colours and the border follow the last focus event.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .onFocusChanged {
                // onFocused fires only when focus goes from off to on, so repeated focus events
                // while already focused do not call it again.
                if (it.isFocused && !focused) onFocused?.invoke()
                focused = it.isFocused
            }
            .background(if (focused) focusColor else normalColor)
            .border(if (focused) 2.dp else 0.dp, if (focused) focusBorder else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Auswahlliste für die Sortierung; a deletable option gets a ✕ that calls onDelete. */
@Composable
private fun SortDialog(
    title: String,
    options: List<SortOption>,
    selected: String,
    colors: KenanColors,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Composed after the screen's own BackHandler, so while the dialog shows, Back dismisses it
    // instead of going Home.
    BackHandler(onBack = onDismiss)
    // A full-size 60 % black scrim sits behind a fixed 340 dp panel.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Column(Modifier.width(340.dp).clip(RoundedCornerShape(12.dp)).background(colors.bg2).padding(16.dp)) {
            Text(title, color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
            options.forEach { o ->
                Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Choosing an option applies it and then closes the dialog. The current option
                    // takes TV focus and is highlighted.
                    TvButton(
                        onClick = { onSelect(o.value); onDismiss() },
                        modifier = Modifier.weight(1f).height(40.dp),
                        cornerRadius = 8.dp,
                        hasTVPreferredFocus = o.value == selected,
                        backgroundColor = if (o.value == selected) colors.primary.copy(alpha = 0.25f) else Color.Transparent,
                    ) {
                        Text(o.label, color = colors.textPrimary, fontSize = 14.sp)
                    }
                    if (o.deletable) {
                        Spacer(Modifier.width(6.dp))
                        // Deleting does not close the dialog, so the list stays open after the ✕.
                        TvButton(onClick = { onDelete(o.value) }, modifier = Modifier.size(40.dp), cornerRadius = 8.dp) {
                            Text("✕", color = colors.textMuted, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}
