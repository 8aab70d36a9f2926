/*
 * Renders the parental-control settings as one scrolling column plus a set of dialogs, each opened
 * by a remembered boolean flag. On first composition it loads the playlists and the active
 * playlist index, then loadSelected fills the per-tab keys, sort modes, orders and category lists
 * on the IO dispatcher. The selected tab picks one TabData. Its categories, or the seen categories
 * for that kind when it has none, are de-duplicated, sorted and then filtered by the search text.
 * Reading ParentalControl.tick makes lock changes recompute the counts and the auto-detect set.
 * Everything below the master toggle is shown only while parental control is enabled.
 */
package com.solderel.tv.screens.parental

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.components.PinPromptDialog
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.screens.CatMgrTabChip
import com.solderel.tv.screens.applyManageSort
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Adult-looking names among cats that are not locked yet for plKey. */
internal fun autoDetectedFor(cats: List<String>, plKey: String): Set<String> =
    ParentalControl.detectAdultCategories(cats).filterNot { ParentalControl.isCategoryLockedForPlaylist(it, plKey) }.toSet()

/**
 * Parental control settings: master switch (setup / PIN-checked disable), change PIN, recovery
 * code, adult auto-detect, per-tab category locks for the chosen playlist, and reset.
 */
@Composable
fun ParentalControlScreen(onBack: () -> Unit) {
    val c = kenanColors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one AppPreferences instance serves the loaders and the reset for as long as
    // the screen stays composed.
    val prefs = remember { AppPreferences(context) }
    BackHandler { onBack() }

    // Lock changes bump tick; reading it here redraws counts and the auto-detect banner.
    val tick = ParentalControl.tick.collectAsState().value
    // Kept as State so the LazyColumn's read of .value recomposes the list when the master switch
    // flips, including after a disable from the PIN dialog.
    val pcEnabled = ParentalControl.enabled.collectAsState()
    // Seeded once from hasCustomPin, then set to true by the setup and PIN-change callbacks and
    // handed to the resetter.
    val customPin = remember { mutableStateOf(ParentalControl.hasCustomPin()) }

    val playlists = remember { mutableStateOf<List<PlaylistData>>(emptyList()) }
    val activeListIdx = remember { mutableStateOf(0) }
    // The keys and sorts start as "default" and the lists start empty until
    // loadParentalControlState writes them, so the first frames fall back to the seen categories.
    val liveKey = remember { mutableStateOf("default") }
    val movKey = remember { mutableStateOf("default") }
    val serKey = remember { mutableStateOf("default") }
    val liveSort = remember { mutableStateOf("default") }
    val movieSort = remember { mutableStateOf("default") }
    val seriesSort = remember { mutableStateOf("default") }
    val liveOrder = remember { mutableStateOf<List<String>>(emptyList()) }
    val movieOrder = remember { mutableStateOf<List<String>>(emptyList()) }
    val seriesOrder = remember { mutableStateOf<List<String>>(emptyList()) }
    val liveCats = remember { mutableStateOf<List<String>>(emptyList()) }
    val movieCats = remember { mutableStateOf<List<String>>(emptyList()) }
    val seriesCats = remember { mutableStateOf<List<String>>(emptyList()) }

    val activeTab = remember { mutableStateOf(PcTab.LIVE) }
    val catSearch = remember { mutableStateOf("") }
    // Each flag below shows one dialog. resetConfirm and resetVerify together form the two-step
    // reset.
    val pinChangeOpen = remember { mutableStateOf(false) }
    val recoveryVerify = remember { mutableStateOf(false) }
    val recoveryShown = remember { mutableStateOf(false) }
    val disableVerify = remember { mutableStateOf(false) }
    val setupOpen = remember { mutableStateOf(false) }
    val resetVerify = remember { mutableStateOf(false) }
    val resetConfirm = remember { mutableStateOf(false) }

    // Launches on the composition scope and moves to Dispatchers.IO. It runs again whenever a
    // playlist chip is chosen, so the three tabs reload for that playlist index.
    fun loadSelected() = scope.launch {
        withContext(Dispatchers.IO) {
            loadParentalControlState(
                prefs, context, playlists, activeListIdx, liveKey, movKey, serKey,
                liveSort, movieSort, seriesSort, liveOrder, movieOrder, seriesOrder,
                liveCats, movieCats, seriesCats,
            )
        }
    }
    // Runs once per entry into composition. The playlists and the active index are set before
    // loadSelected starts.
    LaunchedEffect(Unit) {
        playlists.value = PlaylistsLoader(prefs)(this)
        activeListIdx.value = ActivePlaylistIndexLoader(prefs)(this)
        loadSelected()
    }

    // Per-tab list: Room categories, else the names recorded while browsing or prefetching.
    val (rawCats, kind, sort, order, activePlKey) = when (activeTab.value) {
        // The kind strings "live", "movies" and "series" pick the seen-category list used when the
        // tab has no stored categories.
        PcTab.LIVE -> TabData(liveCats.value, "live", liveSort.value, liveOrder.value, liveKey.value)
        PcTab.MOVIES -> TabData(movieCats.value, "movies", movieSort.value, movieOrder.value, movKey.value)
        PcTab.SERIES -> TabData(seriesCats.value, "series", seriesSort.value, seriesOrder.value, serKey.value)
    }
    // Keyed on tick so a lock change re-sorts the list. For example, empty rawCats with seen names
    // [A, B, A] gives [A, B] after distinct(), and applyManageSort then orders that list.
    val cats = remember(rawCats, kind, sort, order, tick) {
        applyManageSort(rawCats.ifEmpty { ParentalControl.getSeenCategories(kind) }.distinct(), sort, order)
    }
    // The blank check uses the raw text but matching uses the trimmed text. A search of " news "
    // matches "World News"; a search of spaces only shows every category.
    val shown = cats.filter { catSearch.value.isBlank() || it.contains(catSearch.value.trim(), ignoreCase = true) }
    // One playlist: plain (global) locks; several: locks for the selected playlist only.
    val useGlobalLocks = playlists.value.size <= 1
    // Both counts run over all tab categories, not over the filtered list, so typing a search
    // leaves the master toggle's numbers unchanged.
    val totalCats = cats.size
    val lockedForSelected = cats.count { ParentalControl.isCategoryLockedForPlaylist(it, activePlKey) }
    val autoDetected = remember(cats, activePlKey, tick) { autoDetectedFor(cats, activePlKey) }

    Box(Modifier.fillMaxSize().background(c.bg1)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    TvButton(onClick = onBack, modifier = Modifier.size(40.dp), backgroundColor = c.bg2, cornerRadius = 10.dp) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, modifier = Modifier.size(20.dp).align(Alignment.Center), tint = c.textSecondary)
                    }
                    Text(I18n.t("settings.parental"), color = c.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
            item { MasterToggleItem(lockedForSelected, totalCats, c, pcEnabled, disableVerify, setupOpen)(this) }
            if (pcEnabled.value) {
                item { ActionCardsItem(c, pinChangeOpen, customPin, recoveryVerify) }
                if (autoDetected.isNotEmpty()) item { AutoDetectItem(autoDetected, scope, c) }
                // Chips appear only with two or more playlists. The label is the first 14
                // characters of the name, or "Playlist 2" for an unnamed second entry.
                if (playlists.value.size > 1) item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        playlists.value.forEachIndexed { idx, pl ->
                            CatMgrTabChip(pl.name?.take(14) ?: "Playlist ${idx + 1}", idx == activeListIdx.value, {
                                // Switching playlists keeps the current tab and search text and
                                // reloads only the data for the new index.
                                activeListIdx.value = idx; loadSelected()
                            }, c)
                        }
                    }
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        PcTabsItem(activeTab, c, catSearch)
                        BasicTextField(
                            value = catSearch.value,
                            onValueChange = { catSearch.value = it },
                            singleLine = true,
                            textStyle = TextStyle(color = c.textPrimary, fontSize = 14.sp),
                            modifier = Modifier.weight(1f).background(c.bg2, RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
                            decorationBox = { inner ->
                                if (catSearch.value.isEmpty()) Text(I18n.t("parental.searchCats"), color = c.textSecondary, fontSize = 14.sp)
                                inner()
                            },
                        )
                    }
                }
                if (shown.isEmpty()) item { Text(I18n.t("cat.empty"), color = c.textSecondary) }
                // Names are used as item keys. The distinct() call above keeps them unique,
                // because Compose lazy lists throw on duplicate keys.
                items(shown.size, key = { shown[it] }) { i ->
                    ParentalCategoryItem(shown, activePlKey, autoDetected, c, scope, useGlobalLocks)(this, i)
                }
                // The reset button stays last and only sets resetConfirm, which starts the dialog
                // chain below.
                item { ResetButtonItem(c, resetConfirm)(this) }
            }
        }
    }

    // ── Dialogs ──
    if (setupOpen.value) SetupFlowDialog(c, onCancel = { setupOpen.value = false }) {
        // After setup finishes, the dialog closes, the PIN counts as custom and SetupSeenMarker
        // runs on the screen scope.
        setupOpen.value = false
        customPin.value = true
        scope.launch { SetupSeenMarker()(this) }
    }
    // After a PIN change, customPin is set to true the same way as after setup.
    if (pinChangeOpen.value) PinChangeFlowDialog(c, onCancel = { pinChangeOpen.value = false }) {
        pinChangeOpen.value = false
        customPin.value = true
    }
    // Turning the master switch off needs the PIN, with recovery allowed. On success the disable
    // runs in a coroutine and pcEnabled then hides the section.
    PinPromptDialog(
        visible = disableVerify.value, allowRecovery = true, noSession = true,
        onCancel = { disableVerify.value = false },
        onSuccess = { disableVerify.value = false; scope.launch { ParentalControl.disableParentalControl() } },
    )
    // Showing the recovery code needs the PIN. Unlike the disable and reset prompts, allowRecovery
    // is not passed here.
    PinPromptDialog(
        visible = recoveryVerify.value, noSession = true,
        onCancel = { recoveryVerify.value = false },
        onSuccess = { recoveryVerify.value = false; recoveryShown.value = true },
    )
    // Closing the recovery dialog only clears recoveryShown, and no PIN is asked again until
    // recoveryVerify is set.
    if (recoveryShown.value) RecoveryCodeDialog(ParentalControl.recoveryCode.orEmpty(), c) { recoveryShown.value = false }
    // The confirm dialog is hidden once PIN verification starts, so only one of the two reset
    // dialogs is on screen at a time.
    if (resetConfirm.value && !resetVerify.value) {
        ResetConfirmDialog(c, onCancel = { resetConfirm.value = false }) { resetVerify.value = true }
    }
    // Cancel clears both reset flags. On success the flags are left for ParentalControlResetter,
    // which receives them together with customPin.
    PinPromptDialog(
        visible = resetVerify.value, allowRecovery = true, noSession = true,
        onCancel = { resetVerify.value = false; resetConfirm.value = false },
        onSuccess = { scope.launch { ParentalControlResetter(resetVerify, resetConfirm, customPin)(this) } },
    )
}

/**
 * Destructured by position in the tab switch above, so the order of its properties must match that
 * destructuring.
 */
private data class TabData(val cats: List<String>, val kind: String, val sort: String, val order: List<String>, val plKey: String)
