/*
 * Builds the Live TV screen in Compose: a category column, a channel list and a preview with
 * now/next EPG, plus a fullscreen player, a 2×2 multi-view grid and overlays for sorting, global
 * search and playlist switching. LiveTVScreen collects the view model's uiState and passes each
 * snapshot down to the panels. The panels change nothing themselves; they call view model methods,
 * and every change comes back through uiState on the next recomposition. One ExoPlayer serves both
 * the preview and the fullscreen view, while the grid keeps its own pool of players, one per slot.
 * The back key closes the topmost layer first.
 */
package com.solderel.tv.screens.livetv

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import coil.compose.AsyncImage
import com.solderel.tv.components.PinPromptDialog
import com.solderel.tv.data.db.ftsPrefixQuery
import com.solderel.tv.data.model.CatItem
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.EpgEntry
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.screens.PendingPlayCache
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Live TV: Kategorien | Senderliste | Vorschau mit EPG; Vollbild (CH±, Senderliste, Retry) und
 * Multi-View (2×2). Uses the activity's view model, which ManageCategories shares.
 */
@Composable
fun LiveTVScreen(onShowHome: () -> Unit, onNavigateToChannels: () -> Unit) {
    // Both the State object and its snapshot value are kept. Panels draw from the snapshot
    // uiState. Key filters and the overlay timer are handed state instead, so they can read the
    // value current when a key arrives.
    val viewModel: LiveTVViewModel = viewModel()
    val state = viewModel.uiState.collectAsState()
    val uiState = state.value
    val context = LocalContext.current
    val colors = kenanColors

    // ── Player ──
    val player = remember { ExoPlayerFactory.create(context) }
    // The player lives exactly as long as this composition. The listener mirrors errors and
    // buffering into uiState. onDispose detaches the listener and releases the player, so the
    // player must not be touched after the screen leaves composition.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // The error name is set and the buffering flag cleared in one update, so the two
                // flags never show together. PlayerStatus checks the error first either way.
                viewModel._uiState.update { it.copy(playerError = error.errorCodeName, playerIsBuffering = false) }
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Any state other than STATE_BUFFERING clears the flag, including READY, IDLE and
                // ENDED.
                viewModel._uiState.update { it.copy(playerIsBuffering = playbackState == Player.STATE_BUFFERING) }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener); player.release() }
    }
    // Only the exact value "none" means the grid is off. Any other mvStep shows MultiviewGrid in
    // place of the three panels.
    val gridMode = uiState.mvStep != "none"
    // Keyed on both the URL and gridMode, so this reruns on a channel change and on entering or
    // leaving the grid. In grid mode the shared player is stopped so only the pool players decode.
    // Leaving the grid with an unchanged URL prepares the stream again, and a null URL simply
    // stops playback.
    LaunchedEffect(uiState.playerUrl, gridMode) {
        val url = uiState.playerUrl
        if (url == null || gridMode) {
            player.stop()
        } else {
            // setMediaItem replaces whatever was loaded. prepare followed by playWhenReady starts
            // playback as soon as enough is buffered.
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.playWhenReady = true
        }
    }

    // Sender aus dem TV-Guide oder dem AI-Chat
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition. The pending channel is cleared before
        // it is selected, so coming back to the screen later does not select it a second time.
        PendingPlayCache.channel?.let { r ->
            PendingPlayCache.channel = null
            // Only id, name, url and logo are carried over; all other Channel fields take their
            // constructor defaults.
            viewModel.selectChannel(Channel(id = r.id, name = r.name, url = r.url, logo = r.logo))
        }
    }

    // ── Playlists ──
    val prefs = remember { AppPreferences(context) }
    // Work launched in this scope, such as the storage writes in activatePlaylists, is cancelled
    // if the screen leaves composition before it finishes.
    val scope = rememberCoroutineScope()
    val playlists = remember { mutableStateOf<List<PlaylistData>>(emptyList()) }
    val activePlaylistIndices = remember { mutableStateOf<List<Int>>(emptyList()) }
    // Index of the primary playlist. activePlaylistIndices can hold several indices, with the
    // primary one first.
    val activePlaylistIdx = remember { mutableIntStateOf(0) }
    val showPlaylistSwitcher = remember { mutableStateOf(false) }
    // Loads the stored playlists once. When no list of active playlists is stored, the primary
    // index alone is used; for example, a stored index 2 with an empty list gives [2].
    LaunchedEffect(Unit) {
        playlists.value = prefs.getAllPlaylists()
        activePlaylistIdx.intValue = prefs.getActivePlaylistIndex()
        activePlaylistIndices.value = prefs.getActivePlaylists().ifEmpty { listOf(activePlaylistIdx.intValue) }
    }

    // Branches are checked top to bottom, so each press closes only the topmost open layer: the
    // playlist switcher, search, sort, the grid's picker and then its cell menu, the grid itself,
    // the fullscreen channel list, and fullscreen. Only when nothing is open does back go home.
    BackHandler {
        when {
            showPlaylistSwitcher.value -> showPlaylistSwitcher.value = false
            uiState.showGlobalSearch -> viewModel.showGlobalSearch(false)
            uiState.showCatSortModal -> viewModel.showCatSortModal(false)
            uiState.mvPickerSlot != null -> viewModel.closeMvPicker()
            uiState.mvCellMenuSlot != null -> viewModel.closeMvCellMenu()
            gridMode -> viewModel.exitMultiview()
            uiState.fsShowChannelList -> viewModel.showFsChannelList(false)
            uiState.isFullscreen -> viewModel.exitFullscreen()
            else -> onShowHome()
        }
    }

    // Overlays come after the main content in the same Box, so they draw above the panels, the
    // grid or the fullscreen player.
    Box(Modifier.fillMaxSize().background(colors.bg0)) {
        if (gridMode) {
            MultiviewGrid(viewModel, uiState, colors)
        } else {
            // onPreviewKeyEvent on the row sees keys before any child does.
            // FullscreenBackKeyFilter gets the State object rather than the snapshot, so it can
            // read values that are current at key time.
            Row(Modifier.fillMaxSize().onPreviewKeyEvent(FullscreenBackKeyFilter(state))) {
                // The playlist callback is made null by takeIf unless more than one playlist is
                // stored. CategoryPanel draws the switch button only for a non-null callback.
                CategoryPanel(viewModel, uiState, colors, onShowHome,
                    onOpenPlaylists = { showPlaylistSwitcher.value = true }.takeIf { playlists.value.size > 1 })
                ChannelPanel(viewModel, uiState, colors, onNavigateToChannels)
                PreviewPanel(viewModel, uiState, colors, player)
            }
            // The fullscreen player is drawn over the row instead of replacing it. The panels
            // therefore stay composed and keep their scroll positions and drag state while
            // fullscreen is open.
            if (uiState.isFullscreen) FullscreenPlayer(viewModel, uiState, state, player)
        }
        if (uiState.showCatSortModal) CategorySortModal(viewModel, uiState, colors)
        if (uiState.showGlobalSearch) GlobalSearchOverlay(viewModel, uiState, colors)
        if (showPlaylistSwitcher.value) {
            // onActivate receives a list of indices from the overlay. The switcher passes a
            // one-element list for the row that was clicked.
            PlaylistSwitcherOverlay(
                playlists = playlists.value, activeIndices = activePlaylistIndices.value, colors = colors,
                onDismiss = { showPlaylistSwitcher.value = false },
                onActivate = ActivatePlaylists(scope, playlists, prefs, viewModel, showPlaylistSwitcher, activePlaylistIndices, activePlaylistIdx),
            )
        }
    }
}

/** Stores the chosen playlists (index 0 = primary); the playlist flow then reloads Live TV. */
internal fun activatePlaylists(
    scope: CoroutineScope,
    playlists: MutableState<List<PlaylistData>>,
    prefs: AppPreferences,
    viewModel: LiveTVViewModel,
    showPlaylistSwitcher: MutableState<Boolean>,
    activePlaylistIndices: MutableState<List<Int>>,
    activePlaylistIdx: MutableIntState,
    indices: List<Int>,
) {
    // An empty list, or a primary index outside the stored playlists, returns before anything
    // changes, so the switcher stays open.
    val primary = indices.firstOrNull() ?: return
    val pl = playlists.value.getOrNull(primary) ?: return
    // The UI holders change at once, so the overlay closes and the check marks move without
    // waiting for storage.
    showPlaylistSwitcher.value = false
    activePlaylistIndices.value = indices
    activePlaylistIdx.intValue = primary
    // The writes run one after another inside a single coroutine. reloadMergedCategories is called
    // only after all three have completed, so it runs against the selection that was just saved.
    scope.launch {
        prefs.setActivePlaylists(indices)
        prefs.setActivePlaylistIndex(primary)
        prefs.setPlaylist(pl)
        viewModel.reloadMergedCategories()
    }
}

// ── Category panel ───────────────────────────────────────────────────────────

@Composable
private fun CategoryPanel(
    viewModel: LiveTVViewModel,
    uiState: LiveTVUiState,
    colors: KenanColors,
    onShowHome: () -> Unit,
    onOpenPlaylists: (() -> Unit)?,
) {
    // Drag state. dragItems is the working copy being reordered. dragIdx is the row being moved
    // and is null when no drag is in progress. dragJustStart tells the OK handler below to swallow
    // one release before the next release can save the order.
    val dragItems = remember { mutableStateOf<List<CatItem>>(emptyList()) }
    val dragIdx = remember { mutableStateOf<Int?>(null) }
    val dragJustStart = remember { mutableStateOf(false) }
    val isDragging = dragIdx.value != null
    // Category waiting for its PIN. A non-null value shows the dialog. A correct PIN activates
    // exactly that category, and both cancel and success clear the holder.
    val pinFor = remember { mutableStateOf<CatItem?>(null) }
    PinPromptDialog(visible = pinFor.value != null, subtitle = pinFor.value?.name, onCancel = { pinFor.value = null },
        onSuccess = { pinFor.value?.let { viewModel.setActiveCategory(it.name, it.playlistKey) }; pinFor.value = null })
    // While dragging, the working copy is shown so a move is visible before it is saved. Otherwise
    // the trimmed query filters case-insensitively and a blank query shows every category; for
    // example, " spo " matches "Sport HD".
    val shown = if (isDragging) dragItems.value
        else uiState.catItems.filter { uiState.catSearch.isBlank() || it.name.contains(uiState.catSearch.trim(), ignoreCase = true) }

    Column(Modifier.width(230.dp).fillMaxHeight().background(colors.bg1).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TvFocusButton(onShowHome, Modifier.size(36.dp), CircleShape, colors.textPrimary) {
                Icon(Icons.Outlined.Home, contentDescription = I18n.t("nav.home"), modifier = Modifier.size(20.dp))
            }
            Text(I18n.t("nav.livetv"), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f), maxLines = 1)
            if (onOpenPlaylists != null) {
                TvFocusButton(onOpenPlaylists, Modifier.size(36.dp), CircleShape, colors.textPrimary) {
                    Icon(Icons.Outlined.SwapHoriz, contentDescription = I18n.t("home.switchPlaylist"), modifier = Modifier.size(20.dp))
                }
            }
            TvFocusButton({ viewModel.showGlobalSearch(true) }, Modifier.size(36.dp), CircleShape, colors.textPrimary) {
                Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(20.dp))
            }
            TvFocusButton({ viewModel.showCatSortModal(true) }, Modifier.size(36.dp), CircleShape, colors.textPrimary) {
                Icon(Icons.Outlined.Sort, contentDescription = null, modifier = Modifier.size(20.dp))
            }
        }
        SearchField(uiState.catSearch, SetCatSearch(viewModel), "…", colors)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The key joins name and playlist key with a tab, because merged playlists can contain
            // the same category name more than once. A null playlistKey becomes the text "null" in
            // the key, which is still unique per name. "Alle" and "Favoriten" are passed to the
            // handler as not movable, dragging is allowed only with an empty search, and
            // minMovableIdx 2 keeps the first two positions fixed.
            itemsIndexed(shown, key = { _, c -> c.name + "\t" + c.playlistKey }) { i, cat ->
                val handler = CategoryPanelKeyHandler(
                    isDragging = isDragging,
                    isNotMovable = cat.name == "Alle" || cat.name == "Favoriten",
                    dragAllowed = uiState.catSearch.isBlank(),
                    catItems = shown, index = i, minMovableIdx = 2,
                    dragItems = dragItems, dragIdx = dragIdx, dragJustStart = dragJustStart,
                )
                // A row counts as active only when both name and playlist key match, so equally
                // named categories from different playlists highlight separately.
                val active = cat.name == uiState.activeCategoryName && cat.playlistKey == uiState.activeCategoryPlaylistKey
                ListRow(
                    selected = active || dragIdx.value == i, colors = colors,
                    // Gesperrte Kategorie: erst die PIN
                    onClick = { if (!isDragging) {
                        // Clicks are ignored during a drag. Access is checked against the
                        // category's own playlist key, falling back to lastLiveTvKey when it has
                        // none. A denied category is stored in pinFor, and the PIN dialog then
                        // decides.
                        if (ParentalControl.canAccessCategoryForPlaylist(cat.name, cat.playlistKey ?: viewModel.lastLiveTvKey)) viewModel.setActiveCategory(cat.name, cat.playlistKey)
                        else pinFor.value = cat
                    } },
                    modifier = Modifier.onPreviewKeyEvent { ev ->
                        // OK beendet das Verschieben und speichert die Reihenfolge
                        if (isDragging && ev.type == KeyEventType.KeyUp && (ev.key == Key.DirectionCenter || ev.key == Key.Enter)) {
                            // While dragJustStart is set, an OK release only clears the flag; the
                            // following release saves the order and ends the drag. In both cases
                            // the event is consumed, so the row's click does not fire during a
                            // drag.
                            if (dragJustStart.value) dragJustStart.value = false
                            else {
                                // Only names are stored, with the two fixed entries removed. For
                                // example, [Alle, Favoriten, News, Sport] saves [News, Sport].
                                viewModel.saveCategoryOrder(dragItems.value.map { it.name }.filter { it != "Alle" && it != "Favoriten" })
                                dragIdx.value = null
                            }
                            true
                        } else handler(ev)
                    },
                ) {
                    // A playlist label, when present, follows the name after a middle dot, for
                    // example "Sport · Second".
                    Text(cat.playlistLabel?.let { "${cat.name} · $it" } ?: cat.name, color = colors.textPrimary, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(cat.count.toString(), color = colors.textMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Lists every LiveTvCatSort value with a label and marks the current one. The custom entry shows a
 * delete button only while a stored order exists, and deleting also closes the modal.
 */
@Composable
private fun CategorySortModal(viewModel: LiveTVViewModel, uiState: LiveTVUiState, colors: KenanColors) {
    // labels.getValue below throws for an enum value without an entry here, so any new
    // LiveTvCatSort value needs a label in this map.
    val labels = mapOf(
        LiveTvCatSort.DEFAULT to "Standard", LiveTvCatSort.AZ to "A–Z", LiveTvCatSort.ZA to "Z–A",
        LiveTvCatSort.COUNT to "Anzahl", LiveTvCatSort.CUSTOM to "Eigene Reihenfolge",
    )
    val options = LiveTvCatSort.entries.map {
        // The option stores the enum's name as a string, and onClick turns it back with valueOf.
        // value must therefore stay exactly the enum name.
        LiveTvSortOption(value = it.name, label = labels.getValue(it), deletable = it == LiveTvCatSort.CUSTOM && uiState.catOrder.isNotEmpty())
    }
    val first = remember { FocusRequester() }
    // requestFocus throws when the requester is not yet attached to a node. runCatching drops that
    // failure and focus stays where it was.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    Overlay(colors, Modifier.width(320.dp)) {
        options.forEachIndexed { i, opt ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                ListRow(
                    selected = uiState.catSort.name == opt.value, colors = colors,
                    onClick = { viewModel.setCategorySort(LiveTvCatSort.valueOf(opt.value)) },
                    modifier = Modifier.weight(1f).then(if (i == 0) Modifier.focusRequester(first) else Modifier),
                ) {
                    Text(opt.label, color = colors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    if (uiState.catSort.name == opt.value) Icon(Icons.Outlined.Check, null, tint = colors.primary)
                }
                if (opt.deletable) {
                    TvFocusButton({ viewModel.deleteCategoryOrder(); viewModel.showCatSortModal(false) },
                        Modifier.size(36.dp), CircleShape, colors.error) {
                        Icon(Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}

// ── Channel panel ────────────────────────────────────────────────────────────

@Composable
private fun ChannelPanel(viewModel: LiveTVViewModel, uiState: LiveTVUiState, colors: KenanColors, onNavigateToChannels: () -> Unit) {
    // Two sources feed the list. "Favoriten" reads filteredChannels from uiState; every other
    // category reads the paged flow. total starts at 0 until the first count arrives.
    val paged = viewModel.pagedChannels.collectAsLazyPagingItems()
    val total by viewModel.pagedChannelsTotal.collectAsState(initial = 0)
    val selectedFr = remember { FocusRequester() }
    val firstFr = remember { FocusRequester() }
    val selected = uiState.selectedChannel
    // Fokus in die Senderliste: beim ersten Laden und nach dem Vollbild
    val hasRows = if (uiState.activeCategoryName == "Favoriten") uiState.filteredChannels.isNotEmpty() else paged.itemCount > 0 && paged.peek(0) != null
    // Reruns when rows first appear and when fullscreen closes, so focus lands in the list at both
    // moments.
    LaunchedEffect(hasRows, uiState.isFullscreen) {
        // Die Zeilen der Liste entstehen erst beim Layout: bis dahin hat der Requester kein Ziel
        if (!uiState.isFullscreen) repeat(20) {
            // The selected row is tried first, then the first row. With 20 attempts spaced 250 ms
            // apart the effect gives up after about 5 s. A success ends the effect, so later
            // recompositions do not pull focus back.
            if (runCatching { selectedFr.requestFocus() }.recoverCatching { firstFr.requestFocus() }.isSuccess) return@LaunchedEffect
            delay(250)
        }
    }
    // Compares both id and url, since one id can appear with different stream URLs. A match enters
    // fullscreen; any other channel is selected.
    val onChannelSelected: (Channel) -> Unit = { ch ->
        // Zweites OK auf den laufenden Sender: Vollbild
        if (selected != null && ch.id == selected.id && ch.url == selected.url) viewModel.enterFullscreen() else viewModel.selectChannel(ch)
    }
    Column(Modifier.width(320.dp).fillMaxHeight().background(colors.bg2).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(uiState.activeCategoryName, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // Favourites come from filteredChannels, not from the paged flow, so the paged total
            // would not describe them and is not shown.
            if (uiState.activeCategoryName != "Favoriten") Text(total.toString(), color = colors.textMuted, fontSize = 12.sp)
        }
        SearchField(uiState.chSearch, SetChSearch(viewModel), I18n.t("livetv.searchChannels"), colors)
        when {
            // The error view appears only when no categories exist at all; with categories loaded,
            // an error leaves the list in place. For "NO_PLAYLIST" the button shows "+" and calls
            // onNavigateToChannels instead of retry.
            uiState.error != null && uiState.catItems.isEmpty() -> {
                Text(I18n.t("common.error"), color = colors.textSecondary, fontSize = 14.sp)
                TvFocusButton({ if (uiState.error == "NO_PLAYLIST") onNavigateToChannels() else viewModel.retry() },
                    Modifier.height(40.dp), RoundedCornerShape(8.dp), colors.textPrimary) {
                    Text(if (uiState.error == "NO_PLAYLIST") "+" else I18n.t("common.retry"), modifier = Modifier.padding(horizontal = 16.dp))
                }
            }
            // The loading text shows only while the paged list is empty, so a reload keeps the
            // existing rows visible.
            uiState.isLoading && paged.itemCount == 0 -> Text(I18n.t("livetv.loading"), color = colors.textSecondary, fontSize = 14.sp)
            uiState.activeCategoryName == "Favoriten" -> {
                // Filters on the debounced query, and only from two characters on. Every
                // whitespace-separated word must appear in the name; for example, "sky sport"
                // matches "Sky Sport News" but not "Sky Cinema". A one-character query shows all
                // favourites.
                val needle = uiState.debouncedChSearch.trim()
                val list = uiState.filteredChannels.filter { ch ->
                    needle.length < 2 || needle.split(Regex("\\s+")).all { ch.name.contains(it, ignoreCase = true) }
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // When rowKey is null, the key falls back to id plus index, which keeps keys
                    // unique even if an id repeats in the list.
                    items(
                        count = list.size,
                        key = ChannelItemsKey({ i, ch -> ch.rowKey ?: "${ch.id}#$i" }, list),
                        contentType = ChannelItemsContentType(list),
                    ) { i ->
                        ChannelItemsIndexedContent(list, selected?.rowKey, selected?.id.orEmpty(), selectedFr, firstFr,
                            uiState.favorites, onChannelSelected)(this, i)
                    }
                }
            }
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Loaded rows are keyed by rowKey or id. itemKey supplies its own placeholder key
                // for items that are not loaded yet.
                items(count = paged.itemCount, key = paged.itemKey { it.rowKey ?: it.id }) { i ->
                    ChannelItemContent(paged, selected?.rowKey, selected?.id.orEmpty(), selectedFr, firstFr,
                        uiState.favorites, onChannelSelected)(this, i)
                }
            }
        }
    }
}

/**
 * One channel row with logo, name, a star for favourites and a red dot for the selected channel.
 * The focus requester is attached only when one is given, so callers pass one just to the rows
 * they may want to focus.
 */
@Composable
internal fun ChannelItemRow(
    channel: Channel,
    isSelected: Boolean,
    isFavorite: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    val colors = kenanColors
    ListRow(
        selected = isSelected, colors = colors, onClick = onClick,
        modifier = if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier,
    ) {
        AsyncImage(model = channel.logo, contentDescription = null, contentScale = ContentScale.Fit,
            modifier = Modifier.size(40.dp, 26.dp))
        Text(channel.name, color = colors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        if (isFavorite) Icon(Icons.Outlined.Star, contentDescription = null, tint = colors.warning, modifier = Modifier.size(16.dp))
        if (isSelected) Box(Modifier.size(8.dp).background(Color(0xFFE53935), CircleShape))
    }
}

// ── Preview ──────────────────────────────────────────────────────────────────

@Composable
private fun BoxScope.PlayerStatus(uiState: LiveTVUiState, colors: KenanColors, onRetry: () -> Unit) {
    // An error takes priority over buffering. With an error, the message and a retry button
    // appear. The spinner shows only while buffering and a URL is set, so an idle preview stays
    // black.
    val retryFr = remember { FocusRequester() }
    if (uiState.playerError != null) {
        // Keyed on the error value. A new error requests focus for the button again; recomposing
        // with the same error does not.
        LaunchedEffect(uiState.playerError) { requestRetryFocus(retryFr) }
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(uiState.playerError, color = Color.White, fontSize = 12.sp)
            TvFocusButton(onRetry, Modifier.height(40.dp).focusRequester(retryFr), RoundedCornerShape(8.dp), Color.White) {
                Text(I18n.t("common.retry"), modifier = Modifier.padding(horizontal = 16.dp))
            }
        }
    } else if (uiState.playerIsBuffering && uiState.playerUrl != null) {
        CircularProgressIndicator(Modifier.align(Alignment.Center).size(36.dp), color = colors.primary)
    }
}

/**
 * Preview of the selected channel: a 16:9 video box, then name, group, now/next and buttons for
 * fullscreen, favourite and multi-view. Only the black box is drawn while no channel is selected.
 */
@Composable
private fun PreviewPanel(viewModel: LiveTVViewModel, uiState: LiveTVUiState, colors: KenanColors, player: ExoPlayer) {
    val scroll = rememberScrollState()
    val ch = uiState.selectedChannel
    // Keyed on the channel id, so the scroll handling runs when the channel changes and not on
    // every state update.
    LaunchedEffect(ch?.id) { resetPreviewScroll(scroll) }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color.Black)) {
            // The surface is left out while fullscreen is open, so the shared player is bound only
            // to the fullscreen surface. When this view is removed, its onRelease unbinds it from
            // the player.
            if (!uiState.isFullscreen && ch != null) PlayerSurface(player, Modifier.fillMaxSize())
            if (ch != null) PlayerStatus(uiState, colors) { viewModel.retryStream(ch) }
        }
        if (ch == null) return@Column
        Text(ch.name, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        ch.group?.let { Text(it, color = colors.textMuted, fontSize = 13.sp) }
        NowNext(viewModel, uiState, colors)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TvFocusButton({ viewModel.enterFullscreen() }, Modifier.size(44.dp), RoundedCornerShape(8.dp), colors.textPrimary) {
                Icon(Icons.Outlined.Fullscreen, contentDescription = null)
            }
            TvFocusButton({ viewModel.toggleFavorite(ch.id) }, Modifier.size(44.dp), RoundedCornerShape(8.dp), colors.textPrimary) {
                Icon(if (ch.id in uiState.favorites) Icons.Outlined.Star else Icons.Outlined.StarBorder, contentDescription = null)
            }
            TvFocusButton({ viewModel.startMultiview() }, Modifier.size(44.dp), RoundedCornerShape(8.dp), colors.textPrimary) {
                Icon(Icons.Outlined.GridView, contentDescription = null)
            }
        }
    }
}

/** Current and next programme from the channel's EPG, with the progress of the current one. */
@Composable
private fun NowNext(viewModel: LiveTVViewModel, uiState: LiveTVUiState, colors: KenanColors, light: Boolean = false) {
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // now is read on each recomposition. The progress bar and the choice of current entry
    // therefore update only when something recomposes this composable.
    val now = System.currentTimeMillis()
    // Entries whose start cannot be parsed are dropped. A missing or unparsable end falls back to
    // the start, giving an entry of zero length. epgShiftTick in the key forces a recompute even
    // when epgData itself is unchanged.
    val timed = remember(uiState.epgData, uiState.epgShiftTick) {
        uiState.epgData.mapNotNull { e ->
            val s = viewModel.xmltvTimeToMillis(e.start) ?: return@mapNotNull null
            Triple(e, s, viewModel.xmltvTimeToMillis(e.end) ?: s)
        }
    }
    // The current entry has its start inclusive and its end exclusive. Shown are the current entry
    // and the one after it in list order; with no current entry, the first two entries that start
    // after now. At 20:30, with 20:00–21:00 and 21:00–22:00, both are shown and the first gets
    // progress.
    val cur = timed.indexOfFirst { now >= it.second && now < it.third }
    val shown: List<Triple<EpgEntry, Long, Long>> =
        if (cur >= 0) timed.drop(cur).take(2) else timed.filter { it.second > now }.take(2)
    val text = if (light) Color.White else colors.textPrimary
    shown.forEachIndexed { i, (e, s, end) ->
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("${fmt.format(Date(s))} – ${fmt.format(Date(end))}  ${e.title}", color = text,
                fontSize = if (i == 0) 15.sp else 13.sp, fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Progress is drawn only for the current entry and only when it has a positive length,
            // which also keeps the division away from zero. For example, 20:30 within 20:00–21:00
            // gives 0.5.
            if (i == 0 && cur >= 0 && end > s) {
                LinearProgressIndicator(progress = { ((now - s).toFloat() / (end - s)).coerceIn(0f, 1f) },
                    modifier = Modifier.width(240.dp).height(3.dp), color = colors.primary)
                // The description is left out in light mode, the variant drawn over the fullscreen
                // video.
                e.description?.takeIf { it.isNotBlank() && !light }?.let { Text(it, color = colors.textSecondary, fontSize = 12.sp, maxLines = 3) }
            }
        }
    }
}

/**
 * Wraps a SurfaceView. update binds it to the player after creation and on recomposition, and
 * onRelease unbinds it when the view leaves. With a null player the surface stays black.
 */
@Composable
internal fun PlayerSurface(player: Player?, modifier: Modifier) {
    AndroidView(
        factory = { ctx -> SurfaceView(ctx) },
        update = { player?.setVideoSurfaceView(it) },
        onRelease = { player?.clearVideoSurfaceView(it) },
        modifier = modifier,
    )
}

// ── Fullscreen ───────────────────────────────────────────────────────────────

/** Shows the controls and hides them again after 5 s, unless the channel list is open. */
internal fun fullscreenOverlayBringUp(
    hideJobRef: Array<Job?>,
    scope: CoroutineScope,
    showControls: MutableState<Boolean>,
    uiState: LiveTVUiState,
) {
    // The pending hide job is cancelled before the channel-list check. With the list open, the
    // controls therefore stay visible with no timer running.
    showControls.value = true
    hideJobRef[0]?.cancel()
    if (uiState.fsShowChannelList) return
    // The new job is stored so the next call can cancel it. For example, OK at 0 s and again at 3
    // s hides the controls at 8 s.
    hideJobRef[0] = scope.launch {
        delay(5000)
        showControls.value = false
    }
}

/**
 * Fullscreen view over the panels: the shared player's surface, its status, fading top controls,
 * now/next along the bottom and an optional channel list on the left. FullscreenOverlayKeyHandler
 * gets the first look at each key through the short-circuit; after it, OK shows the controls and
 * left opens the list, both only while the list is closed.
 */
@Composable
private fun FullscreenPlayer(viewModel: LiveTVViewModel, uiState: LiveTVUiState, state: State<LiveTVUiState>, player: ExoPlayer) {
    val scope = rememberCoroutineScope()
    val showControls = remember { mutableStateOf(false) }
    // A one-element array works as a mutable holder for the hide job. The helper and the overlay
    // lambdas can replace the job without a State wrapper, and remember keeps the holder across
    // recompositions.
    val hideJobRef = remember { arrayOfNulls<Job>(1) }
    val rootFr = remember { FocusRequester() }
    val backFr = remember { FocusRequester() }
    // Showing the controls on entry starts the same 5 s hide timer that OK restarts.
    LaunchedEffect(Unit) { fullscreenOverlayBringUp(hideJobRef, scope, showControls, uiState) }
    // Focus follows the controls. While they are shown it goes to the back button, and while they
    // are hidden to the root box that receives the keys. With the channel list open nothing is
    // requested here. If the back button cannot take focus, the root is tried instead.
    LaunchedEffect(showControls.value, uiState.fsShowChannelList) {
        if (!uiState.fsShowChannelList) runCatching { (if (showControls.value) backFr else rootFr).requestFocus() }
            .onFailure { runCatching { rootFr.requestFocus() } }
    }
    val zap = FullscreenOverlayKeyHandler(uiState, onChUp = { viewModel.fsSwitchChannel(1) }, onChDown = { viewModel.fsSwitchChannel(-1) }, showControls)
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(rootFr)
            .onKeyEvent { ev ->
                zap(ev) || (ev.type == KeyEventType.KeyUp && !uiState.fsShowChannelList && when (ev.key) {
                    // Passes state.value, the state at key time, rather than the snapshot captured
                    // in this composition.
                    Key.DirectionCenter, Key.Enter -> { fullscreenOverlayBringUp(hideJobRef, scope, showControls, state.value); true }
                    Key.DirectionLeft -> { viewModel.showFsChannelList(true); true }
                    else -> false
                })
            }
            .focusable(),
    ) {
        PlayerSurface(player, Modifier.fillMaxSize())
        // Retry restarts the selected channel; with no selected channel it does nothing.
        PlayerStatus(uiState, kenanColors) { uiState.selectedChannel?.let { viewModel.retryStream(it) } }
        // FullscreenOverlayContent is given the same hide job holder, scope and showControls that
        // fullscreenOverlayBringUp uses.
        AnimatedVisibility(showControls.value, enter = fadeIn(), exit = fadeOut(), modifier = Modifier.align(Alignment.TopStart)) {
            with(FullscreenOverlayContent(
                onExit = { viewModel.exitFullscreen() }, backFocusRequester = backFr, uiState = uiState,
                onOpenChList = { viewModel.showFsChannelList(true) }, hideJobRef = hideJobRef, scope = scope, showControls = showControls,
            )) { Content() }
        }
        if (showControls.value) {
            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0xB0000000)).padding(18.dp)) {
                NowNext(viewModel, uiState, kenanColors, light = true)
            }
        }
        if (uiState.fsShowChannelList) FsChannelListPanel(viewModel, uiState)
    }
}

/**
 * Channel list shown on top of the fullscreen video. Its search field stays read-only while
 * searchEditing is false, and FsChannelListPanelKeyHandler receives that holder in the field's
 * preview key handling. Picking a row goes through SelectFsChannel.
 */
@Composable
private fun BoxScope.FsChannelListPanel(viewModel: LiveTVViewModel, uiState: LiveTVUiState) {
    val colors = kenanColors
    val searchEditing = remember { mutableStateOf(false) }
    val currentFr = remember { FocusRequester() }
    val firstFr = remember { FocusRequester() }
    // A plain case-insensitive contains on the trimmed query, with no minimum length.
    val needle = uiState.fsChSearch.trim()
    val list = uiState.fsChannels.filter { needle.isEmpty() || it.name.contains(needle, ignoreCase = true) }
    // Focus goes to the playing channel's row, or else to the first row. If neither is attached
    // yet, both failures are ignored.
    LaunchedEffect(Unit) { runCatching { currentFr.requestFocus() }.onFailure { runCatching { firstFr.requestFocus() } } }
    Column(Modifier.align(Alignment.CenterStart).width(360.dp).fillMaxHeight().background(Color(0xE0101010)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SearchField(uiState.fsChSearch, { viewModel.setFsChSearch(it) }, I18n.t("livetv.searchChannels"), colors,
            readOnly = !searchEditing.value, modifier = Modifier.onPreviewKeyEvent(FsChannelListPanelKeyHandler(searchEditing)))
        val pick = SelectFsChannel(viewModel)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The playing channel's row gets currentFr. Otherwise only row 0 gets firstFr, and all
            // other rows get no requester.
            itemsIndexed(list, key = { i, ch -> ch.rowKey ?: "${ch.id}#$i" }) { i, ch ->
                val current = ch.id == uiState.selectedChannel?.id
                ChannelItemRow(ch, current, ch.id in uiState.favorites,
                    if (current) currentFr else if (i == 0) firstFr else null) { pick(ch) }
            }
        }
    }
}

// ── Multi-View ───────────────────────────────────────────────────────────────

@Composable
private fun MultiviewGrid(viewModel: LiveTVViewModel, uiState: LiveTVUiState, colors: KenanColors) {
    // Each of the four slots gets its own player in pool. A player is created on first use and
    // kept while the grid stays composed, separate from the shared preview player.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pool = remember { mutableStateMapOf<Int, ExoPlayer>() }
    // The effect's dispose result is built by PlayerPoolDisposable from this pool, which ties the
    // pool's cleanup to the grid leaving composition.
    DisposableEffect(Unit) { PlayerPoolDisposable(pool) }
    val cellFrs = remember { List(4) { FocusRequester() } }
    uiState.mvChannels.forEachIndexed { slot, ch ->
        LaunchedEffect(slot, ch?.url) {
            // There is one effect per slot, keyed on slot and URL, so changing one cell reloads
            // only that cell. getOrPut creates the player on first use, and its listener hands the
            // player to retryPlayback in the grid's scope on every error.
            val p = pool.getOrPut(slot) {
                ExoPlayerFactory.createForGrid(context).also { p ->
                    p.addListener(object : Player.Listener {
                        override fun onPlayerError(error: PlaybackException) { scope.launch { retryPlayback(p) } }
                    })
                }
            }
            // An emptied slot stops and clears its player but keeps it in the pool, so the next
            // channel picked for that slot reuses it.
            if (ch == null) { p.stop(); p.clearMediaItems() }
            else { p.setMediaItem(MediaItem.fromUri(ch.url)); p.prepare(); p.playWhenReady = true }
        }
    }
    // Only the slot equal to mvActiveAudio plays sound; every other player is muted. pool.size in
    // the key reruns this when a new player joins, so a fresh player gets the right volume too.
    LaunchedEffect(uiState.mvActiveAudio, pool.size) {
        pool.forEach { (slot, p) -> p.volume = if (slot == uiState.mvActiveAudio) 1f else 0f }
    }
    // After a pick, focus returns to that slot's cell. The marker is then cleared, so picking the
    // same slot again triggers this effect again.
    LaunchedEffect(uiState.mvLastPickedSlot) {
        uiState.mvLastPickedSlot?.let { slot ->
            runCatching { cellFrs[slot].requestFocus() }
            ClearMvLastPickedSlot(viewModel)()
        }
    }
    LaunchedEffect(Unit) { runCatching { cellFrs[0].requestFocus() } }
    val openMenu = OpenMvCellMenu(viewModel)
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (r in 0 until 2) Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (c in 0 until 2) {
                // Slots are numbered row by row: the top row holds 0 and 1 and the bottom row 2
                // and 3. For example, row 1, column 0 is slot 2.
                val slot = r * 2 + c
                // getOrNull lets mvChannels be shorter than four; any missing slot is drawn as an
                // empty cell.
                val ch = uiState.mvChannels.getOrNull(slot)
                var focused by remember { mutableStateOf(false) }
                // A focused cell gets a 3 dp border in the focus colour. Clicking an empty cell
                // opens the picker for that slot; clicking a filled one opens its cell menu.
                Box(
                    Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(8.dp)).background(Color.Black)
                        .border(if (focused) 3.dp else 1.dp, if (focused) colors.focusBorder else colors.bg4, RoundedCornerShape(8.dp))
                        .focusRequester(cellFrs[slot]).onFocusChanged { focused = it.isFocused }
                        .clickable { if (ch == null) viewModel.openMvPicker(slot) else openMenu(slot) },
                ) {
                    if (ch == null) {
                        Icon(Icons.Outlined.Add, contentDescription = null, tint = colors.textMuted, modifier = Modifier.align(Alignment.Center).size(40.dp))
                    } else {
                        // pool[slot] can still be null for a frame before the slot's effect has
                        // created the player; PlayerSurface then binds nothing.
                        PlayerSurface(pool[slot], Modifier.fillMaxSize())
                        Row(Modifier.align(Alignment.BottomStart).background(Color(0xA0000000)).padding(8.dp, 4.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            if (slot == uiState.mvActiveAudio) Icon(Icons.Outlined.VolumeUp, null, tint = Color.White, modifier = Modifier.size(16.dp))
                            Text(ch.name, color = Color.White, fontSize = 13.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
    // The menu and the picker are drawn after the grid, so they appear above it. The picker
    // follows the menu, so it covers the menu when both are open.
    uiState.mvCellMenuSlot?.let { slot -> MvCellMenu(viewModel, slot, colors) }
    if (uiState.mvPickerSlot != null) MvChannelPicker(viewModel, uiState, colors)
}

/**
 * Four actions for one cell: make it the audio source, pick a replacement channel, remove its
 * channel, or close the menu. Focus starts on the audio button whenever the slot changes.
 */
@Composable
private fun MvCellMenu(viewModel: LiveTVViewModel, slot: Int, colors: KenanColors) {
    val first = remember { FocusRequester() }
    LaunchedEffect(slot) { runCatching { first.requestFocus() } }
    Overlay(colors, Modifier.width(300.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TvFocusButton({ SetMvActiveAudio(viewModel)(slot) }, Modifier.size(48.dp).focusRequester(first), CircleShape, colors.textPrimary) {
                Icon(Icons.Outlined.VolumeUp, contentDescription = null)
            }
            TvFocusButton({ viewModel.openMvPicker(slot) }, Modifier.size(48.dp), CircleShape, colors.textPrimary) {
                Icon(Icons.Outlined.SwapHoriz, contentDescription = null)
            }
            TvFocusButton({ MvRemoveChannel(viewModel)(slot) }, Modifier.size(48.dp), CircleShape, colors.error) {
                Icon(Icons.Outlined.Delete, contentDescription = null)
            }
            TvFocusButton(CloseMvCellMenu(viewModel), Modifier.size(48.dp), CircleShape, colors.textPrimary) {
                Icon(Icons.Outlined.Close, contentDescription = I18n.t("close"))
            }
        }
    }
}

@Composable
private fun MvChannelPicker(viewModel: LiveTVViewModel, uiState: LiveTVUiState, colors: KenanColors) {
    val context = LocalContext.current
    // Starts from uiState.allChannels. Only when that is empty does it ask AppRepos for channels
    // of lastLiveTvKey, passing 2000; a failure gives an empty list. Keyed on mvPickerSlot, so
    // opening the picker for another slot runs this again.
    val source by produceState(initialValue = uiState.allChannels, uiState.mvPickerSlot) {
        if (value.isEmpty()) value = runCatching {
            AppRepos.channels(context).first(viewModel.lastLiveTvKey, 2000)
        }.getOrDefault(emptyList())
    }
    val needle = uiState.mvPickerSearch.trim()
    val matches = source.filter { needle.isEmpty() || it.name.contains(needle, ignoreCase = true) }
    val favs = matches.filter { it.id in uiState.favorites }
    // Favoriten zuerst, dann ein Trenner (null), dann der Rest
    val items: List<Channel?> = (if (favs.isEmpty()) emptyList() else favs + null) + matches.filter { it.id !in uiState.favorites }
    // Index of the first real row, which gets firstItemFr; it is −1 when nothing matches.
    val firstNonNullIdx = items.indexOfFirst { it != null }
    val firstItemFr = remember { FocusRequester() }
    val searchBtnFr = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { firstItemFr.requestFocus() }.onFailure { runCatching { searchBtnFr.requestFocus() } } }
    // remember(viewModel) keeps the same callback instance across recompositions for as long as
    // the view model stays the same.
    val onPick = remember(viewModel) { MvPickChannel(viewModel) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.align(Alignment.CenterEnd).width(380.dp).fillMaxHeight().background(colors.bg1).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SearchField(uiState.mvPickerSearch, SetMvPickerSearch(viewModel), I18n.t("livetv.searchChannels"), colors,
                    modifier = Modifier.weight(1f).focusRequester(searchBtnFr))
                TvFocusButton(CloseMvPicker(viewModel), Modifier.size(36.dp), CircleShape, colors.textPrimary) {
                    Icon(Icons.Outlined.Close, contentDescription = I18n.t("close"), modifier = Modifier.size(18.dp))
                }
            }
            // Rows have no keys, so they are identified by position, including the null separator.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items(items.size) { i ->
                    MvChannelPickerItemContent(items, uiState, onPick, firstNonNullIdx, firstItemFr, searchBtnFr, i)
                }
            }
        }
    }
}

/**
 * Picker row with logo and name; active adds a check mark. Unlike ChannelItemRow, the caller
 * supplies the modifier, which is where focus requesters are attached.
 */
@Composable
internal fun MvPickerItem(channel: Channel, active: Boolean, onClick: () -> Unit, modifier: Modifier) {
    val colors = kenanColors
    ListRow(selected = active, colors = colors, onClick = onClick, modifier = modifier) {
        AsyncImage(model = channel.logo, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.size(36.dp, 24.dp))
        Text(channel.name, color = colors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        if (active) Icon(Icons.Outlined.Check, contentDescription = null, tint = colors.primary, modifier = Modifier.size(16.dp))
    }
}

// ── Global search and playlists ──────────────────────────────────────────────

@Composable
private fun GlobalSearchOverlay(viewModel: LiveTVViewModel, uiState: LiveTVUiState, colors: KenanColors) {
    val context = LocalContext.current
    val q = uiState.globalSearch.trim()
    // produceState restarts whenever q changes. The 300 ms delay comes first, so typing again
    // within 300 ms cancels the pending search, and the old results stay on screen meanwhile. A
    // query under two characters gives no results. Otherwise ftsPrefixQuery builds the full-text
    // query and 50 is passed to search; a failure gives an empty list.
    val results by produceState(initialValue = emptyList<Channel>(), q) {
        delay(300)
        value = if (q.length < 2) emptyList()
            else runCatching { AppRepos.channels(context).search(viewModel.lastLiveTvKey, ftsPrefixQuery(q), 50) }.getOrDefault(emptyList())
    }
    val fieldFr = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { fieldFr.requestFocus() } }
    val pick = SelectFromGlobalSearch(viewModel)
    Overlay(colors, Modifier.width(520.dp).height(420.dp)) {
        SearchField(uiState.globalSearch, SetGlobalSearch(viewModel), I18n.t("livetv.searchChannels"), colors,
            modifier = Modifier.focusRequester(fieldFr))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Rows are keyed by rowKey, or by id when rowKey is null.
            items(results, key = { it.rowKey ?: it.id }) { ch ->
                ChannelItemRow(ch, ch.id == uiState.selectedChannel?.id, ch.id in uiState.favorites, null) { pick(ch) }
            }
        }
    }
}

/**
 * Each row activates only its own playlist as a one-element list, so picking here always leaves a
 * single active playlist. Check marks show every index in activeIndices.
 */
@Composable
private fun PlaylistSwitcherOverlay(
    playlists: List<PlaylistData>,
    activeIndices: List<Int>,
    colors: KenanColors,
    onDismiss: () -> Unit,
    onActivate: (List<Int>) -> Unit,
) {
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    Overlay(colors, Modifier.width(360.dp)) {
        Text(I18n.t("home.switchPlaylist"), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        playlists.forEachIndexed { i, pl ->
            ListRow(selected = i in activeIndices, colors = colors, onClick = { onActivate(listOf(i)) },
                modifier = if (i == 0) Modifier.focusRequester(first) else Modifier) {
                // An unnamed playlist gets a 1-based label; index 0 shows as "Playlist 1".
                Text(pl.name ?: "Playlist ${i + 1}", color = colors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                if (i in activeIndices) Icon(Icons.Outlined.Check, null, tint = colors.primary)
            }
        }
        TvFocusButton(onDismiss, Modifier.height(40.dp), RoundedCornerShape(8.dp), colors.textPrimary) {
            Text(I18n.t("close"), modifier = Modifier.padding(horizontal = 16.dp))
        }
    }
}

// ── Small parts ──────────────────────────────────────────────────────────────

/** Focusable round/rect button for the player overlays; [color] tints content and focus ring. */
@Composable
internal fun TvFocusButton(
    onClick: () -> Unit,
    modifier: Modifier,
    shape: Shape,
    color: Color,
    content: @Composable BoxScope.() -> Unit,
) {
    // Focus is tracked locally. When focused, the button fills with a quarter-alpha tint of color
    // and shows a ring; otherwise it shows a dark translucent fill and no visible ring.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier.clip(shape)
            .background(if (focused) color.copy(alpha = 0.25f) else Color.Black.copy(alpha = 0.30f))
            .border(2.dp, if (focused) color else Color.Transparent, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Provides color as LocalContentColor, so Icons and Text inside default to it unless they
        // set their own colour.
        CompositionLocalProvider(LocalContentColor provides color) { content() }
    }
}

@Composable
private fun ListRow(
    selected: Boolean,
    colors: KenanColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(when { focused -> colors.primary.copy(alpha = 0.25f); selected -> colors.bg3; else -> Color.Transparent })
            .border(2.dp, if (focused) colors.focusBorder else Color.Transparent, RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    colors: KenanColors,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value, onValueChange = onValueChange, singleLine = true, readOnly = readOnly,
        textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.bg3)
            .border(2.dp, if (focused) colors.focusBorder else Color.Transparent, RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Outlined.Search, contentDescription = null, tint = colors.textMuted, modifier = Modifier.size(16.dp))
                Box {
                    // The placeholder sits under the inner text field in the same Box and is drawn
                    // only while the value is empty.
                    if (value.isEmpty()) Text(placeholder, color = colors.textMuted, fontSize = 14.sp)
                    inner()
                }
            }
        },
    )
}

/**
 * Dims the whole screen and centres a card. The caller's modifier sizes the card, not the dimming
 * layer.
 */
@Composable
private fun Overlay(colors: KenanColors, modifier: Modifier, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Column(modifier.clip(RoundedCornerShape(16.dp)).background(colors.bg2).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}
