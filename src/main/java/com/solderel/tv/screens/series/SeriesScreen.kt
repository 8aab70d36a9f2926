/*
 * Series section: SeriesScreen chooses between the episode player, the detail page and the browse
 * view from two nullable states, and the player wins when both are set. SeriesBrowse reads
 * SeriesViewModel's uiState, total and paged series. Its left column lists the filtered
 * categories, and its right column renders st.rightData followed by the paged grid in rows of
 * COLS. SeriesEpisodePlayer owns an ExoPlayer remembered for its composition. Disposable effects
 * attach the listener, save and release on close, and pause on lifecycle pause. A 500 ms loop
 * polls the position and saves progress, and the controls hide after 5 s.
 */
package com.solderel.tv.screens.series

import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.components.PinPromptDialog
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.screens.PendingPlayCache
import com.solderel.tv.screens.movies.ASPECT_CYCLE
import com.solderel.tv.screens.movies.RoundPlayerBtn
import com.solderel.tv.screens.movies.bringUp
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// =================== Series Screen ===================

private const val COLS = 5

/**
 * Serien: Kategorien links, rechts Suche, Weiterschauen, Trendserien und das Raster.
 * Zurück führt vom Player zur Detailseite, von dort zur Liste und dann nach Hause.
 */
@Composable
fun SeriesScreen(onShowHome: () -> Unit, onNavigateToSeries: () -> Unit, autoOpenAiChat: Boolean) {
    // Activity-scoped, the same instance that ManageCategories reloads.
    val vm: SeriesViewModel = viewModel()
    // Pairs the opened series with its category name. The AI-chat path uses "ai" as the category.
    var selected by remember { mutableStateOf<Pair<SeriesItem, String>?>(null) }
    // Series, episode and start position in seconds, which is forwarded as startSec.
    var playing by remember { mutableStateOf<Triple<SeriesItem, SeriesEpisode, Long>?>(null) }
    // Bumped every time the player closes and passed to the detail screen as resumeIndex.
    var resumeKey by remember { mutableIntStateOf(0) }

    // From the AI chat: open the series it picked, found by name among the loaded ones.
    LaunchedEffect(autoOpenAiChat) {
        // The cache is cleared before the wait, so a re-run of this effect does not open the same
        // pick twice.
        val pick = PendingPlayCache.series
        if (autoOpenAiChat && pick != null) {
            PendingPlayCache.clear()
            // Suspends until the first uiState with isLoading false, so findSeries searches the
            // loaded list. If no match is found, a minimal SeriesItem is built from the pick's id,
            // name and logo.
            vm.uiState.first { !it.isLoading }
            selected = (vm.findSeries(pick.name) ?: SeriesItem(id = pick.id, name = pick.name, poster = pick.logo)) to "ai"
        }
    }

    // Local copies of the delegated vars allow the null checks below to smart-cast.
    val play = playing
    val sel = selected
    // The player is checked before the detail page, and each branch registers its own BackHandler.
    // Back therefore steps player → detail → browse → home.
    when {
        play != null -> {
            // Closing clears playing, bumps resumeKey and reloads the view model from prefs so
            // watch progress shows on return.
            val close = { playing = null; resumeKey++; vm.refreshFromPrefs() }
            BackHandler(onBack = close)
            SeriesEpisodePlayer(series = play.first, episode = play.second, startSec = play.third, onBack = close)
        }
        sel != null -> {
            val close = { selected = null; vm.refreshFromPrefs() }
            BackHandler(onBack = close)
            SeriesDetailScreen(
                series = sel.first,
                category = sel.second,
                onBack = close,
                onPlay = { s, ep, pos -> playing = Triple(s, ep, pos) },
                resumeIndex = resumeKey,
                onSaved = { vm.refreshFromPrefs() },
            )
        }
        else -> {
            BackHandler(onBack = onShowHome)
            SeriesBrowse(vm, onShowHome, onNavigateToSeries, onSelectSeries = { s, cat -> selected = s to cat })
        }
    }
}

@Composable
private fun SeriesBrowse(
    vm: SeriesViewModel,
    onShowHome: () -> Unit,
    onNavigateToSeries: () -> Unit,
    onSelectSeries: (SeriesItem, String) -> Unit,
) {
    val colors = kenanColors
    // The remembered lambda keeps one instance, so children receiving t are not handed a new
    // function every time.
    val t = remember { { key: String -> I18n.t(key) } }
    // stDelegate stays a State for helper classes that read the latest value later; st is this
    // composition's snapshot.
    val stDelegate = vm.uiState.collectAsState()
    val st = stDelegate.value
    val total by vm.seriesTotal.collectAsState()
    val pagedItems = vm.pagedSeries.collectAsLazyPagingItems()
    val listState = rememberLazyListState()

    // Every change of the active category scrolls the right column back to the top.
    LaunchedEffect(st.activeCategory) { scrollListToTop(listState) }

    // Visible categories: favourites first, hidden ones left out, "Alle" with the Room total.
    val cats = remember(st.catItems, st.hiddenCategories, st.favorites, st.catSearch, st.dbAllSeriesTotal) {
        val visible = st.catItems.filter { it.name !in st.hiddenCategories }
            .map { if (it.name == "Alle" && st.dbAllSeriesTotal > 0) it.copy(count = st.dbAllSeriesTotal) else it }
        val favs = if (st.favorites.isNotEmpty()) listOf(SeriesRawCatItem("Favoriten", st.favorites.size)) else emptyList()
        (favs + visible).filter { st.catSearch.isBlank() || it.name.contains(st.catSearch, ignoreCase = true) }
    }

    // Holds the locked category and its row index until the PIN prompt succeeds or is cancelled.
    val pinFor = remember { mutableStateOf<Pair<SeriesRawCatItem, Int>?>(null) }
    // On success it applies the same selection an unlocked click would, using the st captured in
    // this composition.
    PinPromptDialog(visible = pinFor.value != null, subtitle = pinFor.value?.first?.name, onCancel = { pinFor.value = null },
        onSuccess = { pinFor.value?.let { (c, i) -> vm.setActiveCategory(c.name, if (st.activeMergeKeys.size > 1) i else -1) }; pinFor.value = null })
    Row(Modifier.fillMaxSize().background(colors.bg0)) {
        // ── LEFT: categories ──
        Column(Modifier.width(250.dp).fillMaxHeight().background(colors.bg1).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SeriesTvFocusItem(onClick = onShowHome, modifier = Modifier.width(IntrinsicSize.Max), bg = colors.bg2, focusedBg = colors.bg3, focusedBorder = colors.focusBorder) {
                    Text(t("common.back"), color = colors.textPrimary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                }
                Spacer(Modifier.width(10.dp))
                Text(t("nav.series"), color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            BasicTextField(
                value = st.catSearch,
                onValueChange = { vm.setCatSearch(it) },
                singleLine = true,
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 13.sp),
                cursorBrush = SolidColor(colors.primary),
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.bg2).padding(10.dp),
                decorationBox = { inner -> SeriesCategorySearchHint(st.catSearch, t, colors, inner) },
            )
            Spacer(Modifier.height(8.dp))
            // Category sort: cycles Standard → A-Z → Z-A → Anzahl
            val sortCycle = listOf(SeriesCategorySort.DEFAULT, SeriesCategorySort.AZ, SeriesCategorySort.ZA, SeriesCategorySort.COUNT)
            SeriesTvFocusItem(
                onClick = { vm.setCategorySort(sortCycle[(sortCycle.indexOf(st.categorySort) + 1) % sortCycle.size]) },
                bg = colors.bg2, focusedBg = colors.bg3, focusedBorder = colors.focusBorder,
            ) {
                Text("⇅ " + st.categorySort.name, color = colors.textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
            }
            Spacer(Modifier.height(8.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The key includes the row index and playlist key, so it stays unique when the
                // same name appears more than once.
                itemsIndexed(cats, key = { i, c -> "$i|${c.name}|${c.playlistKey}" }) { i, c ->
                    val active = c.name == st.activeCategory && (st.activeCategoryIdx < 0 || st.activeCategoryIdx == i)
                    SeriesTvFocusItem(
                        // Gesperrte Kategorie: erst die PIN
                        onClick = { if (ParentalControl.canAccessCategoryForPlaylist(c.name, c.playlistKey)) vm.setActiveCategory(c.name, if (st.activeMergeKeys.size > 1) i else -1) else pinFor.value = c to i },
                        modifier = Modifier.fillMaxWidth(),
                        bg = if (active) colors.primary.copy(alpha = 0.25f) else Color.Transparent,
                        focusedBg = colors.bg3,
                        focusedBorder = colors.focusBorder,
                    ) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A playlist label, when present, is appended after " · " and the
                            // whole text is cut to one line.
                            Text(c.name + (c.playlistLabel?.let { " · $it" } ?: ""), color = colors.textPrimary, fontSize = 13.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            // The count is drawn only when it is zero or more.
                            if (c.count >= 0) Text("${c.count}", color = colors.textMuted, fontSize = 11.sp)
                        }
                    }
                }
            }
        }

        // ── RIGHT: toolbar, sections and the paged grid ──
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 8.dp)) {
            // The toolbar, loading row, sections and precomputed series rows all come from
            // st.rightData in that list's order, keyed by each entry's key.
            items(st.rightData, key = { it.key }) { item ->
                when (item) {
                    SeriesRightItem.Toolbar -> SeriesToolbar(vm, st, total, colors, t, onNavigateToSeries)
                    SeriesRightItem.CategoryLoading -> Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = colors.primary, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(t("loading.wait"), color = colors.textMuted, fontSize = 13.sp)
                    }
                    // The ✕ beside the header runs ClearWatchAction. The ✕ under each card removes
                    // only that series by id.
                    SeriesRightItem.Weiterschauen -> SeriesSection("Weiterschauen", st.watchExpanded, SeriesWatchToggle(vm, stDelegate), colors,
                        extra = { SeriesTvFocusItem(onClick = ClearWatchAction(vm), bg = colors.bg2, focusedBg = colors.bg3, focusedBorder = colors.focusBorder) {
                            Text("✕", color = colors.textMuted, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                        } }) {
                        val onWatch = WatchSeriesSelector(onSelectSeries)
                        val remove = WatchRemover(vm)
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Collapsed sections show at most six cards, and expanding shows the
                            // full list.
                            items(if (st.watchExpanded) st.watchSeries else st.watchSeries.take(6), key = { it.series.id }) { ws ->
                                Column(Modifier.width(150.dp)) {
                                    SeriesPosterCard(ws.series, ws.series.id in st.favorites, { onWatch(ws) }, 150.dp, 210.dp, null, colors, progress = ws.percent)
                                    SeriesTvFocusItem(onClick = { remove(ws.series.id) }, bg = Color.Transparent, focusedBg = colors.bg3, focusedBorder = colors.focusBorder) {
                                        Text("✕", color = colors.textMuted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                                    }
                                }
                            }
                        }
                    }
                    SeriesRightItem.Trendserien -> SeriesSection("Trendserien", st.trendExpanded, SeriesTrendToggle(vm, stDelegate), colors) {
                        val onTrend = TrendSeriesSelector(onSelectSeries)
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            items(if (st.trendExpanded) st.trendItems else st.trendItems.take(6), key = { it.id }) { s ->
                                SeriesPosterCard(s, s.id in st.favorites, { onTrend(s) }, 150.dp, 210.dp, null, colors)
                            }
                        }
                    }
                    is SeriesRightItem.SeriesRow -> SeriesRowItem(item.row, item.rowIdx, st.favorites, { onSelectSeries(it, st.activeCategory) }, 150.dp, 210.dp, null, colors)
                }
            }
            val loaded = pagedItems.itemCount
            // The empty state is added only when no paged items are loaded, the paging refresh is
            // not running and the view model is not loading, so it does not flash during a load.
            if (loaded == 0 && pagedItems.loadState.refresh !is LoadState.Loading && !st.isLoading) {
                item(key = "empty") { with(SeriesEmptyStateItem(vm, colors, t, stDelegate)) { Content() } }
            }
            val rowItems = SeriesRowItems(COLS, onSelectSeries, stDelegate, 150.dp, 210.dp, colors, loaded, pagedItems)
            // The row count is the ceiling of loaded / COLS. With 12 loaded items and COLS 5, (12
            // + 4) / 5 = 3 rows, and the last row holds 2 items.
            items(count = (loaded + COLS - 1) / COLS, key = { "row_$it" }) { index -> with(rowItems) { Content(index) } }
        }
    }

    // Content sort: a small modal over the list
    if (st.showContentSortModal) {
        val options = listOf(
            SeriesSortOption(SeriesContentSort.DEFAULT.name, "Standard"),
            SeriesSortOption(SeriesContentSort.TOP_RATED.name, "Top bewertet"),
            SeriesSortOption(SeriesContentSort.NEWLY_ADDED.name, "Neueste"),
        )
        // Composed after the screen's own BackHandler, so while the modal is up Back closes it
        // instead of going home.
        BackHandler { vm.showContentSort = false }
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
            Column(Modifier.width(320.dp).clip(RoundedCornerShape(12.dp)).background(colors.bg1).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                options.forEach { o ->
                    SeriesTvFocusItem(
                        onClick = { vm.setContentSort(SeriesContentSort.valueOf(o.value)) },
                        modifier = Modifier.fillMaxWidth(),
                        bg = if (st.contentSort.name == o.value) colors.primary.copy(alpha = 0.25f) else colors.bg2,
                        focusedBg = colors.bg3, focusedBorder = colors.focusBorder,
                    ) { Text(o.label, color = colors.textPrimary, modifier = Modifier.padding(12.dp)) }
                }
            }
        }
    }
}

@Composable
private fun SeriesToolbar(
    vm: SeriesViewModel, st: SeriesUiState, total: Int, colors: KenanColors, t: (String) -> String, onNavigateToSeries: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        BasicTextField(
            value = st.searchQuery,
            onValueChange = SearchQueryUpdater(vm),
            singleLine = true,
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 15.sp),
            cursorBrush = SolidColor(colors.primary),
            modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(colors.bg2).padding(12.dp),
            decorationBox = { inner ->
                if (st.searchQuery.isEmpty()) Text("🔍 " + t("nav.series"), color = colors.textMuted, fontSize = 15.sp)
                inner()
            },
        )
        // Shows the active category with the count from seriesTotal rather than the number of
        // loaded pages.
        Text("${st.activeCategory} · $total", color = colors.textMuted, fontSize = 13.sp)
        SeriesTvFocusItem(onClick = ShowContentSortAction(vm), modifier = Modifier.width(IntrinsicSize.Max), bg = colors.bg2, focusedBg = colors.bg3, focusedBorder = colors.focusBorder) {
            Text("⇅", color = colors.textPrimary, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
        }
        // While isRefreshing is true the button shows a spinner in place of ⟳ but stays clickable.
        SeriesTvFocusItem(onClick = { vm.loadSeries() }, modifier = Modifier.width(IntrinsicSize.Max), bg = colors.bg2, focusedBg = colors.bg3, focusedBorder = colors.focusBorder) {
            if (st.isRefreshing) CircularProgressIndicator(Modifier.padding(8.dp).size(16.dp), color = colors.primary, strokeWidth = 2.dp)
            else Text("⟳", color = colors.textPrimary, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
        }
        // Without a playlist the manager opens in add mode.
        if (st.playlist == null && !st.isLoading) {
            // Shown only when there is no playlist and nothing is loading, so it does not appear
            // briefly during start-up.
            SeriesTvFocusItem(onClick = onNavigateToSeries, modifier = Modifier.width(IntrinsicSize.Max), bg = colors.primary, focusedBg = colors.primary, focusedBorder = colors.focusBorder) {
                Text("+ Playlist", color = Color.Black, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
            }
        }
    }
}

@Composable
private fun SeriesSection(
    title: String, expanded: Boolean, onToggle: () -> Unit, colors: KenanColors,
    extra: (@Composable () -> Unit)? = null, content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The whole header is the toggle, with an arrow of ▾ when expanded and ▸ when
            // collapsed.
            SeriesTvFocusItem(onClick = onToggle, bg = Color.Transparent, focusedBg = colors.bg3, focusedBorder = colors.focusBorder) {
                Text((if (expanded) "▾ " else "▸ ") + title, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
            }
            // Optional controls, such as the clear button, sit on the same row to the right of the
            // title.
            extra?.invoke()
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}

// ── Grid pieces ──────────────────────────────────────────────────────────────

@Composable
internal fun SeriesTvFocusItem(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    bg: Color = Color.Transparent,
    focusedBg: Color? = null,
    focusedBorder: Color? = null,
    onFocus: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // Every focusable tile on this screen goes through here, so corner radius and focus colours
    // are set in one place.
    TvButton(
        onClick = onClick,
        // TvButton's content box fills its space; in a column the item keeps its content's height.
        modifier = modifier.height(IntrinsicSize.Min).onFocusChanged { if (it.hasFocus) onFocus?.invoke() },
        cornerRadius = 8.dp,
        backgroundColor = bg,
        focusColor = focusedBg,
        focusedBorderColor = focusedBorder,
        content = content,
    )
}

@Composable
internal fun SeriesRowItem(
    series: List<SeriesItem>,
    index: Int,
    favorites: Set<String>,
    onSelect: (SeriesItem) -> Unit,
    itemWidth: Dp,
    itemHeight: Dp,
    requester: FocusRequester?,
    colors: KenanColors,
) {
    // Only the first card gets the requester, so focus can be sent to the start of a row.
    Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        series.forEachIndexed { i, s ->
            SeriesPosterCard(s, s.id in favorites, { onSelect(s) }, itemWidth, itemHeight, if (i == 0) requester else null, colors)
        }
    }
}

@Composable
private fun SeriesPosterCard(
    s: SeriesItem, favorite: Boolean, onClick: () -> Unit, w: Dp, h: Dp, requester: FocusRequester?, colors: KenanColors,
    progress: Float? = null,
) {
    SeriesTvFocusItem(
        onClick = onClick,
        modifier = Modifier.width(w).then(if (requester != null) Modifier.focusRequester(requester) else Modifier),
        bg = colors.bg2, focusedBg = colors.bg3, focusedBorder = colors.focusBorder,
    ) {
        Column {
            Box(Modifier.fillMaxWidth().height(h)) {
                FallbackAsyncImage(urls = listOf(s.poster), modifier = Modifier.fillMaxSize())
                if (favorite) Text("♥", color = colors.primary, fontSize = 16.sp, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
                if (progress != null) {
                    Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(Color(0x80000000))) {
                        // The fill width is the clamped fraction. A progress of 1.3 fills the bar
                        // and -0.1 draws nothing.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(colors.primary))
                    }
                }
            }
            Text(s.name, color = colors.textPrimary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(6.dp))
        }
    }
}

@Composable
internal fun SeriesEmptyState(importInfo: SeriesImportInfo?, onRetry: () -> Unit, colors: KenanColors, t: (String) -> String) {
    Column(Modifier.fillMaxWidth().padding(48.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only the status strings "loading" and "error" are special. Any other status, or a null
        // importInfo, shows the empty text with a retry button.
        if (importInfo?.status == "loading") {
            CircularProgressIndicator(color = colors.primary)
            Text(t("loading.wait"), color = colors.textMuted)
        } else {
            // importInfo is non-null inside this branch because its status equalled "error".
            val msg = if (importInfo?.status == "error") t("common.error") + ": " + importInfo.msg else t("cat.empty")
            Text(msg, color = colors.textMuted, fontSize = 15.sp)
            SeriesTvFocusItem(onClick = onRetry, bg = colors.bg2, focusedBg = colors.bg3, focusedBorder = colors.focusBorder) {
                Text(t("common.retry"), color = colors.textPrimary, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            }
        }
    }
}

// ── Episode player ───────────────────────────────────────────────────────────

enum class NavIconName { Back, SkipBack, SkipForward, Play, Pause }

@Composable
internal fun AppNavIcon(name: NavIconName, tint: Color, size: Dp, contentDescription: String? = null) {
    // Maps each NavIconName to a default Material icon, and the caller chooses tint, size and
    // description.
    val icon = when (name) {
        NavIconName.Back -> Icons.Default.ArrowBack
        NavIconName.SkipBack -> Icons.Default.FastRewind
        NavIconName.SkipForward -> Icons.Default.FastForward
        NavIconName.Play -> Icons.Default.PlayArrow
        NavIconName.Pause -> Icons.Default.Pause
    }
    Icon(imageVector = icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(size))
}

/** Round player button of the shared player kit; holding OK seeks (onLongStart/onLongStop). */
@Composable
internal fun SeriesRoundBtn(
    size: Dp,
    bg: Color,
    border: Color,
    focusBg: Color? = null,
    borderWidth: Dp = 4.dp,
    focusRequester: FocusRequester? = null,
    alpha: Float = 1f,
    onClick: () -> Unit,
    onLongStart: (() -> Unit)? = null,
    onLongStop: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) = RoundPlayerBtn(size = size, bg = bg, color2 = focusBg ?: bg, border = borderWidth, morphColor = border,
    enabledOpacity = alpha, focusRequester = focusRequester, onClick = onClick, onLongPress = onLongStart,
    onLongPressEnd = onLongStop, icon = content)

/** Plays one episode from the panel; startSec in seconds, progress saved in seconds. */
@Composable
internal fun SeriesEpisodePlayer(series: SeriesItem, episode: SeriesEpisode, startSec: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = kenanColors
    val scope = rememberCoroutineScope()
    val prefs = remember { AppPreferences(context) }
    // Remembered, so the player is built once per composition of this screen. The seek is in
    // milliseconds: a startSec of 90 seeks to 90000 ms before prepare. A value of zero or less
    // starts from the beginning.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(episode.url))
            if (startSec > 0) seekTo(startSec * 1000L)
            prepare()
            playWhenReady = true
        }
    }
    val playerState = remember { mutableIntStateOf(Player.STATE_IDLE) }
    val isPlaying = remember { mutableStateOf(false) }
    // Defaults to 16:9 until the listener reports the video's own ratio.
    val videoAspectRatio = remember { mutableFloatStateOf(16f / 9f) }
    val subtitleTracks = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    // -1 means subtitles off, which matches the -1 entry of the CC panel.
    val currentSubtitle = remember { mutableIntStateOf(-1) }
    val subtitleViewRef = remember { mutableStateOf<SubtitleView?>(null) }
    val retryCount = remember { mutableIntStateOf(0) }
    val totalDur = remember { mutableLongStateOf(0L) }
    // Seeded with startSec so the controls show the resume point before the first poll.
    val currentPos = remember { mutableLongStateOf(startSec) }
    val bufferedPos = remember { mutableLongStateOf(0L) }
    val seekPreview = remember { mutableStateOf<Long?>(null) }
    val aspectMode = remember { mutableStateOf(ASPECT_CYCLE[0]) }
    val showControls = remember { mutableStateOf(true) }
    val bringUpTick = remember { mutableLongStateOf(0L) }
    // The seek-hold jobs and the hold start time are shared with the controls so a held key can be
    // stopped and timed.
    val seekStopJob = remember { mutableStateOf<Job?>(null) }
    val seekIntervalJob = remember { mutableStateOf<Job?>(null) }
    val seekHoldStartMs = remember { mutableLongStateOf(0L) }
    val seekBarHideJob = remember { mutableStateOf<Job?>(null) }
    val showSeekBar = remember { mutableStateOf(false) }
    val showCcPanel = remember { mutableStateOf(false) }
    val rootFr = remember { FocusRequester() }
    val playFr = remember { FocusRequester() }
    val seekBwdFr = remember { FocusRequester() }
    val seekFwdFr = remember { FocusRequester() }
    val ccFr = remember { FocusRequester() }
    val resizeFr = remember { FocusRequester() }

    // Keyed on the player instance, so the listener is attached once and removed by the disposer
    // on exit.
    DisposableEffect(exoPlayer) {
        val listener = EpisodePlayerListener(playerState, isPlaying, videoAspectRatio, subtitleTracks, currentSubtitle,
            subtitleViewRef, scope, retryCount, exoPlayer)
        exoPlayer.addListener(listener)
        PlayerListenerDisposer(exoPlayer, listener)
    }
    // Saves the position (seconds) and releases the player when the screen closes.
    DisposableEffect(exoPlayer) { PlayerStopDisposer(exoPlayer, series, prefs, episode) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Only pauses on ON_PAUSE; nothing here resumes playback.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }
    // Position, duration and buffer for the controls; every 30 s of playback the progress is saved.
    LaunchedEffect(exoPlayer) {
        // Starts at startSec, so a resume at 600 s first saves at 630 s or later.
        var lastSave = startSec
        while (true) {
            currentPos.longValue = exoPlayer.currentPosition / 1000L
            // A duration of zero or less, as while it is still unknown, is shown as 0.
            totalDur.longValue = exoPlayer.duration.takeIf { it > 0 }?.div(1000L) ?: 0L
            bufferedPos.longValue = exoPlayer.bufferedPosition / 1000L
            // Saves only while playing. After seeking back from 700 s to 400 s the difference is
            // negative, so the next save waits until 730 s.
            if (isPlaying.value && currentPos.longValue - lastSave >= 30) {
                lastSave = currentPos.longValue
                EpisodeProgressSaver(prefs, episode, series.id, currentPos.longValue, totalDur.longValue)(this)
            }
            // The position shown by the controls lags playback by at most this 500 ms.
            delay(500)
        }
    }
    // Controls hide after 5 s without a key while playing; focus goes back to the video.
    LaunchedEffect(showControls.value, bringUpTick.longValue, showCcPanel.value, isPlaying.value) {
        // The effect restarts whenever its keys change, so each bringUpTick increment starts a new
        // 5 s timer. While paused or with the CC panel open, the controls stay up.
        if (showControls.value) {
            PlayFocus(playFr)
            if (isPlaying.value && !showCcPanel.value) {
                delay(5000)
                showControls.value = false
                // runCatching guards requestFocus, which throws when the requester is not attached
                // to a node.
                runCatching { rootFr.requestFocus() }
            }
        }
    }

    // Built on every composition with the shared state objects, then invoked inside
    // AnimatedVisibility below.
    val controls = EpisodePlayerControls(onBack, episode, colors, totalDur, seekPreview, currentPos, bufferedPos, resizeFr, scope,
        seekBwdFr, exoPlayer, playFr, seekFwdFr, ccFr, aspectMode, showControls, bringUpTick, seekStopJob, seekIntervalJob,
        seekHoldStartMs, seekBarHideJob, showSeekBar, isPlaying, subtitleTracks, currentSubtitle, showCcPanel)

    // The root holds focus after the controls hide. Back and key-up events pass on unhandled, so
    // the screen's BackHandler still runs.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFr)
            .onPreviewKeyEvent { ev ->
                // The first key only brings the controls up; later keys keep them up.
                if (ev.type != KeyEventType.KeyDown || ev.key == Key.Back) false
                else if (!showControls.value) { bringUp(showControls, bringUpTick); true }
                else { bringUpTick.longValue++; false }
            }
            .focusable()
    ) {
        // A fixed 16:9 or 4:3 box, or the video's own ratio; "vollbild" fills the screen.
        val ratio = when (aspectMode.value) { "16:9" -> 16f / 9f; "4:3" -> 4f / 3f; else -> videoAspectRatio.floatValue }
        // The factory runs once, creating the video surface and a subtitle view whose reference
        // goes to the listener state. Each recomposition then reapplies the ratio and the resize
        // mode in update.
        AndroidView(
            factory = { ctx ->
                AspectRatioFrameLayout(ctx).apply {
                    val surface = SurfaceView(ctx)
                    addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    exoPlayer.setVideoSurfaceView(surface)
                    val subtitles = SubtitleView(ctx)
                    addView(subtitles, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    subtitleViewRef.value = subtitles
                }
            },
            update = {
                it.setAspectRatio(ratio)
                it.resizeMode = if (aspectMode.value == "vollbild") AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
            modifier = Modifier.fillMaxSize(),
        )
        // A spinner covers the video only while the player reports STATE_BUFFERING.
        if (playerState.intValue == Player.STATE_BUFFERING) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = colors.primary)
        }
        // The controls are shown and hidden by showControls; the CC panel is drawn separately
        // below.
        AnimatedVisibility(visible = showControls.value) { controls(this) }
        if (showCcPanel.value) {
            Column(
                Modifier.align(Alignment.BottomEnd).padding(end = 28.dp, bottom = 130.dp).width(240.dp)
                    .clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.85f)).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // idx is a group index in currentTracks.groups. -1 or any missing index gives
                // null, which disables text tracks; otherwise the first track of that group is
                // forced. The panel then closes and focus returns to the CC button.
                val choose = { idx: Int ->
                    val group = exoPlayer.currentTracks.groups.getOrNull(idx)
                    val params = exoPlayer.trackSelectionParameters.buildUpon()
                    exoPlayer.trackSelectionParameters = if (group == null) params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                        else params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0)).build()
                    currentSubtitle.intValue = if (group == null) -1 else idx
                    showCcPanel.value = false
                    scope.launch { DelayedCcFocusRequest(ccFr)(this) }
                }
                (listOf(-1 to I18n.t("common.off")) + subtitleTracks.value).forEach { (idx, label) ->
                    SeriesTvFocusItem(onClick = { choose(idx) }, modifier = Modifier.fillMaxWidth(),
                        bg = if (currentSubtitle.intValue == idx) colors.primary.copy(alpha = 0.3f) else Color.Transparent,
                        focusedBg = colors.bg3, focusedBorder = colors.focusBorder) {
                        // Labels come from subtitleTracks, after a leading "off" entry taken from
                        // I18n.
                        Text(label, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(10.dp))
                    }
                }
            }
        }
    }
}
