/*
 * Draws a remote-driven programme guide: a header with a live clock, an optional playlist
 * switcher, a time-shift bar, a detail panel, a search field and a lazy list of channel rows.
 * TVGuideScreen collects TVGuideUiState from TVGuideViewModel, narrows the channels by EPG
 * presence and by search text, and hands each row its data. User actions go back up in two ways:
 * as view-model calls (playlist switch, shift adjust, hide-no-EPG toggle, retry) or as changes to
 * state kept in the screen. The selected entry and its detail text live in TVGuideScreen and
 * change only through onEntrySelect, which rows call on focus or click. Programmes are matched to
 * a channel by the stream id taken from the channel URL, which serves as the key into
 * uiState.epgMap.
 */
package com.solderel.tv.screens.tvguide

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.solderel.tv.R
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.isNullOrBlank
import kotlinx.coroutines.delay

/**
 * Spacing scale used by every layout in this file; changing a value moves all paddings and gaps
 * that use it.
 */
private val SpSm = 8.dp
private val SpMd = 12.dp
private val SpLg = 16.dp
private val SpXl = 20.dp

/**
 * Corner radii: RdSm for cells and small chips, RdMd for buttons, RdLg for panels and the search
 * field.
 */
private val RdSm = 4.dp
private val RdMd = 8.dp
private val RdLg = 12.dp

/**
 * Width of the channel column, used by ChannelCell and by the channel header label, so both get
 * the same width.
 */
private val ChCellWidth = 190.dp
/**
 * Fixed height of GuideHeader's top bar.
 */
private val HeaderHeight = 64.dp

/**
 * One formatter shared by every fmtTime call. The "HH:mm" pattern gives 24-hour time in the JVM
 * default time zone, so an entry at 21:05 local time prints "21:05" with no date.
 */
private val _timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
private fun fmtTime(ms: Long): String = _timeFmt.format(Date(ms))

/**
 * Formats a span as localized short units. For example, 45 minutes gives "45 <min>", 120 minutes
 * gives "2 <h>", and 135 minutes gives "2 <h> 15 <min>".
 */
private fun fmtDuration(startMs: Long, endMs: Long): String {
    // Integer division drops partial minutes, so 89,999 ms counts as 1 minute. An end before the
    // start is clamped to 0 rather than shown as negative.
    val minutes = ((endMs - startMs) / 60_000).coerceAtLeast(0)
    return if (minutes < 60) {
        "$minutes ${I18n.t("guide.minutesShort")}"
    } else {
        // Splits whole minutes into hours and remainder, for example 135 into 2 and 15. A zero
        // remainder drops the minutes part.
        val hours = (minutes / 60).toInt()
        val mins = (minutes % 60).toInt()
        if (mins == 0) "$hours ${I18n.t("guide.hoursShort")}"
        else "$hours ${I18n.t("guide.hoursShort")} $mins ${I18n.t("guide.minutesShort")}"
    }
}

// Strips combining diacritical marks and lowercases the result.
private fun normalizeStr(s: String): String {
    // NFD splits an accented letter into its base letter plus combining marks, and the regex then
    // removes the marks. "Café" becomes "cafe", so a query typed without accents still matches.
    // Kotlin's lowercase() with no argument uses the invariant locale, so results do not depend on
    // the device language.
    val n = Normalizer.normalize(s, Normalizer.Form.NFD)
    return n.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "").lowercase()
}

// Takes the numeric stream id from /live|movie|series/<user>/<pass>/<id> URLs,
// otherwise from a trailing numeric path segment with an optional extension.
private fun extractStreamIdFromUrl(url: String?): String? {
    // Null, empty or whitespace-only URLs give null, and such channels never find an EPG list.
    if (url.isNullOrBlank()) return null
    Regex("/(?:live|movie|series)/[^/]+/[^/]+/(\\d+)")
        .find(url)
        ?.let { return it.groupValues[1] }
    return Regex("/(\\d+)(?:\\.\\w+)?$")
        .find(url)
        ?.groupValues
        ?.get(1)
}

/**
 * Entry composable of the guide. When onShowChannelPlayer is null, row clicks toggle the detail
 * panel instead of playing. The default vm comes from viewModel(), so it is shared with other
 * callers in the same ViewModelStoreOwner.
 */
@Composable
fun TVGuideScreen(
    onShowHome: () -> Unit,
    onShowChannelPlayer: ((Channel) -> Unit)? = null,
    vm: TVGuideViewModel = viewModel()
) {
    // Back returns home from anywhere on the screen. An enabled BackHandler composed later, such
    // as the one in GuideSearchField, is consulted first and takes Back while it is enabled.
    BackHandler(onBack = onShowHome)
    val colors       = kenanColors
    // Every new TVGuideUiState emitted by the view model recomposes the screen with the fresh
    // values.
    val uiState      by vm.uiState.collectAsState()
    // Used only by the search field's onDismiss to clear focus.
    val manager = LocalFocusManager.current

    // Selected EPG entry and its detail text
    var selectedEntry    by remember { mutableStateOf<GuideEpgEntry?>(null) }
    // Holds the detail string that came with the selection. Rows pass the channel name here, and
    // DetailPanel shows it as a badge.
    var reminderDetailText by remember { mutableStateOf<String?>(null) }
    // The query lives only in this composition, so it is empty again whenever the screen is
    // composed anew.
    var searchQuery      by remember { mutableStateOf("") }

    // An error replaces the whole screen with GuideErrorView and skips all layout below. The state
    // remembered above is kept for when the error clears.
    if (uiState.error != null) {
        GuideErrorView(colors, uiState.error!!, onShowHome, vm); return
    }

    // ── Filter (recomputes only when inputs change) ───────────────────────────
    val filteredChannels = remember(uiState.channels, uiState.epgMap, uiState.hideNoEpg, searchQuery, uiState.isLoadingEpg) {
        // The hide-no-EPG filter applies only after EPG loading ends, so rows do not vanish while
        // data is still arriving. For example, with hideNoEpg on, a channel with URL
        // ".../live/u/p/42" is dropped when epgMap["42"] is missing or empty.
        val base = if (uiState.isLoadingEpg || !uiState.hideNoEpg) uiState.channels
        else uiState.channels.filter { ch ->
            val sid = extractStreamIdFromUrl(ch.url)
            sid != null && !uiState.epgMap[sid].isNullOrEmpty()
        }
        // Trimmed, accent-stripped, lowercased substring match on the channel name. For example,
        // the query " cafe " matches a channel named "Café TV".
        if (searchQuery.isBlank()) base
        else { val q = normalizeStr(searchQuery.trim()); base.filter { normalizeStr(it.name).contains(q) } }
    }

    // ── Root layout ───────────────────────────────────────────────────────────
    Box(modifier = Modifier.fillMaxSize().background(colors.bg0)) {
        Column(modifier = Modifier.fillMaxSize()) {

            // The header is always shown, also while loading.
            GuideHeader(colors, onShowHome)

            // With one playlist or none there is nothing to switch, so the chip row is left out.
            if (uiState.allPlaylists.size > 1) {
                GuidePlaylistSwitcher(
                    playlists = uiState.allPlaylists,
                    index     = uiState.guidePlaylistIndex,
                    colors    = colors,
                    onSelect  = vm::switchGuidePlaylist
                )
            }

            // Each chip press goes to vm.adjustEpgShift with -60 or +60. The resulting
            // epgShiftMinutes moves the time that every row evaluates.
            EpgShiftBar(colors, uiState.epgShiftMinutes, vm::adjustEpgShift)

            // Info banner
            Column(modifier = Modifier.fillMaxWidth()) {
                // A static hint row under the shift bar, followed by a 1 dp divider.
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
                // Shown only while EPG data loads after the channels are already in. The view
                // model's epgStatus text is used when it is not blank.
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
                // The search field and the column headers below appear only once there are
                // channels to search and label.
                GuideSearchField(
                    colors   = colors,
                    query    = searchQuery,
                    onQueryChange = { searchQuery = it },
                    onDismiss     = { manager.clearFocus() }
                )
            }

            // ── Column headers (hide-no-EPG filter) ───────────────────────────
            if (!uiState.isLoadingChannels && uiState.channels.isNotEmpty()) {
                // The toggle flips uiState.hideNoEpg in the view model, which changes the key of
                // the filter above and re-runs it.
                GuideColumnHeaders(colors, uiState.hideNoEpg, vm::toggleHideNoEpg)
            }

            // ── LazyColumn — channel rows ─────────────────────────────────────
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The first matching branch wins, so the order decides which message appears.
                // During EPG loading an empty filteredChannels (a search with no match) falls
                // through to an empty LazyColumn instead of the "all no EPG" message. Rows are
                // keyed by id, then url, then name, and LazyColumn requires these keys to be
                // unique within the list.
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
                    // Reached only after loading ends, when the hide filter or the search left no
                    // channel.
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
                                searching      = searchQuery.isNotEmpty(),
                                channel        = ch,
                                allChannels    = filteredChannels,
                                colors         = colors,
                                onChannelSelected = onShowChannelPlayer,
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

// One channel row of the guide: the programme airing at the shifted time and the two after it.
@Composable
private fun GuideChannelItem(
    index: Int,
    searching: Boolean,
    channel: Channel,
    allChannels: List<Channel>,
    colors: KenanColors,
    onChannelSelected: ((Channel) -> Unit)?,
    uiState: TVGuideUiState,
    selectedEntry: GuideEpgEntry?,
    onEntrySelect: (GuideEpgEntry, String?) -> Unit,
) {
    // Same key the view model files the programmes under: the stream id from the channel URL.
    val epgList = extractStreamIdFromUrl(channel.url)?.let { uiState.epgMap[it] } ?: emptyList()
    // Positive shift looks back: epgShiftMinutes 60 evaluates the row one hour before nowMs.
    val checkTime = uiState.nowMs - uiState.epgShiftMinutes * 60_000L
    // The current programme is the first entry, in list order, whose half-open range [startMs,
    // endMs) holds checkTime. At exactly endMs a programme no longer counts as current.
    val current = epgList.firstOrNull { checkTime >= it.startMs && checkTime < it.endMs }
    // A programme starting right when the previous one ends counts as the next one.
    val next = epgList.firstOrNull { it.startMs >= (current?.endMs ?: checkTime) }
    // Example with entries 20:00–21:00, 21:00–22:00 and 22:00–23:00, and checkTime 20:30: current
    // is the first, next is the second (21:00 ≥ 21:00), later is the third. If checkTime falls in
    // a gap, current is null and next is the first entry starting at or after checkTime.
    val later = epgList.firstOrNull { it.startMs >= (next?.endMs ?: current?.endMs ?: checkTime) }

    // timeMillis is the shifted checkTime, not nowMs, so the progress bar in the current cell
    // follows the shift too.
    ChannelEpgRow(
        colors       = colors,
        channel      = channel,
        currentEntry = current,
        nextEntry    = next,
        laterEntry   = later,
        timeMillis   = checkTime,
        // While a query is typed no row counts as first, so a new first row leaves focus in the field.
        isFirst      = index == 0 && !searching,
        // OK plays the channel when a player is given; otherwise it toggles the detail panel.
        onEntryClick = { entry, chName ->
            if (onChannelSelected != null) onChannelSelected(channel)
            else if (entry != null) onEntrySelect(entry, chName)
        },
        // Focus shows the row's current programme in the detail panel.
        onFocus      = { if (current != null && selectedEntry !== current) onEntrySelect(current, channel.name) },
    )
}

/**
 * Search field of the TV guide: its focus handling, keyboard control, clear button and query text.
 */
@Composable
private fun GuideSearchField(
    colors: KenanColors,
    query: String,
    onQueryChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // searchActive switches between the read-only label and the editable BasicTextField.
    var searchActive by remember { mutableStateOf(false) }
    // borderFocused is true while the row or anything inside it has focus. It drives the border
    // color, the border width and the icon tint.
    var borderFocused by remember { mutableStateOf(false) }
    // innerFocusHeld records that the text field really got focus after the latest activation. The
    // Back handler and the focus-loss rule below depend on it.
    var innerFocusHeld by remember { mutableStateOf(false) }
    // Attached only to the BasicTextField, which exists only while searchActive is true.
    val focusRequester = remember { FocusRequester() }
    // May be null on hosts without a software keyboard controller, hence the safe calls.
    val keyboard = LocalSoftwareKeyboardController.current

    // Re-runs on each change of searchActive. A new activation cancels a pending request from the
    // previous run.
    LaunchedEffect(searchActive) {
        if (searchActive) {
            // Cleared first so a stale true from an earlier session cannot enable Back handling
            // before the new field has focus.
            innerFocusHeld = false
            // The wait gives the newly composed BasicTextField time to attach its focusRequester.
            // runCatching absorbs the exception requestFocus throws when the requester is not
            // attached yet.
            delay(80)
            runCatching { focusRequester.requestFocus() }
            delay(80)
            // The keyboard is shown only after focus had a chance to land in the field.
            keyboard?.show()
        } else {
            // On deactivation the flag is reset and the keyboard hidden, whether search ended by
            // Back, the IME action or the clear button.
            innerFocusHeld = false
            keyboard?.hide()
        }
    }

    // Enabled only while editing with focus in the field. Back then closes the search instead of
    // reaching the screen's handler that goes home.
    BackHandler(enabled = searchActive && innerFocusHeld) {
        searchActive = false
        keyboard?.hide()
    }

    // The border color fades over 120 ms between bg4 and primary as focus enters or leaves the
    // row.
    val borderColor by animateColorAsState(
        targetValue = if (borderFocused) colors.primary else colors.bg4,
        animationSpec = tween(120), label = "searchBorder",
    )

    // The order of modifiers matters: onFocusChanged sits before clickable, so it sees the focus
    // target that clickable adds and the text field nested inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = SpXl, end = SpXl, bottom = SpSm)
            .clip(RoundedCornerShape(RdLg))
            .background(colors.bg2)
            .border(if (borderFocused) 1.5.dp else 1.dp, borderColor, RoundedCornerShape(RdLg))
            .onFocusChanged { focusState ->
                borderFocused = focusState.hasFocus
                // Before the field has held focus, losing all focus cancels the activation, for
                // example when the user moves away during the 80 ms delay. Once the field held
                // focus, losing focus leaves search active.
                if (!focusState.hasFocus && searchActive && !innerFocusHeld) {
                    searchActive = false
                }
            }
            .clickable { searchActive = true }
            .padding(horizontal = SpMd, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpSm),
    ) {
        // The icon tint follows the same focus flag as the border.
        Icon(
            Icons.Default.Search, contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (borderFocused) colors.primary else colors.textMuted,
        )
        // The editable field is composed only while active, which is why focus must be requested
        // after composition.
        if (searchActive) {
            // Every keystroke goes straight to onQueryChange, so the screen's filter re-runs on
            // each character. The IME search action closes the field and hides the keyboard.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onFocusChanged { fs -> if (fs.isFocused) innerFocusHeld = true },
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    searchActive = false
                    keyboard?.hide()
                }),
                singleLine = true,
                cursorBrush = SolidColor(colors.primary),
                decorationBox = { inner ->
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn under the inner text only while the query is
                        // empty.
                        if (query.isEmpty()) {
                            Text(I18n.t("livetv.searchChannels"), color = colors.textMuted, fontSize = 14.sp)
                        }
                        inner()
                    }
                },
            )
        } else {
            // The inactive label shows the current query, or the placeholder when the query is
            // blank, so a running filter stays visible.
            Text(
                text = query.ifBlank { I18n.t("livetv.searchChannels") },
                modifier = Modifier.weight(1f),
                color = if (query.isBlank()) colors.textMuted else colors.textPrimary,
                fontSize = 14.sp,
            )
        }
        // The clear button appears for any non-empty query, including one made only of spaces.
        if (query.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(RdSm))
                    .clickable {
                        // Clearing the query also leaves edit mode; LaunchedEffect then hides the
                        // keyboard.
                        onQueryChange("")
                        searchActive = false
                    }
                    .padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Clear, contentDescription = null,
                    modifier = Modifier.size(14.dp), tint = colors.textMuted,
                )
            }
        }
    }
}

/**
 * Header row above the channel list. Its labels use the channel column width and the same 2:1:1
 * weights as ChannelEpgRow's program cells, and the hide-no-EPG toggle sits at the end of the row.
 */
@Composable
private fun GuideColumnHeaders(
    colors: KenanColors,
    hideNoEpg: Boolean,
    onToggleHideNoEpg: () -> Unit,
) {
    // The horizontal padding adds 4 dp to the rows' SpSm padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp + SpSm, top = 0.dp, end = 4.dp + SpSm, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Channel label in a box of ChCellWidth, the width of ChannelCell.
        Box(
            Modifier.width(ChCellWidth).padding(horizontal = SpSm),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                I18n.t("guide.colChannel"),
                color = colors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
        // Weight 2 pairs with the current-programme cell's weight 2; the dot marks the "now"
        // column.
        Row(
            modifier = Modifier.weight(2f).padding(horizontal = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(7.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(colors.primary),
            )
            Text(
                I18n.t("guide.colNow"),
                color = colors.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
        // The "next" and "later" labels each take weight 1, like their program cells.
        Box(
            Modifier.weight(1f).padding(horizontal = 11.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                I18n.t("guide.colNext"),
                color = colors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
        Box(
            Modifier.weight(1f).padding(horizontal = 11.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                I18n.t("guide.colLater"),
                color = colors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
        // Focus highlight of the toggle, held per header instance.
        var hiFocused by remember { mutableStateOf(false) }
        // Border and background depend on hideNoEpg when not focused; focus overrides both with
        // stronger primary tints.
        val hiBase = if (hideNoEpg) colors.primary.copy(alpha = 0.4f) else Color.White.copy(alpha = 0.12f)
        val hiBg = if (hideNoEpg) colors.primary.copy(alpha = 0.09f) else Color.Transparent
        // Each click calls onToggleHideNoEpg, which the screen wires to vm.toggleHideNoEpg, so the
        // checked state always comes back through uiState.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(RdSm))
                .background(if (hiFocused) colors.primary.copy(alpha = 0.13f) else hiBg)
                .border(1.dp, if (hiFocused) colors.primary else hiBase, RoundedCornerShape(RdSm))
                .onFocusChanged { hiFocused = it.isFocused }
                .clickable(onClick = onToggleHideNoEpg)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A drawn checkbox: filled with primary and showing a check icon only when hideNoEpg
            // is true.
            Box(
                Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (hideNoEpg) colors.primary else Color.Transparent)
                    .border(1.5.dp, if (hideNoEpg) colors.primary else colors.textMuted, RoundedCornerShape(3.dp)),
                contentAlignment = Alignment.Center,
            ) {
                if (hideNoEpg) {
                    Icon(
                        Icons.Default.Check,
                        null,
                        modifier = Modifier.size(9.dp),
                        tint = Color.White,
                    )
                }
            }
            Text(
                I18n.t("guide.hideNoEpg"),
                color = if (hideNoEpg) colors.textPrimary else colors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

private fun readGuideHeaderFlag(state: MutableState<Boolean>): Boolean {
    val property = state
    return property.value
}

private fun writeGuideHeaderFlag(state: MutableState<Boolean>, value: Boolean) {
    val property = state
    property.value = value
}

// Lays out one channel's row: the channel cell followed by three program cells.
@Composable
private fun ChannelEpgRow(
    colors: KenanColors,
    channel: Channel,
    currentEntry: GuideEpgEntry?,
    nextEntry: GuideEpgEntry?,
    laterEntry: GuideEpgEntry?,
    timeMillis: Long,
    isFirst: Boolean,
    onEntryClick: (GuideEpgEntry?, String) -> Unit,
    onFocus: () -> Unit,
) {
    // Remembered per row so the requester survives recomposition, but it is attached to
    // ChannelCell only when the row is first.
    val channelFocusRequester = remember { FocusRequester() }
    // Runs when isFirst becomes true, moving focus to the first row's channel cell. While a query
    // is typed isFirst is false, so focus stays in the search field. runCatching covers a
    // requester that is not attached.
    LaunchedEffect(isFirst) {
        if (isFirst) {
            runCatching { channelFocusRequester.requestFocus() }
        }
    }

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = SpSm, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A channel-cell click sends the current entry, so without a player it toggles the
            // same detail as clicking the "now" cell.
            ChannelCell(
                colors = colors,
                channel = channel,
                focusRequester = if (isFirst) channelFocusRequester else null,
                onClick = { onChannelEntryClick(onEntryClick, currentEntry, channel) },
                onFocus = onFocus
            )


            // The program area takes the width after the channel cell and splits it 2:1:1 between
            // current, next and later.
            Row(
                modifier = Modifier
                    .weight(1f),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {

                // Every cell gets the row's same onFocus. Focusing next or later still shows the
                // current programme in the detail panel, while the cell's own focus border marks
                // which cell is focused.
                ProgramCell(
                    colors = colors,
                    modifier = Modifier
                        .weight(2f),
                    entry = currentEntry,
                    isNow = true,
                    nowMs = timeMillis,
                    onClick = { onFirstProgramClick(onEntryClick, currentEntry, channel) },
                    onFocus = onFocus
                )

                // A click on the next or later cell sends that cell's entry (possibly null); with
                // a player given, the channel plays whatever the entry.
                ProgramCell(
                    colors = colors,
                    modifier = Modifier
                        .weight(1f),
                    entry = nextEntry,
                    isNow = false,
                    nowMs = timeMillis,
                    onClick = { onSecondProgramClick(onEntryClick, nextEntry, channel) },
                    onFocus = onFocus
                )

                ProgramCell(
                    colors = colors,
                    modifier = Modifier
                        .weight(1f),
                    entry = laterEntry,
                    isNow = false,
                    nowMs = timeMillis,
                    onClick = { onThirdProgramClick(onEntryClick, laterEntry, channel) },
                    onFocus = onFocus
                )
            }
        }
    }
}

// Click actions of a guide row: each hands its entry and the channel's name to onEntryClick.
private fun onChannelEntryClick(onEntryClick: (GuideEpgEntry?, String) -> Unit, entry: GuideEpgEntry?, channel: Channel) =
    onEntryClick(entry, channel.name)

private fun onFirstProgramClick(onEntryClick: (GuideEpgEntry?, String) -> Unit, entry: GuideEpgEntry?, channel: Channel) =
    onEntryClick(entry, channel.name)

private fun onSecondProgramClick(onEntryClick: (GuideEpgEntry?, String) -> Unit, entry: GuideEpgEntry?, channel: Channel) =
    onEntryClick(entry, channel.name)

private fun onThirdProgramClick(onEntryClick: (GuideEpgEntry?, String) -> Unit, entry: GuideEpgEntry?, channel: Channel) =
    onEntryClick(entry, channel.name)

/**
 * A clickable channel cell in the channel column.
 * - [onFocus] : called whenever this cell gains focus.
 * - [onClick] : called when the cell is clicked.
 */
@Composable
private fun ChannelCell(
    colors:  com.solderel.tv.ui.theme.KenanColors,
    channel: Channel,
    focusRequester: FocusRequester?,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    // Focus drives the tint and border. Each time focus arrives, onFocus also runs, which selects
    // the row's current programme.
    var focused by remember { mutableStateOf(false) }
    // focusRequester comes before onFocusChanged and clickable, so it targets the focusable node
    // that clickable creates. Only the first row passes a requester.
    Row(
        modifier = Modifier
            .width(ChCellWidth)
            .heightIn(min = 72.dp)
            .padding(end = 4.dp)
            .clip(RoundedCornerShape(RdSm))
            .background(if (focused) colors.primary.copy(alpha = 0.16f) else Color.Transparent)
            .border(1.dp, if (focused) colors.primary else Color.White.copy(alpha = 0.07f), RoundedCornerShape(RdSm))
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
            .clickable(onClick = onClick)
            .padding(SpSm),
        horizontalArrangement = Arrangement.spacedBy(SpSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Logo
        if (!channel.logo.isNullOrBlank()) {
            // Loads the remote logo with Coil; ContentScale.Fit keeps the whole logo visible
            // inside the 46 dp square.
            AsyncImage(
                model = channel.logo,
                contentDescription = null,
                modifier = Modifier.size(46.dp).clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF111111)),
                contentScale = ContentScale.Fit
            )
        } else {
            // Placeholder of the same 46 dp size, so names line up whether or not a logo exists.
            Box(
                modifier = Modifier.size(46.dp).clip(RoundedCornerShape(6.dp))
                    .background(colors.bg3),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Tv, null, Modifier.size(22.dp), tint = colors.textMuted)
            }
        }
        // Takes the width left after the logo. 190 - 4 end - 16 padding - 46 logo - 8 spacing
        // leaves 116dp, so longer names wrap to two lines and then ellipsize.
        Text(
            text = channel.name,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

// ─── Program Cell ─────────────────────────────────────────────────────────────

@Composable
private fun ProgramCell(
    colors: KenanColors,
    modifier: Modifier = Modifier,
    entry: GuideEpgEntry?,
    isNow: Boolean,
    nowMs: Long,
    onFocus: () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    // isSelected mirrors this cell's own focus, not selectedEntry. It only controls the highlight.
    var isSelected by remember { mutableStateOf(false) }
    // Progress is computed only for the current cell. Example: entry 20:00–21:00 (3,600,000 ms)
    // with nowMs at 20:15 gives an elapsed 900,000 ms, so 0.25.
    val progress = if (isNow && entry != null) {
        // Clamping to at least 1 ms keeps a zero-length or reversed entry from dividing by zero.
        val dur = (entry.endMs - entry.startMs).coerceAtLeast(1L)
        // Elapsed is clamped to [0, dur], so the ratio stays within 0..1 even when nowMs lies
        // outside the entry.
        val elapsed = (nowMs - entry.startMs).coerceIn(0L, dur)
        elapsed.toFloat() / dur.toFloat()
    } else 0f

    // Empty slots still take their weighted width, so the columns stay aligned across rows.
    if (entry == null) {
        // The "now" slot shows a faint dash over the full row height; next and later slots stay
        // blank.
        if (isNow) {
            Box(
                modifier = modifier
                    .padding(horizontal = 3.dp, vertical = 0.dp)
                    .fillMaxHeight()  // ← يملأ طول الصف كامل
                    .heightIn(min = 58.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text("—", modifier = Modifier.padding(horizontal = 10.dp),
                    color = colors.textMuted.copy(alpha = 0.3f), fontSize = 13.sp)
            }
        } else {
            Box(modifier = modifier
                .padding(horizontal = 3.dp, vertical = 0.dp)
                .heightIn(min = 58.dp))
        }
        // Returns before any focus or click modifiers, so an empty slot cannot take focus.
        return
    }

    // Next and later text is dimmed to 67% opacity so the current programme stands out.
    val textAlpha = if (isNow) 1f else 0.67f

    // The base look: the current cell always has a primary-tinted border and fill, and other cells
    // get a faint white border.
    val baseModifier = modifier
        .padding(horizontal = 3.dp, vertical = 0.dp)
        .heightIn(min = 58.dp) // minimum بس, الطول الفعلي من الـ row
        .clip(RoundedCornerShape(RdSm))
        .background(
            when {
                isSelected && isNow -> colors.primary.copy(alpha = 0.20f)
                isSelected -> colors.primary.copy(alpha = 0.20f)
                isNow -> Color(0x14213396)
                else -> Color.Transparent
            }
        )
        .border(
            width = 1.dp,
            color = if (isNow) colors.primary.copy(alpha = 0.27f) else Color.White.copy(alpha = 0.06f),
            shape = RoundedCornerShape(RdSm)
        )

    // A focused cell gets an extra 1.5 dp primary border drawn over the base border.
    val finalModifier = if (isSelected) {
        baseModifier.border(width = 1.5.dp, color = colors.primary, shape = RoundedCornerShape(RdSm))
    } else {
        baseModifier
    }

    // A given onClick takes the click; otherwise the click falls back to onFocus
    val clickModifier = if (onClick != null) {
        // Every caller in this file passes onClick. Without one, a click runs onFocus instead.
        Modifier.clickable { onClick() }
    } else {
        Modifier.clickable { onFocus() }
    }

    // onFocusChanged is placed before clickModifier so it observes the focus target that clickable
    // adds.
    Box(modifier = finalModifier
        .then(Modifier.onFocusChanged {
            // Focus highlights this cell and also selects the row's current programme through
            // onFocus.
            isSelected = it.isFocused
            if (it.isFocused) onFocus()
        }
        .then(clickModifier))
        .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // fillMaxHeight together with Center keeps the title and time centered when another cell
        // makes the row taller.
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,  // ← محتوى عمودي في المنتصف
            horizontalAlignment = Alignment.Start)
        {
            Text(
                text = entry.title,
                color = colors.textPrimary.copy(alpha = textAlpha),
                fontSize = 13.sp,
                fontWeight = if (isNow) FontWeight.Bold else FontWeight.Medium,
                lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.height(2.dp))
            // The current cell shows the full range, for example "20:00 – 21:00"; next and later
            // cells show only their start time.
            Text(
                text = if (isNow) "${fmtTime(entry.startMs)} – ${fmtTime(entry.endMs)}"
                else fmtTime(entry.startMs),
                color = colors.textMuted, fontSize = 11.sp,
            )
            // The bar is hidden at exactly 0, which is the case when the shifted time is at or
            // before the entry start.
            if (isNow && progress > 0f) {
                Spacer(Modifier.height(5.dp))
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth()
                        .height(3.dp).clip(RoundedCornerShape(2.dp)),
                    color = colors.primary,
                    trackColor = Color.White.copy(alpha = 0.15f),
                )
            }
        }
    }
}

// ── Detail panel ──────────────────────────────────────────────────────────────

@Composable
private fun DetailPanel(
    colors: KenanColors,
    entry: GuideEpgEntry?,
    time: String?,
    channelsLoading: Boolean,
    epgLoading: Boolean,
    reason: String
) {
    // Keeps a minimum height of 80 dp so the list below does not jump when switching between the
    // empty message and a short entry.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 80.dp)
            .padding(start = SpXl, end = SpXl, bottom = SpSm)
            .clip(RoundedCornerShape(RdLg))
            .background(colors.bg2)
            .border(1.dp, colors.bg3, RoundedCornerShape(RdLg))
            .padding(SpMd),
        contentAlignment = Alignment.TopStart
    ) {
        // The entry branch shows the selected programme. The badge shows `time`, which the screen
        // fills with the channel name sent along with the selection.
        if (entry != null) {
            // Accent bar on the left + two-line info row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(SpMd),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // IntrinsicSize.Max on the parent row lets this bar's fillMaxHeight match the
                // height of the text column beside it.
                Box(
                    Modifier
                        .width(4.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(2.dp))
                        .background(colors.primary)
                )
                Column(modifier = Modifier.weight(1f)) {
                    // Row 1: time badge + time range + duration
                    Row(
                        modifier = Modifier.padding(bottom = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(SpSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The badge is left out when the detail string is null or blank.
                        if (!time.isNullOrBlank()) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(colors.primary.copy(alpha = 0.13f))
                                    .padding(horizontal = SpSm, vertical = 2.dp)
                            ) {
                                Text(
                                    time,
                                    color = colors.primary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // Example line: "20:00 – 21:30  ·  1 <h> 30 <min>", built from fmtTime and
                        // fmtDuration.
                        Text(
                            "${fmtTime(entry.startMs)} – ${fmtTime(entry.endMs)}  ·  ${fmtDuration(entry.startMs, entry.endMs)}",
                            color = colors.textMuted,
                            fontSize = 11.sp
                        )
                    }
                    // Row 2: title
                    Text(
                        entry.title,
                        modifier = Modifier.padding(bottom = 2.dp),
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The description is optional; when present it is cut to two lines.
                    if (!entry.desc.isNullOrBlank()) {
                        Text(
                            entry.desc,
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }
        } else {
            // With nothing selected, the message follows loading priority: channels first, then
            // EPG (the view model's status text when not blank), otherwise a prompt to select a
            // programme.
            val msg = when {
                channelsLoading -> I18n.t("livetv.loading")
                epgLoading      -> if (reason.isNotBlank()) reason else I18n.t("guide.loadingEpg")
                else            -> I18n.t("guide.selectForDetails")
            }
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                horizontalArrangement = Arrangement.spacedBy(SpSm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.CalendarToday,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.textMuted
                )
                Text(msg, color = colors.textMuted, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Shows the current shift and two chips that request changes of -60 or +60 minutes. Any limit on
 * the shift is up to the onAdjust receiver.
 */
@Composable
private fun EpgShiftBar(
    colors:     KenanColors,
    epgShift:   Int,
    onAdjust:   (deltaMin: Int) -> Unit,
) {
    val labelLabel = I18n.t("guide.epgShift")
    // Examples: 0 gives "<label>: 0 Min", 120 gives "<label>: +120 Min", -60 gives "<label>: -60
    // Min". The sign for positive values is added by hand.
    val shiftLabel = when {
        epgShift == 0 -> "$labelLabel: 0 Min"
        epgShift > 0  -> "$labelLabel: +$epgShift Min"
        else          -> "$labelLabel: $epgShift Min"
    }
    // Any non-zero shift tints the bar and bolds the label in primary, so a shifted guide is easy
    // to spot.
    val isActive = epgShift != 0

    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .background(if (isActive) colors.primary.copy(alpha = 0.07f) else colors.bg1)
            .padding(horizontal = SpXl, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(SpMd),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        // − 1h
        EpgShiftChip(colors, label = "\u2212 1h") { onAdjust(-60) }

        // Center display
        Text(
            shiftLabel,
            modifier   = Modifier.weight(1f),
            color      = if (isActive) colors.primary else colors.textMuted,
            fontSize   = 12.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            textAlign  = TextAlign.Center,
        )

        // + 1h
        EpgShiftChip(colors, label = "+ 1h") { onAdjust(+60) }
    }
}

/**
 * Focus swaps the fill to primary with black text and removes the outline; the fill color fades
 * over 120 ms.
 */
@Composable
private fun EpgShiftChip(colors: KenanColors, label: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val bg by animateColorAsState(
        targetValue    = if (focused) colors.primary else colors.bg3,
        animationSpec  = tween(120),
        label          = "chipBg",
    )

    // The outline appears only when the chip is not focused, because the focused fill already
    // marks it.
    Box(
        modifier = Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(RdMd))
            .background(bg)
            .then(
                if (!focused)
                    Modifier.border(1.dp, colors.bg4, RoundedCornerShape(RdMd))
                else Modifier,
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color      = if (focused) Color.Black else colors.textPrimary,
            fontSize   = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Playlist chips of the guide, one per playlist; OK on a chip switches the guide to it.
@Composable
private fun GuidePlaylistSwitcher(
    playlists: List<PlaylistData>,
    index: Int,
    colors: KenanColors,
    onSelect: (Int) -> Unit,
) {
    // Rebuilt only when the number of playlists changes. A list of the same size with other
    // playlists keeps the existing requesters.
    val chipFocusRequesters = remember(playlists.size) { List(playlists.size) { FocusRequester() } }
    // Built from the playlists, the selected index, colors, requesters and onSelect, then invoked
    // once per item index i.
    val chip = GuidePlaylistChipItem(playlists, index, colors, chipFocusRequesters, onSelect)
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bg1)
            .padding(horizontal = SpXl, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(SpSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One item per playlist. Keys and content types come from GuidePlaylistItemKey and
        // GuidePlaylistItemContentType over the same list.
        items(
            count       = playlists.size,
            key         = GuidePlaylistItemKey({ i, _ -> i }, playlists),
            contentType = GuidePlaylistItemContentType(playlists),
        ) { i -> with(chip) { invoke(i) } }
    }
}

// ── Header ────────────────────────────────────────────────────────────────────

@Composable
private fun GuideHeader(colors: KenanColors, onGoHome: () -> Unit) {
    // Focus state of the home button, driving its fill and border.
    var homeFocused by remember { mutableStateOf(false) }

    // ── Dynamic date & live clock ──
    val currentLang = I18n.currentLang
    // Rebuilt when I18n.currentLang changes, so the date formatter below picks up the new language
    // tag.
    val locale      = remember(currentLang) { Locale.forLanguageTag(currentLang) }
    // The clock uses the device default locale and 24-hour "HH:mm", independent of the app
    // language.
    val clockFmt    = remember { SimpleDateFormat("HH:mm",           Locale.getDefault()) }
    // A weekday, day and month pattern such as "Mon, 05. Jan" in the app language;
    // remember(locale) rebuilds it and resets currentDate when the language changes.
    val dateFmt     = remember(locale) { SimpleDateFormat("EEE, dd. MMM", locale) }
    var currentTime by remember { mutableStateOf(clockFmt.format(Date())) }
    var currentDate by remember(locale) { mutableStateOf(dateFmt.format(Date())) }
    // Keyed on Unit, so the loop starts once per entry into composition and is cancelled when the
    // header leaves it.
    LaunchedEffect(Unit) {
        while (true) {
            val now   = Date()
            currentTime = clockFmt.format(now)
            currentDate = dateFmt.format(now)
            // With a 30-second refresh, the minute shown can lag a real minute change by up to 30
            // seconds.
            delay(30_000L)
        }
    }

    val homeBg by animateColorAsState(
        targetValue   = if (homeFocused) colors.bg3 else colors.bg2,
        animationSpec = tween(120),
        label         = "backBg",
    )

    // The left and right sections both take weight 1, so the clock column in between stays
    // centered.
    Row(
        modifier            = Modifier
            .fillMaxWidth()
            .height(HeaderHeight)
            .background(colors.bg1)
            .padding(horizontal = SpXl),
        verticalAlignment   = Alignment.CenterVertically,
    ) {
        // ── Left: Logo + Badge, divider, screen title ─────────────────────────
        Row(
            modifier            = Modifier.weight(1f),
            verticalAlignment   = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpMd),
        ) {
            AsyncImage(
                model               = R.drawable.logo,
                contentDescription  = null,
                modifier            = Modifier.size(42.dp).clip(RoundedCornerShape(RdMd)),
                contentScale        = ContentScale.Crop,
            )
            Row(
                verticalAlignment   = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text       = "Lumen Play",
                    color      = colors.textPrimary,
                    fontSize   = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Box(
                    modifier = Modifier
                        .background(Color(0xFFD4A820), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text("PRO", color = Color(0xFF1A1000), fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp)
                }
            }

            // ── Divider ───────────────────────────────────────────────────────
            Box(Modifier.size(width = 1.dp, height = 18.dp).background(colors.bg4))

            Text(
                text       = I18n.t("nav.tvguide").uppercase(),
                color      = colors.textMuted,
                fontSize   = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            )
        }

        // ── Center: live clock + date ─────────────────────────────────────────
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text          = currentTime,
                color         = colors.textPrimary,
                fontSize      = 24.sp,
                fontWeight    = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            Text(
                text     = currentDate,
                color    = colors.textMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 1.dp),
            )
        }

        // ── Right: Home button ────────────────────────────────────────────────
        Box(
            modifier         = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // A 40 dp square home button. Focus adds a focusBorder outline and brightens the icon,
            // and a click calls onGoHome.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(RdMd))
                    .background(homeBg)
                    .then(if (homeFocused) Modifier.border(2.dp, colors.focusBorder, RoundedCornerShape(RdMd)) else Modifier)
                    .onFocusChanged { homeFocused = it.isFocused }
                    .clickable { onGoHome() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Home,
                    contentDescription = "Home",
                    modifier = Modifier.size(20.dp),
                    tint = if (homeFocused) colors.textPrimary else colors.textMuted,
                )
            }
        }
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// ERROR VIEW
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun GuideErrorView(colors: KenanColors, reason: String, onHome: () -> Unit, model: TVGuideViewModel) {
    // retryFR gets the initial focus; homeFR is attached to the home button.
    val retryFR = remember { FocusRequester() }
    val homeFR  = remember { FocusRequester() }

    // Focus starts on Retry when the error view appears. runCatching covers a requester not yet
    // attached.
    LaunchedEffect(Unit) { runCatching { retryFR.requestFocus() } }

    BackHandler(enabled = false) { onHome() }

    Box(Modifier.fillMaxSize().background(colors.bg0), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement   = Arrangement.spacedBy(SpLg),
            horizontalAlignment   = Alignment.CenterHorizontally,
        ) {
            // Show localised message for known reason codes, raw text otherwise
            val displayReason = when (reason) {
                "NO_CHANNELS"  -> I18n.t("guide.noChannels")
                "NO_PLAYLIST"  -> I18n.t("guide.noChannelsHint")
                "NO_XTREAM"    -> I18n.t("guide.noEpgFromServer")
                else           -> reason
            }
            Text(
                text        = displayReason,
                color       = colors.textPrimary,
                fontSize    = 16.sp,
                fontWeight  = FontWeight.SemiBold,
            )

            // Retry button
            var retryFocused by remember { mutableStateOf(false) }
            // Retry calls model.retry(). Focus fills it with primary and adds a focusBorder
            // outline.
            Box(
                modifier = Modifier
                    .width(180.dp).height(48.dp)
                    .clip(RoundedCornerShape(RdLg))
                    .background(if (retryFocused) colors.primary else colors.bg2)
                    .then(if (retryFocused) Modifier.border(2.dp, colors.focusBorder, RoundedCornerShape(RdLg)) else Modifier)
                    .focusRequester(retryFR)
                    .onFocusChanged { retryFocused = it.isFocused }
                    .clickable { model.retry() },
                contentAlignment = Alignment.Center,
            ) {
                Text("↺  ${I18n.t("common.retry")}", color = if (retryFocused) Color.White else colors.textPrimary, fontSize = 14.sp)
            }

            // Home button
            var homeFocused by remember { mutableStateOf(false) }
            // The home button mirrors Retry's look but uses bg3 when focused, and calls onHome.
            Box(
                modifier = Modifier
                    .width(180.dp).height(48.dp)
                    .clip(RoundedCornerShape(RdLg))
                    .background(if (homeFocused) colors.bg3 else colors.bg2)
                    .then(if (homeFocused) Modifier.border(2.dp, colors.focusBorder, RoundedCornerShape(RdLg)) else Modifier)
                    .focusRequester(homeFR)
                    .onFocusChanged { homeFocused = it.isFocused }
                    .clickable { onHome() },
                contentAlignment = Alignment.Center,
            ) {
                Text("← ${I18n.t("nav.home")}", color = colors.textSecondary, fontSize = 14.sp)
            }
        }
    }
}
