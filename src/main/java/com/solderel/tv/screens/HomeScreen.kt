/*
 * Builds the home hub and the chat helpers behind it. An effect keyed by reloadKey reads the
 * playlists, the active set, the saved counts and the paid flag from AppPreferences, and the tiles
 * and buttons turn clicks into destination strings. The switcher and the refresh picker store a
 * new active set through activateHomePlaylists, then either rerun that effect or hand over to
 * Loading. The chat panel sends each message to the backend's magicChat through askMagicChat,
 * which searches the active playlists' catalogues with searchCatalogue and fills in missing
 * posters. All of these read the active set the same way: the stored index list, else the single
 * active index, else the stored playlist, with the first index as primary.
 */
package com.solderel.tv.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.TeamLogoStore
import com.solderel.tv.screens.movies.AppMovieCache
import com.solderel.tv.screens.movies.Movie
import com.solderel.tv.screens.series.SeriesItem
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.GradAi1
import com.solderel.tv.ui.theme.GradAi2
import com.solderel.tv.ui.theme.GradLiveTv1
import com.solderel.tv.ui.theme.GradLiveTv2
import com.solderel.tv.ui.theme.GradMovies1
import com.solderel.tv.ui.theme.GradMovies2
import com.solderel.tv.ui.theme.GradRefresh1
import com.solderel.tv.ui.theme.GradRefresh2
import com.solderel.tv.ui.theme.GradSeries1
import com.solderel.tv.ui.theme.GradSeries2
import com.solderel.tv.ui.theme.GradSettings1
import com.solderel.tv.ui.theme.GradSettings2
import com.solderel.tv.ui.theme.GradTvGuide1
import com.solderel.tv.ui.theme.GradTvGuide2
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.ProBadgeGold
import com.solderel.tv.ui.theme.kenanColors
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The hub: tiles for each area with the counts Loading saved, the playlist switcher (activate or
 * merge), the refresh picker, the AI chat and the team watermark. Every way out is a destination
 * string for [onItemActivated].
 */
@Composable
fun HomeScreen(
    onItemActivated: (String) -> Unit,
    onShowLoading: () -> Unit,
    onReconfigure: () -> Unit,
    onProfilesClick: (() -> Unit)?,
    openAiChatImmediately: Boolean,
) {
    // Every piece of state below is remembered, so it survives recomposition but is lost when
    // HomeScreen leaves composition.
    val context = LocalContext.current
    val colors = kenanColors
    val prefs = remember { AppPreferences(context) }
    val scope = rememberCoroutineScope()

    // Stays empty until the effect below has read preferences, so the first frame shows the add
    // and reconfigure row.
    var playlists by remember { mutableStateOf<List<PlaylistData>>(emptyList()) }
    var activeIndices by remember { mutableStateOf(listOf(0)) }
    var counts by remember { mutableStateOf(ContentCounts()) }
    // Starts true so the Pro button stays hidden until the real flag has been read.
    var isPaid by remember { mutableStateOf(true) }
    // Incremented only after a switcher choice has been stored, which reruns the LaunchedEffect
    // and reloads playlists, active set and counts.
    var reloadKey by remember { mutableIntStateOf(0) }
    var showSwitcher by remember { mutableStateOf(false) }
    var showRefreshPicker by remember { mutableStateOf(false) }
    val refreshSelected = remember { mutableStateOf(setOf<Int>()) }
    // The parameter only seeds the remembered value. A later change to openAiChatImmediately does
    // not reopen the panel.
    var chatOpen by remember { mutableStateOf(openAiChatImmediately) }

    // Runs once on first composition and again each time reloadKey changes. The steps run in
    // order, so counts are computed from the playlists and indices just read.
    LaunchedEffect(reloadKey) {
        // Logo und Wasserzeichen des Profils nach jedem Start wiederherstellen.
        TeamLogoStore.load(context)
        playlists = prefs.getAllPlaylists()
        // An empty stored active list falls back to the single active index.
        activeIndices = prefs.getActivePlaylists().ifEmpty { listOf(prefs.getActivePlaylistIndex()) }
        // Indices that fall outside playlists are dropped. If none remain, the stored single
        // playlist is counted instead, so counts still show before the playlist list is filled.
        counts = loadHomeCounts(prefs, activeIndices.mapNotNull { playlists.getOrNull(it) }.ifEmpty { listOfNotNull(prefs.getPlaylist()) })
        isPaid = prefs.isPaid()
    }

    // TeamWatermark is drawn first, so the column's content lies on top of it.
    Box(Modifier.fillMaxSize().background(colors.bg0)) {
        TeamWatermark()
        Column(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(I18n.t("nav.home"), color = colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // Das Logo des Lieblingsteams, solange "Logo" an ist.
                val team by TeamLogoStore.teamState.collectAsState()
                val showLogo by TeamLogoStore.showLogoState.collectAsState()
                // The logo appears only when a team is stored and showLogo is on. Either one
                // missing hides it.
                team?.takeIf { showLogo }?.let { AsyncImage(model = it.logo, contentDescription = it.name, modifier = Modifier.size(36.dp)) }
                PlaylistSwitcherButton(playlists, activeIndices, colors, onClick = { showSwitcher = true })
                // A primary index outside playlists gives a null id, and then the edit button is
                // not shown.
                val activeId = playlists.getOrNull(activeIndices.first())?.id
                // The destination carries the playlist id after a colon, for example
                // "edit_playlist:42".
                if (activeId != null) SmallButton(I18n.t("home.editPlaylist"), colors) { onItemActivated("edit_playlist:$activeId") }
                Spacer(Modifier.weight(1f))
                // Shown only after the effect has read isPaid as false, because the default is
                // true.
                if (!isPaid) SmallButton(I18n.t("home.pro"), colors, ProBadgeGold) { onItemActivated("paywall") }
                if (onProfilesClick != null) SmallButton(I18n.t("home.profiles"), colors) { onProfilesClick() }
            }
            Spacer(Modifier.height(32.dp))
            // With no playlist, this extra row is added above the usual tiles. The catalogue tiles
            // still appear below it.
            if (playlists.isEmpty()) {
                // Ohne Playlist: hinzufügen oder neu koppeln.
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    HomeTile(I18n.t("pl_add_playlist"), null, GradSettings1, GradSettings2, colors) { onItemActivated("playlists") }
                    HomeTile(I18n.t("home.reconfigure"), null, GradRefresh1, GradRefresh2, colors, onReconfigure)
                }
                Spacer(Modifier.height(16.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // A null count hides the number on a tile, while 0 is shown as "0" (see HomeTile).
                HomeTile(I18n.t("nav.livetv"), counts.channels, GradLiveTv1, GradLiveTv2, colors) { onItemActivated("livetv") }
                HomeTile(I18n.t("nav.movies"), counts.movies, GradMovies1, GradMovies2, colors) { onItemActivated("movies") }
                HomeTile(I18n.t("nav.series"), counts.series, GradSeries1, GradSeries2, colors) { onItemActivated("series") }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                HomeTile(I18n.t("nav.tvguide"), null, GradTvGuide1, GradTvGuide2, colors) { onItemActivated("tvguide") }
                HomeTile(I18n.t("home.aiChat"), null, GradAi1, GradAi2, colors) { chatOpen = true }
                // With one playlist or none, refresh goes straight to Loading. With more, the
                // picker opens pre-checked with the current active set.
                HomeTile(I18n.t("home.refresh"), null, GradRefresh1, GradRefresh2, colors) {
                    // Mehrere Playlists: erst wählen, welche neu geladen werden.
                    if (playlists.size > 1) { refreshSelected.value = activeIndices.toSet(); showRefreshPicker = true }
                    else onShowLoading()
                }
                HomeTile(I18n.t("home.settings"), null, GradSettings1, GradSettings2, colors) { onItemActivated("settings") }
            }
        }

        if (showSwitcher) {
            // The new choice is stored before reloadKey is bumped. The order matters: if the
            // reload ran first, it would read the old preferences.
            PlaylistSwitcherDialog(
                playlists = playlists, activeIndices = activeIndices, C = colors,
                onDismiss = { showSwitcher = false },
                onActivate = { indices ->
                    scope.launch { activateHomePlaylists(prefs, playlists, indices); reloadKey++ }
                },
                onAddPlaylist = { onItemActivated("playlists") },
            )
        }
        // The picker is closed before the launch. Once the chosen set has been stored, Loading is
        // shown, so it refreshes exactly that set.
        if (showRefreshPicker) {
            RefreshPicker(playlists, refreshSelected, colors, onDismiss = { showRefreshPicker = false }) { indices ->
                showRefreshPicker = false
                // The chosen playlists become the active set, so Loading refreshes exactly those.
                scope.launch { activateHomePlaylists(prefs, playlists, indices); onShowLoading() }
            }
        }
        // The chat panel's history is remembered inside HomeChatPanel, so closing it (chatOpen
        // false) discards the conversation.
        if (chatOpen) {
            HomeChatPanel(colors, onClose = { chatOpen = false }, onNavigate = onItemActivated)
        }
    }
}

/** Counts of the active playlists (saved by Loading under its account key), summed when merged. */
internal suspend fun loadHomeCounts(prefs: AppPreferences, active: List<PlaylistData>): ContentCounts {
    // Each playlist's counts are stored under its Xtream user name, else its name, else its URL,
    // else "default". A missing entry or JSON that Gson cannot parse yields null, and mapNotNull
    // drops that playlist.
    val all = active.mapNotNull { pl ->
        val key = pl.xtreamUsername ?: pl.name ?: pl.url ?: "default"
        HomeCountsLoader(prefs, key).run()?.let { runCatching { Gson().fromJson(it, ContentCounts::class.java) }.getOrNull() }
    }
    // Gives null when no playlist has that count and the sum otherwise. For example, channels 120
    // and null give 120, while null and null give null, which hides the number on the tile.
    fun sum(f: (ContentCounts) -> Int?) = all.mapNotNull(f).takeIf { it.isNotEmpty() }?.sum()
    return ContentCounts(sum { it.channels }, sum { it.movies }, sum { it.series })
}

/**
 * Stores the switcher's choice (index 0 = primary). setActivePlaylists comes last: its
 * activeMergeSignal makes the catalogue screens reload with primary and merged playlists set.
 */
internal suspend fun activateHomePlaylists(prefs: AppPreferences, playlists: List<PlaylistData>, indices: List<Int>) {
    // An empty choice, or a primary index outside playlists, returns without storing anything.
    // Only the primary index is checked; the rest are stored as given.
    val primary = indices.firstOrNull() ?: return
    val pl = playlists.getOrNull(primary) ?: return
    prefs.setActivePlaylistIndex(primary)
    prefs.setPlaylist(pl)
    prefs.setActivePlaylists(indices)
}

/**
 * These two helpers are the only reads and writes of the picker selection. A read during
 * composition subscribes RefreshPicker to later changes.
 */
internal fun refreshPickerSelected(state: MutableState<Set<Int>>): Set<Int> = state.value
internal fun setRefreshPickerSelected(state: MutableState<Set<Int>>, v: Set<Int>) { state.value = v }

/**
 * Lists every playlist with a check mark. Confirming passes the checked indices sorted, so the
 * lowest index becomes primary: checking 2 and 0 gives [0, 2], with playlist 0 as primary.
 */
@Composable
private fun RefreshPicker(
    playlists: List<PlaylistData>, selected: MutableState<Set<Int>>, colors: KenanColors,
    onDismiss: () -> Unit, onConfirm: (List<Int>) -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.width(420.dp).background(colors.bg2, RoundedCornerShape(20.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(I18n.t("home.refreshPick"), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            playlists.forEachIndexed { idx, pl ->
                val isChecked = idx in refreshPickerSelected(selected)
                TvButton(onClick = RefreshPickerToggle(isChecked, idx, selected), modifier = Modifier.fillMaxWidth().height(44.dp),
                    backgroundColor = if (isChecked) colors.primary.copy(alpha = 0.15f) else Color.Transparent) {
                    // A playlist with no name is shown by its 1-based position, so index 0 shows
                    // as "Playlist 1".
                    Text((if (isChecked) "☑ " else "☐ ") + (pl.name ?: "Playlist ${idx + 1}"), color = colors.textPrimary,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
                }
            }
            // canConfirm is computed at composition. Both the click and the key handler check it,
            // so an empty selection never reaches onConfirm.
            val canConfirm = refreshPickerSelected(selected).isNotEmpty()
            TvButton(onClick = { if (canConfirm) onConfirm(refreshPickerSelected(selected).sorted()) },
                modifier = Modifier.fillMaxWidth().height(44.dp).onKeyEvent(RefreshPickerConfirmKeyHandler(canConfirm, onConfirm, selected)),
                backgroundColor = colors.primary) {
                Text(I18n.t("home.refresh"), color = Color.White)
            }
        }
    }
}

/**
 * A fixed-size gradient tile running from c1 to c2, with the title at the top and, when count is
 * not null, the count at the bottom.
 */
@Composable
private fun HomeTile(title: String, count: Int?, c1: Color, c2: Color, colors: KenanColors, onClick: () -> Unit) {
    TvButton(onClick = onClick, modifier = Modifier.size(width = 200.dp, height = 110.dp), cornerRadius = 16.dp) {
        Column(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(c1, c2))).padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (count != null) Text(count.toString(), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
        }
    }
}

/**
 * The tint defaults to the secondary text color. The Pro button passes the gold badge color
 * instead.
 */
@Composable
private fun SmallButton(label: String, colors: KenanColors, tint: Color = colors.textSecondary, onClick: () -> Unit) {
    TvButton(onClick = onClick, modifier = Modifier.height(32.dp).width(IntrinsicSize.Max), backgroundColor = colors.bg2, cornerRadius = 999.dp) {
        Text(label, color = tint, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp))
    }
}

// ── AI chat ──────────────────────────────────────────────────────────────────

private val CHIPS = listOf(
    Chip("home.chipMovies", Icons.Rounded.Movie, "home.queryMovies"),
    Chip("home.chipSeries", Icons.Rounded.VideoLibrary, "home.querySeries"),
    Chip("home.chipLive", Icons.Rounded.LiveTv, "home.queryLive"),
    Chip("home.chipSport", Icons.Rounded.SportsSoccer, ""),
)
private val SPORTS = listOf(
    SportChip("home.sportFootball", "home.queryFootball"),
    SportChip("home.sportBasketball", "home.queryBasketball"),
    SportChip("home.sportTennis", "home.queryTennis"),
)

/**
 * Holds one conversation: user messages are added at once, and assistant replies arrive from
 * askMagicChat in a coroutine tied to the panel's composition.
 */
@Composable
private fun HomeChatPanel(colors: KenanColors, onClose: () -> Unit, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<ChatMessage>() }
    val inputText = remember { mutableStateOf("") }
    val showSportPicker = remember { mutableStateOf(false) }
    // The id of the first result in the latest reply, or "" when there is none. It is handed to
    // ChatItemContent.
    var focusResultId by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Blank input is ignored. Ids come from the list size at the moment each message is made: from
    // empty, the user message is "u0" and the reply is "a1", then "u2" and "a3". The ids stay
    // unique while messages only grow.
    fun send(text: String) {
        if (text.isBlank()) return
        messages += ChatMessage(id = "u${messages.size}", role = "user", text = text)
        inputText.value = ""; showSportPicker.value = false
        scope.launch {
            // The reply id is taken after the user message was added, so it is always one above
            // that message's number.
            val reply = askMagicChat(context, text, "a${messages.size}")
            messages += reply
            focusResultId = reply.results.firstOrNull()?.id ?: ""
            // Once the list has laid out the reply, else the scroll stops short of it.
            snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it >= messages.size }
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // A dialog window as the playlist switcher's: Back closes it and the focus stays inside.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)), contentAlignment = Alignment.Center) {
            Column(Modifier.fillMaxSize().padding(40.dp).background(colors.bg1, RoundedCornerShape(20.dp)).padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(I18n.t("home.aiChat"), color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    SmallButton(I18n.t("close"), colors, onClick = onClose)
                }
                // A snapshot copy is made, so the bubble, key and content-type functions all index
                // the same list during this composition even if a reply is appended meanwhile.
                val items = messages.toList()
                // The colors are passed as ARGB Int values widened to Long, the form
                // ChatItemContent takes.
                val bubble = ChatItemContent(items, colors.bg1.toArgb().toLong(), colors.bg2.toArgb().toLong(),
                    colors.bg3.toArgb().toLong(), colors.primary.toArgb().toLong(), colors.textSecondary.toArgb().toLong(),
                    focusResultId, onPlayDirect = { onNavigate("livetv") }, onClose = onClose, onNavigate = onNavigate,
                    inputText = inputText, showSportPicker = showSportPicker)
                // Items are keyed by message id, and the index is used only if the key function
                // returns null. Content type is the message role, so user and assistant bubbles
                // are reused separately.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                    items(
                        count = items.size,
                        key = { i -> ChatItemKey({ (it as ChatMessage).id }, items)(i) ?: i },
                        contentType = ChatItemContentType({ (it as ChatMessage).role }, items),
                        // Called on the class itself: its bridge as a composable function type is not usable at run time.
                        itemContent = { i -> bubble.invoke(this, i) },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
                    // Only one chip row is visible at a time: the sport choices while the picker
                    // is on, otherwise the main chips.
                    if (showSportPicker.value) SPORTS.forEach { s ->
                        ChipButton(I18n.t(s.labelKey), null, colors) { send(I18n.t(s.queryKey)) }
                    } else CHIPS.forEach { c ->
                        ChipButton(I18n.t(c.labelKey), c, colors) {
                            if (c.queryKey.isEmpty()) showSportPicker.value = true else send(I18n.t(c.queryKey))
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The keyboard's Send action and the Send button both call send with the
                    // current text, which also clears the field.
                    OutlinedTextField(
                        value = inputText.value, onValueChange = { inputText.value = it },
                        placeholder = { Text(I18n.t("home.chatHint")) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { send(inputText.value) }),
                        modifier = Modifier.weight(1f),
                    )
                    SmallButton(I18n.t("home.chatSend"), colors) { send(inputText.value) }
                }
            }
        }
    }
}

@Composable
private fun ChipButton(label: String, chip: Chip?, colors: KenanColors, onClick: () -> Unit) {
    TvButton(onClick = onClick, modifier = Modifier.height(36.dp).width(IntrinsicSize.Max), backgroundColor = colors.bg3, cornerRadius = 999.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp)) {
            if (chip != null) Icon(chip.iconVector, null, tint = colors.textSecondary, modifier = Modifier.size(16.dp).padding(end = 4.dp))
            Text(label, color = colors.textPrimary, fontSize = 13.sp)
        }
    }
}

/**
 * One chat turn: the backend's magic-chat reads intent and search terms from the words; the
 * results come from the local catalogue of the active playlists, posters filled in where missing.
 */
internal suspend fun askMagicChat(context: Context, text: String, id: String): ChatMessage {
    // A successful reply returns from inside the try. The try's value is only a SearchError:
    // UNEXPECTED for an unsuccessful or empty response, NETWORK for an IOException, UNEXPECTED for
    // any other exception.
    val error = try {
        val resp = ApiClient.apiService.magicChat(mapOf("message" to text, "lang" to I18n.currentLang))
        val body = resp.body()
        if (!resp.isSuccessful || body == null) SearchError.UNEXPECTED
        else {
            // A missing intent counts as "search", which makes searchCatalogue look through
            // movies, series and channels.
            val intent = body.intent ?: "search"
            val found = searchCatalogue(context, intent, body.search_terms)
            // With no matches, the backend's message is followed by the no-results line on a new
            // line, and the intent is kept.
            if (found.isEmpty()) return ChatMessage(id, "assistant", body.message + "\n" + I18n.t("home.chatNoResults"), intent = intent)
            // Posters are looked up only for results whose logo is null or blank. coroutineScope
            // waits until that work finishes before the results are built.
            val posters = coroutineScope { sendMessageUpdates(found.filter { it.logo.isNullOrBlank() }) }
            // The poster map is looked up by result id. A result keeps its own logo when no poster
            // was found for it.
            return ChatMessage(id, "assistant", body.message, found.map { r -> posters[r.id]?.let { r.copy(logo = it) } ?: r }, intent)
        }
    } catch (e: IOException) { SearchError.NETWORK } catch (e: Exception) { SearchError.UNEXPECTED }
    // Errors produce a plain assistant message with no results and no intent: the network text for
    // NETWORK and the general error text otherwise.
    return ChatMessage(id, "assistant", I18n.t(if (error == SearchError.NETWORK) "home.chatNetwork" else "home.chatError"))
}

/** Movies (Loading's cache), series and channels (Room, else the panel) of the active playlists matching any term; all without terms. */
internal suspend fun searchCatalogue(context: Context, intent: String, terms: List<String>): List<ChatResult> = withContext(Dispatchers.IO) {
    // The active set is resolved with the same fallbacks as HomeScreen, so the chat searches
    // exactly the playlists whose counts the tiles show.
    val prefs = AppPreferences(context)
    val all = prefs.getAllPlaylists()
    val active = prefs.getActivePlaylists().ifEmpty { listOf(prefs.getActivePlaylistIndex()) }
        .mapNotNull { all.getOrNull(it) }.ifEmpty { listOfNotNull(prefs.getPlaylist()) }
    // Terms are trimmed and blanks dropped. For example, ["  Matrix ", ""] becomes ["Matrix"].
    val words = terms.map { it.trim() }.filter { it.isNotEmpty() }
    // A case-insensitive substring test where any word in any field is enough, and null fields
    // never match. With no words, every item matches, so the whole catalogue is returned.
    fun hit(vararg fields: String?) = words.isEmpty() || words.any { w -> fields.any { it?.contains(w, ignoreCase = true) == true } }
    val out = ArrayList<ChatResult>()
    for (pl in active) {
        // Movies are searched for the "movie" and "search" intents on every playlist type, using
        // the cached list for that playlist.
        if (intent == "movie" || intent == "search") cachedMovies(context, pl).filter { hit(it.name, it.category, it.genre) }
            .mapTo(out) { ChatResult(id = it.id, name = it.name, type = "movie", url = it.url, logo = it.poster) }
        // A playlist without an Xtream server adds only movies. Series and channels need the
        // panel.
        if (pl.xtreamServer == null) continue
        // Room once the Series or Live TV screen filled it, else (a fresh install) the panel's lists.
        val api = XtreamApi(pl)
        // A failed panel call becomes an empty list, so one unreachable server does not end the
        // search.
        if (intent == "series" || intent == "search") AppRepos.series(context).first(catalogueKey("sr_v1", pl), 100_000)
            .ifEmpty { runCatching { api.getSeries() }.getOrDefault(emptyList()).map { SeriesItem(id = it.seriesId.toString(), name = it.name, poster = it.cover) } }
            .filter { hit(it.name, it.category) }
            .mapTo(out) { ChatResult(id = it.id, name = it.name, type = "series", url = "", logo = it.poster) }
        // The "sport" intent searches channels only, the same as "live".
        if (intent == "live" || intent == "sport" || intent == "search") AppRepos.channels(context).first(catalogueKey("ltv_v1", pl), 100_000)
            .ifEmpty { runCatching { api.getLiveChannels() }.getOrDefault(emptyList()).map { Channel(id = it.streamId.toString(), name = it.name, url = api.getLiveStreamUrl(it.streamId), logo = it.streamIcon) } }
            .filter { hit(it.name, it.group) }
            .mapTo(out) { ChatResult(id = it.id, name = it.name, type = "channel", url = it.url, logo = it.logo) }
    }
    // Deduplicates on type plus id, so an id shared across merged playlists appears once. Results
    // are kept in order (per playlist: movies, then series, then channels) and cut to 30, so many
    // movie hits can push later channels out.
    out.distinctBy { it.type + it.id }.take(30)
}

private fun catalogueKey(prefix: String, pl: PlaylistData): String =
    "${prefix}_${pl.xtreamServer}_${pl.xtreamUsername}".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)

/** The movie list Loading wrote for [pl] (file mv_<key>.json, same key as Loading), else its in-memory preview. */
private fun cachedMovies(context: Context, pl: PlaylistData): List<Movie> {
    // Non-Xtream playlists are keyed by the URL's hashCode. A negative hash's minus sign becomes
    // "_", and a null URL gives "v2_m_null".
    val key = if (pl.type == "xtream") catalogueKey("v2_x", pl)
        else "v2_m_${pl.url?.hashCode()}".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
    val file = context.filesDir.resolve("mv_$key.json")
    // A missing or unreadable file, or JSON that does not parse, falls back to the in-memory cache
    // under the same key, and then to an empty list.
    return runCatching { file.bufferedReader().use { Gson().fromJson<List<Movie>>(it, object : TypeToken<List<Movie>>() {}.type) } }.getOrNull()
        ?: AppMovieCache.get(key) ?: emptyList()
}
