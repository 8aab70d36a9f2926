package com.solderel.tv.screens.tvguide

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solderel.tv.data.model.Channel
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.kenanColors

@Composable
fun TVGuideScreen(
    onBack: () -> Unit,
    onChannelSelected: ((Channel) -> Unit)? = null,
    vm: TVGuideViewModel = viewModel()
) {
    // The back handler is registered before the early return on error.
    BackHandler(onBack = onBack)
    val colors       = kenanColors
    val uiState      by vm.uiState.collectAsState()
    val manager = LocalFocusManager.current

    // Selected EPG entry and its detail text
    var selectedEntry    by remember { mutableStateOf<GuideEpgEntry?>(null) }
    // This is kept in step with selectedEntry and is null whenever no entry is selected.
    var reminderDetailText by remember { mutableStateOf<String?>(null) }
    // The query lives in plain remember state, so it resets when this screen leaves composition.
    var searchQuery      by remember { mutableStateOf("") }

    // When an error is set, only the error view is composed and the guide below is skipped. The
    // back handler above is registered first, so back still works on the error view.
    if (uiState.error != null) {
        GuideErrorView(colors, uiState.error!!, onBack, vm); return
    }

    // ── Filter (recomputes only when inputs change) ───────────────────────────
    val filteredChannels = remember(uiState.channels, uiState.epgMap, uiState.hideNoEpg, searchQuery, uiState.isLoadingEpg) {
        // While EPG data is still loading, the hide-no-EPG filter is bypassed, so channels are not
        // hidden just because their programmes have not arrived yet.
        val base = if (uiState.isLoadingEpg || !uiState.hideNoEpg) uiState.channels
        else uiState.channels.filter { ch ->
            val sid = extractStreamIdFromUrl(ch.url)
            // A channel counts as having EPG only if a stream id can be read from its URL and the
            // map holds a non-empty list for that id. Channels with no readable stream id are
            // always hidden while the filter is active.
            sid != null && !uiState.epgMap[sid].isNullOrEmpty()
        }
        // Search runs after the EPG filter. The query is trimmed, and both the query and the
        // channel name go through normalizeStr before the substring match. A blank query keeps the
        // whole base list.
        if (searchQuery.isBlank()) base
        else { val q = normalizeStr(searchQuery.trim()); base.filter { normalizeStr(it.name).contains(q) } }
    }

    // ── Root layout ───────────────────────────────────────────────────────────
    Box(modifier = Modifier.fillMaxSize().background(colors.bg0)) {
        Column(modifier = Modifier.fillMaxSize()) {

            GuideHeader(colors, onBack)

            // The switcher is shown only when there are at least two playlists to choose between.
            if (uiState.allPlaylists.size > 1) {
                GuidePlaylistSwitcher(
                    playlists = uiState.allPlaylists,
                    index     = uiState.guidePlaylistIndex,
                    colors    = colors,
                    onSelect  = vm::switchGuidePlaylist
                )
            }

            EpgShiftBar(colors, uiState.epgShiftMinutes, vm::adjustEpgShift)

            // Info banner
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.04f))
                        .padding(horizontal = SpXl, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(13.dp), tint = colors.textMuted)
                    Text(I18n.t("guide.infoBanner"), color = colors.textMuted.copy(alpha = 0.75f), fontSize = 11.sp)
                }

                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.07f)))
            }

            // ── Detail panel ──────────────────────────────────────────────────
            DetailPanel(colors, selectedEntry, reminderDetailText, uiState.isLoadingChannels, uiState.isLoadingEpg, uiState.epgStatus)

            // Background EPG loading banner
            if (uiState.isLoadingEpg && !uiState.isLoadingChannels) {
                // This is shown only after channels have loaded, because the full-screen spinner
                // covers the earlier phase. The generic loading text is used when epgStatus is
                // blank.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = SpXl, end = SpXl, bottom = SpSm),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SpSm)
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), color = colors.primary, strokeWidth = 2.dp)
                    Text(
                        if (uiState.epgStatus.isNotBlank()) uiState.epgStatus else I18n.t("guide.loadingEpg"),
                        color = colors.textMuted, fontSize = 13.sp
                    )
                }
            }

            // ── Search bar ────────────────────────────────────────────────────
            if (!uiState.isLoadingChannels && uiState.channels.isNotEmpty()) {
                // The search field and column headers are hidden until channels exist, because
                // there is nothing to filter yet.
                GuideSearchField(
                    colors   = colors,
                    query    = searchQuery,
                    onQueryChange = { searchQuery = it },
                    onSearchDone  = { manager.clearFocus() }
                )
            }

            // ── Column headers (hide-no-EPG filter) ───────────────────────────
            if (!uiState.isLoadingChannels && uiState.channels.isNotEmpty()) {
                GuideColumnHeaders(colors, uiState.hideNoEpg, vm::toggleHideNoEpg)
            }

            // ── LazyColumn — channel rows ─────────────────────────────────────
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The order of these branches matters. The channel-loading spinner comes first,
                // then the no-channels message, then the empty-result message, and only then the
                // list.
                when {
                    uiState.isLoadingChannels -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(SpMd)) {
                            CircularProgressIndicator(modifier = Modifier.size(48.dp), color = colors.primary, strokeWidth = 4.dp)
                            Text(I18n.t("guide.loadingChannels"), color = colors.textMuted, fontSize = 15.sp)
                        }
                    }
                    uiState.channels.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(SpMd)) {
                            Icon(Icons.Default.Tv, contentDescription = null, modifier = Modifier.size(40.dp), tint = colors.textMuted)
                            Text(I18n.t("guide.noChannels"), color = colors.textMuted, fontSize = 16.sp)
                            Text(I18n.t("guide.noChannelsHint"), color = colors.textMuted.copy(alpha = 0.6f), fontSize = 13.sp)
                        }
                    }
                    // This message appears only after EPG loading ends. While EPG is loading, an
                    // empty result (possible only through search) falls through to an empty list
                    // instead.
                    filteredChannels.isEmpty() && !uiState.isLoadingEpg -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(SpMd)) {
                            Icon(Icons.Default.VisibilityOff, contentDescription = null, modifier = Modifier.size(40.dp), tint = colors.textMuted)
                            Text(I18n.t("guide.allNoEpg"), color = colors.textMuted, fontSize = 16.sp)
                            Text(I18n.t("guide.hideNoEpgHint"), color = colors.textMuted.copy(alpha = 0.6f), fontSize = 13.sp)
                        }
                    }
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = rememberLazyListState(),
                        contentPadding = PaddingValues(top = 2.dp, bottom = SpXl)
                    ) {
                        // Stable key: prefer channel.id, fall back to url, then name.
                        itemsIndexed(
                            items = filteredChannels,
                            key   = { _, ch -> ch.id ?: ch.url ?: ch.name }
                        ) { idx, ch ->
                            GuideChannelItem(
                                index          = idx,
                                channel        = ch,
                                allChannels    = filteredChannels,
                                colors         = colors,
                                onChannelSelected = onChannelSelected,
                                uiState        = uiState,
                                selectedEntry  = selectedEntry,
                                onEntrySelect  = { entry, detail ->
                                    selectedEntry = if (selectedEntry === entry) null else entry
                                    reminderDetailText = if (selectedEntry != null) detail else null
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
