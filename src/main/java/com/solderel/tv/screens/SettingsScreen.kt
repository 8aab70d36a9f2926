/*
 * Builds the TV settings screen in Compose: one LazyColumn of rows whose values are loaded once
 * from AppPreferences, with a delete-profile card, an avatar grid, a language carousel, a
 * clear-data card and the feedback page drawn over it in the same Box. Each overlay is driven by a
 * remembered state holder: a profile id for delete and avatar, a Boolean for the rest. Setting the
 * holder shows the overlay, and clearing it by button, key handler or back press hides it. Back
 * presses close open overlays in a fixed priority before leaving the screen. Two top-level
 * variables keep the last used row and the last edited profile across visits, and the first of
 * them decides where focus lands when the screen opens.
 */
package com.solderel.tv.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.ProfileStorage
import com.solderel.tv.data.storage.TvProfile
import com.solderel.tv.lib.FeedbackI18n
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Which settings row was used last ("theme", "playlist", "team", "parental", "manageCat", "language", "profile_gear"). */
var settingsLastFocused: String? = null

/** The profile whose gear button was pressed last; focus returns to it. */
var settingsLastEditedProfileId: String? = null

/**
 * Settings: header tiles (playlists, team logo, theme), device card, profiles, language, parental
 * control, categories, feedback and clear data. Dialogs (delete profile, avatar, language, clear
 * data) and the feedback page open over the list.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenPlaylists: () -> Unit,
    onClearCache: () -> Unit,
    onReset: () -> Unit,
    onOpenProfiles: () -> Unit,
    onAddProfile: () -> Unit,
    onEditProfile: (TvProfile) -> Unit,
    onProfilesModeChanged: (Boolean) -> Unit,
    onTeamLogos: () -> Unit,
    onParentalControl: () -> Unit,
    onManageCategories: () -> Unit,
    onThemeChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one AppPreferences and one ProfileStorage for as long as this screen stays
    // composed, so recompositions don't build new ones.
    val prefs = remember { AppPreferences(context) }
    val profileStorage = remember { ProfileStorage(context) }
    val scope = rememberCoroutineScope()
    val colors = kenanColors

    // These are placeholders shown until the LaunchedEffect below overwrites them, so the trial
    // line reads 7 days for the moment before the stored value arrives.
    val playlistCount = remember { mutableStateOf(0) }
    val daysRemaining = remember { mutableStateOf(7) }
    val isPaid = remember { mutableStateOf(false) }
    val mac = remember { mutableStateOf("") }
    val profiles = remember { mutableStateOf(emptyList<TvProfile>()) }
    val activeProfileId = remember { mutableStateOf("") }
    val profilesEnabled = remember { mutableStateOf(false) }
    val playlistName = remember { mutableStateOf<String?>(null) }
    // The two id holders double as overlay switches: a non-null id opens the delete card or the
    // avatar grid for that profile, and null closes it.
    val deleteProfileId = remember { mutableStateOf<String?>(null) }
    val avatarPickerProfileId = remember { mutableStateOf<String?>(null) }
    // This starts from I18n.currentLang so the language row has a value before the stored language
    // is read.
    val currentLang = remember { mutableStateOf(I18n.currentLang) }
    val showLangModal = remember { mutableStateOf(false) }
    val langModalWasOpen = remember { mutableStateOf(false) }
    val showClearDataDialog = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }
    val themeClickCount = remember { mutableIntStateOf(0) }

    // There is one requester per focusable row, so the start-up effect can put focus back on the
    // row named in settingsLastFocused.
    val playlistRequester = remember { FocusRequester() }
    val teamRequester = remember { FocusRequester() }
    val themeRequester = remember { FocusRequester() }
    val langRequester = remember { FocusRequester() }
    val parentalRequester = remember { FocusRequester() }
    val manageCatRequester = remember { FocusRequester() }

    // This runs once when the screen enters composition. It reads the stored values in the order
    // shown and restores focus last, after every read has finished.
    LaunchedEffect(Unit) {
        playlistCount.value = prefs.getAllPlaylists().size
        daysRemaining.value = prefs.getDaysRemaining()
        isPaid.value = prefs.isPaid()
        mac.value = prefs.getDeviceMac() ?: ""
        profiles.value = prefs.getProfiles()
        activeProfileId.value = prefs.getActiveProfileId() ?: ""
        // first() takes the flow's current value. Only the exact string "enabled" turns profiles
        // on, so any other value or null shows the enable-profiles row instead of the profiles
        // card.
        profilesEnabled.value = prefs.profilesModeFlow.first() == "enabled"
        // The playlist name comes from the entry at the stored active index. If that index is
        // outside the list, getOrNull gives null and getPlaylist() is used instead; if both are
        // null, the name stays null. Example: with 2 playlists and a stored index of 5, the name
        // comes from getPlaylist().
        playlistName.value = (prefs.getAllPlaylists().getOrNull(prefs.getActivePlaylistIndex()) ?: prefs.getPlaylist())?.name
        // Only a stored language replaces the value; null keeps I18n.currentLang.
        prefs.getLanguage()?.let { currentLang.value = it }
        // Focus goes back to the row that was used last.
        val back = when (settingsLastFocused) {
            "team" -> teamRequester; "theme" -> themeRequester; "language" -> langRequester
            "parental" -> parentalRequester; "manageCat" -> manageCatRequester; else -> playlistRequester
        }
        // requestFocus throws when the requester is not attached to a composed node, which can
        // happen when the target row of the lazy list is not laid out yet. runCatching absorbs
        // that and leaves focus where it is.
        runCatching { back.requestFocus() }
    }

    // The handler is disabled while the feedback page is open, so it takes no back presses then.
    // Otherwise it closes the first open overlay in this order: language modal, delete card,
    // avatar grid, clear-data card. Only when none is open does back call onBack. Example: with
    // the language modal open, one back press closes it and a second press leaves the screen.
    BackHandler(enabled = !showFeedback.value) {
        when {
            showLangModal.value -> showLangModal.value = false
            deleteProfileId.value != null -> deleteProfileId.value = null
            avatarPickerProfileId.value != null -> avatarPickerProfileId.value = null
            showClearDataDialog.value -> showClearDataDialog.value = false
            else -> onBack()
        }
    }

    // Box draws its children in order, so every overlay placed after the LazyColumn covers the
    // list, and a later overlay covers an earlier one.
    Box(modifier = Modifier.fillMaxSize().background(colors.bg0)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Text(
                    text = I18n.t("home.settings"),
                    modifier = Modifier.padding(top = 32.dp),
                    color = colors.textPrimary,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.W800,
                )
            }
            item {
                SettingsHeaderTiles(
                    playlistRequester = playlistRequester,
                    onManagePlaylists = onOpenPlaylists,
                    colors = colors,
                    teamRequester = teamRequester,
                    onTeamLogo = onTeamLogos,
                    themeRequester = themeRequester,
                    // MainActivity's in-session theme switches at once; the stored flag keeps it
                    // for the next start.
                    onToggleTheme = { dark -> onThemeChange(dark); scope.launch { prefs.setDarkModeWithProfile(dark) } },
                    playlistCount = playlistCount,
                    daysRemaining = daysRemaining,
                    isPaid = isPaid,
                    themeClickCount = themeClickCount,
                )
            }
            // Each item object is built on every composition from the state it needs and drawn by
            // calling Content with that object as receiver.
            item { with(DeviceCardItem(colors, mac, isPaid, daysRemaining)) { Content() } }
            // profilesEnabled is read only once at start, so the list shows either the profiles
            // card or the enable-profiles row, never both.
            if (profilesEnabled.value) {
                item {
                    with(ProfilesCardItem(colors, onEditProfile, profiles, activeProfileId, deleteProfileId, avatarPickerProfileId)) { Content() }
                }
            } else {
                item { with(EnableProfilesRowItem(colors, onAddProfile)) { Content() } }
            }
            item { with(LanguageRowItem(langRequester, colors, currentLang, langModalWasOpen, showLangModal)) { Content() } }
            item { with(ParentalTileItem(parentalRequester, onParentalControl, colors)) { Content() } }
            item { with(ManageCategoriesTileItem(manageCatRequester, onManageCategories, colors)) { Content() } }
            item {
                // Feedback opens by flag rather than by navigation, and its page is drawn over
                // this list at the end of the Box.
                SettingsRow(FeedbackI18n.t("bar.title"), FeedbackI18n.t("bar.desc"), colors) { showFeedback.value = true }
            }
            item { with(ClearDataButtonItem(showClearDataDialog)) { Content() } }
        }

        // ── Delete-profile card ──
        val profToDelete = profiles.value.firstOrNull { it.id == deleteProfileId.value }
        // The delete target is looked up by id in the loaded list, so an id that matches no loaded
        // profile draws no card.
        if (profToDelete != null) {
            // Whether the profile is the active one is decided here, before anything is deleted,
            // and handed to both confirm paths.
            val isActive = profToDelete.id == activeProfileId.value
            // Confirm has two paths with identical arguments: the click launches
            // deleteProfileAndReload, and the key handler is built from the same values. Change
            // both together when changing what a delete does.
            SettingsDialog(
                title = I18n.t("settings.deleteProfile", mapOf("name" to profToDelete.name)),
                confirm = I18n.t("settings.delete"),
                colors = colors,
                onConfirm = {
                    scope.launch {
                        deleteProfileAndReload(profileStorage, profToDelete, prefs, isActive, onOpenProfiles, profiles, deleteProfileId)
                    }
                },
                confirmKeys = DeleteProfileKeyHandler(scope, profileStorage, profToDelete, prefs, isActive, onOpenProfiles, profiles, deleteProfileId),
                onDismiss = { deleteProfileId.value = null },
                dismissKeys = DismissDeleteKeyHandler(deleteProfileId),
            )
        }

        // ── Avatar picker ──
        val avatarFor = avatarPickerProfileId.value
        // The grid has 10 fixed columns and shows every id in AVAILABLE_AVATARS inside a fixed 760
        // by 240 dp area. Cancel only clears the id, which removes the overlay.
        if (avatarFor != null) {
            Box(
                modifier = Modifier.fillMaxSize().background(colors.bg0.copy(alpha = 0.92f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(I18n.t("settings.chooseAvatar"), color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.W700)
                    LazyVerticalGrid(columns = GridCells.Fixed(10), modifier = Modifier.size(width = 760.dp, height = 240.dp)) {
                        items(AVAILABLE_AVATARS) { avatarId ->
                            TvButton(
                                onClick = {
                                    scope.launch {
                                        // avatarFor is a local value captured when this frame
                                        // composed, so the save targets the profile whose grid was
                                        // open when the avatar was pressed.
                                        SaveAvatarAndReloadProfiles(profileStorage, avatarFor, avatarId, prefs, profiles, avatarPickerProfileId).run()
                                    }
                                },
                                modifier = Modifier.padding(4.dp).size(64.dp),
                            ) { SettingsAvatarImage(avatarResId(avatarId)) }
                        }
                    }
                    TvButton(onClick = { avatarPickerProfileId.value = null }, modifier = Modifier.width(IntrinsicSize.Max)) { SettingsAvatarCancelLabel(colors) }
                }
            }
        }

        // ── Language modal ──
        if (showLangModal.value) {
            // onSelect launches applyLanguageChange with an empty onLanguageChange callback,
            // passing the language and modal state holders it works on.
            SettingsLanguageModal(
                currentLang = currentLang.value,
                colors = colors,
                scope = scope,
                onSelect = { code ->
                    scope.launch { applyLanguageChange(prefs, code, onLanguageChange = {}, currentLang, showLangModal) }
                },
                onDismiss = { showLangModal.value = false },
            )
        }

        // ── Clear-data dialog ──
        if (showClearDataDialog.value) {
            // This card uses the same two-path pattern as the delete card: the click builds
            // ClearDataFromClick and invokes it at once inside the coroutine, and the key handler
            // gets the same values.
            SettingsDialog(
                title = I18n.t("settings.clearDataConfirm"),
                confirm = I18n.t("settings.clearData"),
                colors = colors,
                onConfirm = { scope.launch { ClearDataFromClick(prefs, onReset, showClearDataDialog)() } },
                confirmKeys = ClearDataKeyHandler(scope, prefs, onReset, showClearDataDialog),
                onDismiss = { showClearDataDialog.value = false },
                dismissKeys = ClearDataDismissKeyHandler(showClearDataDialog),
            )
        }

        // ── Feedback page (QR) ──
        if (showFeedback.value) {
            // The version is read when the page opens and kept while it stays open. If the package
            // lookup throws or versionName is null, an empty string is passed.
            val version = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "" }
            // The last two arguments are the current playlist name and the active profile's name.
            // The profile name is null when no loaded profile matches activeProfileId.
            FeedbackScreen(
                onClose = { showFeedback.value = false },
                deviceMac = mac.value,
                appVersion = version,
                pl = playlistName.value,
                pf = profiles.value.firstOrNull { it.id == activeProfileId.value }?.name,
            )
        }
    }
}

/** One step left or right in the language carousel; the same logic as LanguageSelectionScreen's navigate. */
fun settingsLangNavigate(
    scope: CoroutineScope,
    lastNav: MutableLongState,
    centerIndex: MutableIntState,
    itemCount: Int,
    centerScale: Animatable<Float, AnimationVector1D>,
    delta: Int,
) {
    // A step that comes within 180 ms of the last accepted step is dropped.
    val now = System.currentTimeMillis()
    // One step per 180 ms, matching the 65 + 115 ms pulse.
    if (now - lastNav.longValue < 180L) return
    // The time is stored only for accepted steps, so presses rejected inside the window don't push
    // the next allowed step further out.
    lastNav.longValue = now
    // The double modulo keeps the index between 0 and itemCount - 1 even for negative steps,
    // because Kotlin's % keeps the sign of the dividend. Example: itemCount 8, index 0, delta -1
    // gives -1 % 8 = -1, then -1 + 8 = 7, then 7 % 8 = 7. An itemCount of 0 makes % throw.
    centerIndex.intValue = ((centerIndex.intValue + delta) % itemCount + itemCount) % itemCount
    // Both animations run in sequence in one coroutine: shrink to 0.90, then grow back to 1.00. A
    // new animateTo on the same Animatable from a later step cancels an animation still running.
    scope.launch {
        centerScale.animateTo(0.90f, tween(65))
        centerScale.animateTo(1.00f, tween(115))
    }
}

@Composable
private fun SettingsLanguageModal(
    currentLang: String,
    colors: KenanColors,
    scope: CoroutineScope,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val n = LANGUAGE_LIST.size
    // The carousel opens centered on the current language. indexOfFirst gives -1 for a code not in
    // the list, and coerceAtLeast(0) turns that into the first entry.
    val centerIndex = remember { mutableIntStateOf(LANGUAGE_LIST.indexOfFirst { it.code == currentLang }.coerceAtLeast(0)) }
    val lastNav = remember { mutableLongStateOf(0L) }
    // centerScale is the pulse that settingsLangNavigate animates; only the center card reads it.
    val centerScale = remember { Animatable(1f) }
    val requester = remember { FocusRequester() }
    // Focus has to reach the Box itself so that its onPreviewKeyEvent receives the remote's keys.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    // SettingsLangKeyHandler gets the same index, timestamp and scale state that
    // settingsLangNavigate uses, together with the select and dismiss callbacks.
    Box(
        modifier = Modifier.fillMaxSize().background(colors.bg0.copy(alpha = 0.94f))
            .focusRequester(requester)
            .onPreviewKeyEvent(SettingsLangKeyHandler(onSelect, onDismiss, scope, lastNav, centerIndex, n, centerScale))
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // Five cards are drawn, from two before the center to two after it, each wrapped with
            // the same double modulo, so with fewer than five languages some repeat. Example: n 3
            // and center 0 give the indexes 1, 2, 0, 1, 2.
            for (d in -2..2) {
                val lang = LANGUAGE_LIST[((centerIndex.intValue + d) % n + n) % n]
                // Only the center card is enlarged, follows the pulse scale and shows the label
                // and the native name under the flag.
                val center = d == 0
                Column(
                    modifier = Modifier
                        .scale(if (center) centerScale.value else 1f)
                        .background(lang.bg, RoundedCornerShape(16.dp))
                        .size(width = if (center) 290.dp else 150.dp, height = if (center) 240.dp else 150.dp)
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(lang.flag, fontSize = if (center) 48.sp else 28.sp)
                    if (center) {
                        Text(lang.label, color = androidx.compose.ui.graphics.Color.White, fontSize = 24.sp, fontWeight = FontWeight.W700)
                        Text(lang.native, color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f), fontSize = 16.sp)
                    }
                }
            }
        }
    }
}

/** A confirm / cancel card over the list; each button has a click path and a key path. */
@Composable
private fun SettingsDialog(
    title: String,
    confirm: String,
    colors: KenanColors,
    onConfirm: () -> Unit,
    confirmKeys: (androidx.compose.ui.input.key.KeyEvent) -> Boolean,
    onDismiss: () -> Unit,
    dismissKeys: (androidx.compose.ui.input.key.KeyEvent) -> Boolean,
) {
    // Focus starts on cancel, not on the confirm button, each time the card opens.
    val cancelRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { cancelRequester.requestFocus() } }
    Box(modifier = Modifier.fillMaxSize().background(colors.bg0.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.background(colors.bg2, RoundedCornerShape(20.dp)).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text(title, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.W700)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Each button has both onClick and a preview key handler. The handlers passed in
                // decide which keys they consume before the button sees them.
                TvButton(onClick = onDismiss, modifier = Modifier.width(IntrinsicSize.Max).onPreviewKeyEvent(dismissKeys), focusRequester = cancelRequester, backgroundColor = colors.bg3) {
                    Text(I18n.t("common.cancel"), modifier = Modifier.padding(horizontal = 28.dp, vertical = 12.dp), color = colors.textPrimary)
                }
                TvButton(onClick = onConfirm, modifier = Modifier.width(IntrinsicSize.Max).onPreviewKeyEvent(confirmKeys), backgroundColor = colors.error) {
                    Text(confirm, modifier = Modifier.padding(horizontal = 28.dp, vertical = 12.dp), color = androidx.compose.ui.graphics.Color.White)
                }
            }
        }
    }
}

/** A full-width settings row: title, optional subtitle. */
@Composable
private fun SettingsRow(
    title: String,
    subtitle: String?,
    colors: KenanColors,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    TvButton(onClick = onClick, modifier = modifier.fillMaxWidth(), focusRequester = requester, backgroundColor = colors.bg2) {
        Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
            Text(title, color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.W700)
            // A null subtitle leaves only the title line, as used by the categories row.
            if (subtitle != null) Text(subtitle, color = colors.textSecondary, fontSize = 14.sp)
        }
    }
}

/** A header tile: big title, one line below. */
@Composable
private fun SettingsTile(
    modifier: Modifier,
    title: String,
    subtitle: String,
    requester: FocusRequester,
    onClick: () -> Unit,
    colors: KenanColors,
) {
    // The tile fills whatever size the caller's modifier gives it, and its text sits at the
    // bottom.
    TvButton(onClick = onClick, modifier = modifier.fillMaxSize(), focusRequester = requester, backgroundColor = colors.bg2, cornerRadius = 20.dp) {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Bottom) {
            Text(title, color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.W800)
            Text(subtitle, color = colors.textSecondary, fontSize = 14.sp)
        }
    }
}

@Composable
fun PlaylistTile(modifier: Modifier, count: Int, requester: FocusRequester, onClick: () -> Unit, colors: KenanColors, locked: Boolean) {
    // When locked, the subtitle shows the trial-ended text instead of the playlist count.
    SettingsTile(
        modifier, I18n.t("settings.playlists"),
        if (locked) I18n.t("settings.trialEnded") else I18n.t("settings.playlistCount", mapOf("n" to count.toString())),
        requester, onClick, colors,
    )
}

@Composable
fun TeamTile(modifier: Modifier, requester: FocusRequester, onClick: () -> Unit, colors: KenanColors) {
    SettingsTile(modifier, I18n.t("settings.teamLogo"), I18n.t("settings.teamLogoDesc"), requester, onClick, colors)
}

@Composable
fun ThemeTile(modifier: Modifier, dark: Boolean, requester: FocusRequester, onClick: () -> Unit, colors: KenanColors) {
    SettingsTile(modifier, I18n.t("settings.theme"), I18n.t(if (dark) "settings.themeDark" else "settings.themeLight"), requester, onClick, colors)
}

@Composable
fun SettingsDeviceCard(mac: String, isPaid: Boolean, daysRemaining: Int, colors: KenanColors) {
    Column(modifier = Modifier.fillMaxWidth().background(colors.bg1, RoundedCornerShape(16.dp)).padding(24.dp)) {
        Text(I18n.t("settings.device"), color = colors.textSecondary, fontSize = 14.sp)
        // An empty MAC shows a dash.
        Text(mac.ifEmpty { "—" }, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.W700)
        // A paid device shows the pro line in the success color; otherwise the remaining trial
        // days are shown in the trial color.
        Text(
            if (isPaid) I18n.t("settings.pro") else I18n.t("settings.trialDays", mapOf("n" to daysRemaining.toString())),
            color = if (isPaid) colors.success else colors.trial,
            fontSize = 14.sp,
        )
    }
}

@Composable
fun SettingsProfilesCard(
    profiles: List<TvProfile>,
    activeProfileId: String,
    returnFocusProfileId: String?,
    colors: KenanColors,
    onProfileEdit: (TvProfile) -> Unit,
    onProfileDelete: (TvProfile) -> Unit,
    onAvatarPickerRequest: (String) -> Unit,
) {
    val gearRequester = remember { FocusRequester() }
    // This re-runs whenever returnFocusProfileId changes. Only the row whose id matches gets
    // gearRequester, and if no row matches, requestFocus throws and runCatching absorbs it.
    LaunchedEffect(returnFocusProfileId) { if (returnFocusProfileId != null) runCatching { gearRequester.requestFocus() } }
    Column(
        modifier = Modifier.fillMaxWidth().background(colors.bg1, RoundedCornerShape(16.dp)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(I18n.t("home.profiles"), color = colors.textSecondary, fontSize = 14.sp)
        for (p in profiles) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The avatar button passes this profile's id, which SettingsScreen uses to open
                // the avatar grid for it.
                TvButton(onClick = { onAvatarPickerRequest(p.id) }, modifier = Modifier.size(56.dp)) { SettingsAvatarImage(avatarResId(p.avatarId)) }
                Text(
                    p.name + if (p.id == activeProfileId) " •" else "",
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    fontSize = 18.sp,
                )
                TvButton(
                    onClick = { onProfileEdit(p) },
                    modifier = Modifier.width(IntrinsicSize.Max),
                    focusRequester = if (p.id == returnFocusProfileId) gearRequester else null,
                    backgroundColor = colors.bg3,
                ) { Text(I18n.t("settings.editProfile"), modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = colors.textPrimary) }
                TvButton(onClick = { onProfileDelete(p) }, modifier = Modifier.width(IntrinsicSize.Max), backgroundColor = colors.bg3) {
                    Text(I18n.t("settings.delete"), modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = colors.error)
                }
            }
        }
    }
}

@Composable
fun SettingsLanguageRow(currentLang: String, requester: FocusRequester, onOpenLanguageModal: () -> Unit, colors: KenanColors) {
    // A code missing from LANGUAGE_LIST shows the raw code as the subtitle.
    val lang = LANGUAGE_LIST.firstOrNull { it.code == currentLang }
    SettingsRow(I18n.t("settings.language"), lang?.let { "${it.flag} ${it.label}" } ?: currentLang, colors, requester = requester, onClick = onOpenLanguageModal)
}

@Composable
fun SettingsEnableProfilesRow(colors: KenanColors, onEnableProfiles: () -> Unit) {
    SettingsRow(I18n.t("settings.enableProfiles"), I18n.t("settings.enableProfilesDesc"), colors, onClick = onEnableProfiles)
}

@Composable
fun SettingsClearDataButton(onClearDataRequest: () -> Unit) {
    // This composable reads the theme colors itself instead of taking them as a parameter.
    val colors = kenanColors
    TvButton(onClick = onClearDataRequest, backgroundColor = colors.error.copy(alpha = 0.2f)) {
        Text(I18n.t("settings.clearData"), modifier = Modifier.padding(horizontal = 28.dp, vertical = 14.dp), color = colors.error, fontWeight = FontWeight.W700)
    }
}

@Composable
fun ParentalControlTile(requester: FocusRequester, onParentalControl: () -> Unit, colors: KenanColors) {
    SettingsRow(I18n.t("settings.parental"), I18n.t("settings.parentalDesc"), colors, requester = requester, onClick = onParentalControl)
}

@Composable
fun ManageCategoriesTile(requester: FocusRequester, onCategoriesSettings: () -> Unit, colors: KenanColors) {
    SettingsRow(I18n.t("settings.manageCategories"), null, colors, requester = requester, onClick = onCategoriesSettings)
}
