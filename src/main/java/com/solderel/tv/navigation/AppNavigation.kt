/*
 * Drives the app's whole screen flow from one Compose state value, currentScreen, which holds a
 * NavState and picks the screen that the big when block renders. After the splash finishes, a
 * startup effect reads the stored language, theme flag, playlist and profiles mode and picks the
 * first real screen. From then on, every screen callback moves the app on by assigning a new
 * NavState, often with flags that decide where Back leads. Effects that run for as long as the
 * composition lives reset the PIN block on playlist or profile changes, and they refresh the trial
 * and paid status on each screen change. A dialog driven by InAppMessageBus can appear on top of
 * any screen.
 */
package com.solderel.tv.navigation

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solderel.tv.InAppMessageBus
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.ProfileEvents
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.screens.ChatResult
import com.solderel.tv.screens.HomeScreen
import com.solderel.tv.screens.LanguageSelectionScreen
import com.solderel.tv.screens.LoadingScreen
import com.solderel.tv.screens.ManageCategoriesScreen
import com.solderel.tv.screens.PaywallScreen
import com.solderel.tv.screens.PendingPlayCache
import com.solderel.tv.screens.PlaylistManagerScreen
import com.solderel.tv.screens.ProfileAskScreen
import com.solderel.tv.screens.ProfileEditScreen
import com.solderel.tv.screens.ProfileSelectScreen
import com.solderel.tv.screens.QROnboardingScreen
import com.solderel.tv.screens.SettingsScreen
import com.solderel.tv.screens.SplashScreen
import com.solderel.tv.screens.TeamLogoSettingsScreen
import com.solderel.tv.screens.ThemeSelectionScreen
import com.solderel.tv.screens.livetv.LiveTVScreen
import com.solderel.tv.screens.livetv.LiveTVViewModel
import com.solderel.tv.screens.movies.MoviesScreen
import com.solderel.tv.screens.movies.MoviesViewModel
import com.solderel.tv.screens.parental.ParentalControlScreen
import com.solderel.tv.screens.series.SeriesScreen
import com.solderel.tv.screens.series.SeriesViewModel
import com.solderel.tv.screens.tvguide.TVGuideScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ══════ APP NAVIGATION ══════

@Composable
fun AppNavigation(onThemeChange: (isDark: Boolean) -> Unit) {
    // The context is used for AppPreferences and ParentalControl.init, and it is cast to
    // ComponentActivity when the ManageCategories branch looks up activity-scoped ViewModels.
    val context = LocalContext.current
    // remember keeps a single AppPreferences instance across recompositions, so the flows
    // collected below stay the same objects.
    val prefs = remember { AppPreferences(context) }
    // Coroutines launched from screen callbacks run in this scope and are cancelled when
    // AppNavigation leaves the composition.
    val scope = rememberCoroutineScope()

    // Parental Control initialisieren
    LaunchedEffect(Unit) {
        // The Unit key makes this run once, on the first composition only.
        ParentalControl.init(context)
    }

    // Wenn der Nutzer eine neue Playlist wählt → PIN-Block zurücksetzen
    LaunchedEffect(Unit) {
        // collect never returns, so this coroutine lives as long as AppNavigation is composed.
        // Every playlist emission clears the PIN block and preloads its category names for the
        // parental screen.
        prefs.playlistFlow.collect { PlaylistSession.resetPinBlock(); ParentalControl.prefetchCategoriesFromPlaylist(it) }
    }

    // Wenn das Profil gewechselt wird → PIN-Block zurücksetzen
    LaunchedEffect(Unit) {
        // Same lifetime as the playlist collector above. Every profile switch clears the PIN
        // block, reloads ParentalControl under the new profile's keys and preloads the playlist's
        // category names.
        ProfileEvents.profileChanged.onEach { PlaylistSession.resetPinBlock() }.collect(ParentalControlReloadCollector<String>(prefs))
    }

    // This is the single source of navigation, and it starts at Splash. It is held with remember,
    // not rememberSaveable, so it survives recomposition but not the recreation of the activity.
    var currentScreen by remember { mutableStateOf<NavState>(NavState.Splash) }
    // SplashScreen's onFinished sets this to true. The startup routing effect does nothing until
    // it is true.
    var splashAnimDone by remember { mutableStateOf(false) }
    // PlaylistManagerScreen gets whatever value is current, so it can see "" if it opens before
    // the IO read has finished.
    var deviceMac by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        // The read runs on Dispatchers.IO so the main thread is not blocked. A null MAC is stored
        // as "" so the state stays non-null.
        deviceMac = withContext(Dispatchers.IO) { prefs.getDeviceMac() } ?: ""
    }

    // These collected values start at their initial defaults. Below they serve only as keys that
    // restart the routing effect, and the effect reads fresh values itself.
    val language by prefs.languageFlow.collectAsStateWithLifecycle(initialValue = null)
    val playlist by prefs.playlistFlow.collectAsStateWithLifecycle(initialValue = null)
    val themeAsked by prefs.themeAskedFlow.collectAsStateWithLifecycle(initialValue = false)
    // profilesModeFlow: null = noch nicht gefragt
    val profilesMode by prefs.profilesModeFlow.collectAsStateWithLifecycle(initialValue = null)

    // Paywall + Trial-Status: werden bei jedem Screen-Wechsel aktualisiert
    var navDaysRemaining by remember { mutableIntStateOf(7) }
    // Until the first IO read finishes, the values stay at 7 days and unpaid, so the Settings
    // paywall check starts out as not needed.
    var navIsPaid by remember { mutableStateOf(false) }
    // A change of currentScreen to an unequal value cancels any running reload and starts a new
    // one, so the status is re-read on each navigation.
    LaunchedEffect(currentScreen) {
        // The two reads run one after the other, so for a short time navDaysRemaining can be fresh
        // while navIsPaid is still old.
        navDaysRemaining = withContext(Dispatchers.IO) { prefs.getDaysRemaining() }
        navIsPaid = withContext(Dispatchers.IO) { prefs.isPaid() }
    }

    // A null language is skipped, so I18n keeps its earlier language until a stored one arrives.
    LaunchedEffect(language) { language?.let { I18n.setLanguage(it) } }

    // Start-Routing nach dem Splash
    LaunchedEffect(splashAnimDone, language, playlist, themeAsked, profilesMode) {
        // Any of the five keys changing restarts this effect, but nothing happens until the splash
        // animation has finished.
        if (!splashAnimDone) return@LaunchedEffect  // Animation noch nicht fertig
        // Navigiere nur von Splash aus — nicht bei erneutem Trigger weg von anderen Screens
        if (currentScreen != NavState.Splash) return@LaunchedEffect
        // first() suspends until each flow emits a real value. The collected states above may
        // still hold their defaults (null or false), and those would send a user who already set a
        // language back to LanguageSelection.
        val language = prefs.languageFlow.first()
        val themeAsked = prefs.themeAskedFlow.first()
        val playlist = prefs.playlistFlow.first()
        val profilesMode = prefs.profilesModeFlow.first()
        // The checks run in order: language, then theme, then playlist and profiles. For example,
        // with language "de", themeAsked true, playlist null and profilesMode "disabled", the
        // result is Home().
        currentScreen = when {
            language == null -> NavState.LanguageSelection
            !themeAsked -> NavState.ThemeSelection
            // A device with no playlist and no profiles answer counts as not yet onboarded. If an
            // answer exists without a playlist, the app goes to Home on the next line.
            playlist == null && profilesMode == null -> NavState.QROnboarding
            playlist == null -> NavState.Home()
            profilesMode == null -> NavState.ProfileAsk() // Frage ob Profile aktivieren
            // Only the exact string "enabled" turns on profile selection. Any other non-null value
            // falls through to the else branch.
            profilesMode == "enabled" -> NavState.ProfileSelect(fromOnboarding = true) // Profile-Modus: auswählen
            else -> {
                // Kein Profile → direkt Loading/Home
                val pd = withContext(Dispatchers.IO) { prefs.loadPlaylistData() }
                // sc stays null when there is no playlist data or no cached counts for it.
                val sc = pd?.let {
                    // The cache key falls back through the fields. For example, xtreamUsername
                    // null and name "Main" gives the key "Main", and all three null gives
                    // "default".
                    val pid = it.xtreamUsername ?: it.name ?: it.url ?: "default"
                    withContext(Dispatchers.IO) { prefs.loadCountCache(pid) }
                }
                // A stored playlist without cached counts goes to Loading first. If no playlist
                // data is stored at all, the app goes straight to Home.
                if (pd != null && sc == null) NavState.Loading(forceRefresh = false) else NavState.Home()
            }
        }
    }

    // A non-null value shows the global message dialog at the end of this function, whatever
    // screen is current.
    val inAppMessage by InAppMessageBus.current.collectAsStateWithLifecycle()

    // The subject is bound to a val, so each branch is smart-cast to its NavState subtype, and
    // callbacks capture the state that was current when it was composed.
    when (val state = currentScreen) {
        is NavState.Splash -> SplashScreen(onFinished = { splashAnimDone = true })

        is NavState.LanguageSelection -> LanguageSelectionScreen(
            onLanguageSelected = { lang ->
                currentScreen = NavState.ThemeSelection
            }
        )

        is NavState.ThemeSelection -> ThemeSelectionScreen(
            onThemeSelected = { isDark -> onThemeChange(isDark); currentScreen = NavState.QROnboarding },
            onBack = { currentScreen = NavState.LanguageSelection }
        )

        is NavState.QROnboarding -> QROnboardingScreen(
            onConnected = { currentScreen = NavState.ProfileAsk() },
            onBack = { currentScreen = NavState.ThemeSelection }
        )

        // ── PROFILE ASK ──────────────────────────────────────────────────
        is NavState.ProfileAsk -> ProfileAskScreen(
            onEnable = {
                // fromProfileAsk=true → Back von ProfileEdit → ProfileAsk
                currentScreen = NavState.ProfileEdit(
                    isNew = true,
                    returnToSelect = !state.fromSettings,
                    fromProfileAsk = true,
                    fromSettings = state.fromSettings
                )
            },
            onSkip = {
                // Kein Profil-Modus → Loading
                if (state.fromSettings) {
                    // If profiles were skipped while coming from Settings, the app returns there
                    // instead of starting a playlist load.
                    currentScreen = NavState.Settings
                } else {
                    // If profiles were skipped during onboarding, the first load of the playlist
                    // starts.
                    currentScreen = NavState.Loading(forceRefresh = false)
                }
            },
            onDismiss = {
                if (state.fromSettings) currentScreen = NavState.Settings
                else currentScreen = NavState.QROnboarding
            }
        )

        // ── PROFILE SELECT ────────────────────────────────────────────────
        is NavState.ProfileSelect -> ProfileSelectScreen(
            onProfileSelected = { profile ->
                scope.launch { activateProfile(prefs, profile, onThemeChange, onShowRemote = { currentScreen = it }) }
            },
            onAddProfile = {
                // returnToSelect=true → Back von ProfileEdit → ProfileSelect
                currentScreen = NavState.ProfileEdit(isNew = true, returnToSelect = true)
            },
            onEdit = { profile ->
                currentScreen = NavState.ProfileEdit(isNew = false, profile = profile, returnToSelect = true)
            },
            onDisableProfileMode = {
                scope.launch { skipProfileSetup(prefs, onShowRemote = { currentScreen = it }) }
            },
            onBack = if (state.fromOnboarding) null else ({ currentScreen = NavState.Home() })
        )

        // ── PROFILE EDIT ──────────────────────────────────────────────────
        is NavState.ProfileEdit -> ProfileEditScreen(
            isNew = state.isNew,
            profile = state.profile,
            onSaved = { savedProfile ->
                scope.launch {
                    // The current ProfileEdit state is passed along, with its fromSettings,
                    // fromProfileAsk and returnToSelect flags, together with a callback that lets
                    // restoreProfile set the next screen.
                    restoreProfile(prefs, savedProfile, onThemeChange, state, onShowRemote = { currentScreen = it })
                }
            },
            onBack = {
                currentScreen = when {
                    // fromSettings is checked before fromProfileAsk. Settings' onAddProfile sets
                    // both to true, and Back from there must go to Settings, not ProfileAsk.
                    state.fromSettings     -> NavState.Settings
                    state.fromProfileAsk   -> NavState.ProfileAsk()
                    // If none of the flags is set, Back also goes to Settings. This happens for
                    // edits started from Settings' onEditProfile.
                    state.returnToSelect   -> NavState.ProfileSelect()
                    else -> NavState.Settings
                }
            },
            onThemePreview = onThemeChange
        )

        is NavState.Loading -> LoadingScreen(
            forceRefresh = state.forceRefresh,
            fromPlaylistManager = state.fromPlaylistManager,
            onDone = {
                currentScreen = NavState.Home()
            },
            onBack = {
                currentScreen = if (state.fromPlaylistManager)
                    NavState.PlaylistManager()
                else if (state.fromHome) NavState.Home() else NavState.QROnboarding
            }
        )

        is NavState.Home -> {
            // openAiChat is true only when Movies or Series were opened from the AI chat and
            // returned, so Home reopens the chat directly.
            val aiOpen = state.openAiChat
            HomeScreen(
                onItemActivated = { destination ->
                    currentScreen = when (destination) {
                        "playlists" -> NavState.PlaylistManager(initialShowAdd = true)
                        "livetv" -> NavState.LiveTV
                        "movies" -> NavState.Movies()
                        "series" -> {
                            // Series() with default arguments means fromAiChat is false, so its
                            // onShowHome returns to a plain Home().
                            NavState.Series()
                        }
                        "tvguide" -> {
                            // TVGuide is a single object state, with no parameters to carry.
                            NavState.TVGuide
                        }
                        "ai_movies" -> NavState.Movies(fromAiChat = true)
                        "ai_series" -> NavState.Series(fromAiChat = true)
                        "settings" -> NavState.Settings
                        "paywall" -> NavState.Paywall
                        "profiles" -> NavState.ProfileSelect(fromOnboarding = false)
                        else -> if (destination.startsWith("edit_playlist:")) {
                            // The id is the text after the prefix. For example, "edit_playlist:42"
                            // gives initialEditId "42". Any destination not listed returns a fresh
                            // Home().
                            NavState.PlaylistManager(
                                initialEditId = destination.removePrefix("edit_playlist:")
                            )
                        } else NavState.Home()
                    }
                },
                onShowLoading = { currentScreen = NavState.Loading(forceRefresh = true, fromHome = true) },
                onReconfigure = { currentScreen = NavState.QROnboarding },
                onProfilesClick = if (profilesMode == "enabled") {  // Callback nur an, wenn Modus aktiv
                    { currentScreen = NavState.ProfileSelect(fromOnboarding = false) }
                } else null,
                openAiChatImmediately = aiOpen
            )
        }

        is NavState.LiveTV -> LiveTVScreen(
            onShowHome = { currentScreen = NavState.Home() },
            onNavigateToChannels = {
                currentScreen = NavState.PlaylistManager(initialShowAdd = true)
            }
        )

        is NavState.Movies -> MoviesScreen(
            onShowHome = {
                currentScreen = if (state.fromAiChat) NavState.Home(openAiChat = true) else NavState.Home()
            },
            onNavigateToMovies = {
                currentScreen = NavState.PlaylistManager(initialShowAdd = true)
            },
            autoOpenAiChat = state.fromAiChat
        )
        is NavState.Series -> SeriesScreen(
            onShowHome = {
                currentScreen = if (state.fromAiChat) NavState.Home(openAiChat = true) else NavState.Home()
            },
            onNavigateToSeries = {
                currentScreen = NavState.PlaylistManager(initialShowAdd = true)
            },
            autoOpenAiChat = state.fromAiChat
        )

        is NavState.Paywall -> PaywallScreen(
            onClose = {
                currentScreen = NavState.Home()
            },
            onPurchased = {
                currentScreen = NavState.Home()
            }
        )

        is NavState.Settings -> SettingsScreen(
            onBack = { currentScreen = NavState.Home() },
            onOpenPlaylists = {
                val needsPaywall = navDaysRemaining == 0 && !navIsPaid
                if (needsPaywall) currentScreen = NavState.Paywall
                else currentScreen = NavState.PlaylistManager()
            },
            onClearCache = { },
            onReset = { currentScreen = NavState.QROnboarding },
            onOpenProfiles = { currentScreen = NavState.ProfileSelect(fromOnboarding = false) },
            onAddProfile = {
                currentScreen = NavState.ProfileEdit(
                    isNew = true,
                    returnToSelect = false,
                    fromProfileAsk = true,
                    fromSettings = true
                )
            },
            onEditProfile = { profile ->
                currentScreen = NavState.ProfileEdit(isNew = false, profile = profile, returnToSelect = false)
            },
            onProfilesModeChanged = { isEnabled ->
                scope.launch { prefs.setProfilesMode(isEnabled) }
            },
            onTeamLogos = { currentScreen = NavState.TeamLogoSettings },
            onParentalControl = { currentScreen = NavState.ParentalControl },
            onManageCategories = { currentScreen = NavState.ManageCategories },
            onThemeChange = onThemeChange
        )

        is NavState.TeamLogoSettings -> TeamLogoSettingsScreen(
            onBack = { currentScreen = NavState.Settings }
        )

        is NavState.ParentalControl -> ParentalControlScreen(
            onBack = { currentScreen = NavState.Settings }
        )

        is NavState.ManageCategories -> {
            // ViewModels aus dem Store der Activity holen, damit dieselben
            // LiveTV/Movies/Series-Instanzen getroffen werden.
            val manageLiveTvVm = remember {
                // If context is not a ComponentActivity, the cast throws and the catch turns that
                // into null. remember has no key, so the lookup runs once for each visit to this
                // branch.
                try {
                    ViewModelProvider(context as ComponentActivity)[LiveTVViewModel::class.java]
                } catch (_: Exception) { null }
            }
            // This lookup uses the same pattern as the LiveTV one. A null result only means that
            // movie categories are not reloaded on Back.
            val manageMoviesVm = remember {
                try {
                    ViewModelProvider(context as ComponentActivity)[MoviesViewModel::class.java]
                } catch (_: Exception) { null }
            }
            // Series works the same way. A null result only skips the reload of series categories.
            val manageSeriesVm = remember {
                try {
                    ViewModelProvider(context as ComponentActivity)[SeriesViewModel::class.java]
                } catch (_: Exception) { null }
            }
            // Only the LiveTV ViewModel is required, because it is the one ManageCategoriesScreen
            // edits. The Movies and Series ViewModels are optional.
            if (manageLiveTvVm != null) {
                // On Back, the Movies and Series ViewModels reload their hidden-category lists
                // before the app leaves, so categories hidden here are applied there.
                ManageCategoriesScreen(
                    viewModel = manageLiveTvVm,
                    onBack = {
                        manageMoviesVm?.reloadHiddenMovieCategories()
                        manageSeriesVm?.reloadHiddenSeriesCategories()
                        currentScreen = NavState.Settings
                    }
                )
            } else {
                // Without a LiveTV ViewModel the screen cannot be shown. Writing the state here
                // makes the next recomposition render Settings instead.
                currentScreen = NavState.Settings
            }
        }

        is NavState.PlaylistManager -> PlaylistManagerScreen(
            deviceMac = deviceMac,
            initialShowAdd = state.initialShowAdd,
            initialEditId = state.initialEditId,
            onBack = {
                // Immer zurück zu Settings
                currentScreen = NavState.Settings
            },
            onPlaylistAdded = {
                scope.launch { showLoadingIfPlaylists(prefs, onShowRemote = { currentScreen = it }) }
            },
            onPlaylistEdited = {
                scope.launch { updateNavIsPaid(prefs) { navIsPaid = it } }
            }
        )

        is NavState.TVGuide -> TVGuideScreen(
            onShowHome = { currentScreen = NavState.Home() },
            onShowChannelPlayer = { ch ->
                PendingPlayCache.pushChannel(
                    ChatResult(
                        id = ch.id,
                        name = ch.name,
                        type = "channel",
                        url = ch.url,
                        logo = ch.logo
                    )
                )
                currentScreen = NavState.LiveTV
            }
        )
    }

    // ── GLOBALE In-App-Nachricht ──────────────────────
    // Erscheint auf jedem Screen: nur der Text und ein OK-Button.
    if (inAppMessage != null) {
        // inAppMessage is a delegated property, so Kotlin cannot smart-cast it after the null
        // check. That is why !! is used.
        val msg = inAppMessage!!
        // This FocusRequester is remembered for as long as the if branch stays in the composition,
        // which is while a message is shown.
        val okFocus = remember { FocusRequester() }
        // usePlatformDefaultWidth = false lets the Box below fill the whole window, so the
        // centring and width limits work against the full screen.
        Dialog(
            onDismissRequest = { InAppMessageBus.dismiss() },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The OK button gets focus as soon as the dialog opens, so a remote's confirm key
            // closes it without any navigation first.
            LaunchedEffect(Unit) { okFocus.requestFocus() }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // widthIn comes before fillMaxWidth, so the width is 70% of the smaller of the
                // window and 480dp. For example, a 960dp window gives 0.7 × 480 = 336dp, and a
                // 400dp window gives 280dp. The padding comes after background, so the 28dp sits
                // inside the rounded panel.
                Column(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth(0.7f)
                        .background(Color(0xFF1A1A2E), RoundedCornerShape(16.dp))
                        .padding(28.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This header is a fixed string and is not translated through I18n.
                    Text("Nachricht", color = Color(0xFFA78BFA), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(10.dp))
                    // The title and body come straight from the message and are shown as they are.
                    Text(msg.title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(msg.body, color = Color(0xFFCBD5E1), fontSize = 15.sp)
                    Spacer(Modifier.height(20.dp))
                    // Both the OK button and a dismiss request call InAppMessageBus.dismiss(). The
                    // dialog stays composed only while InAppMessageBus.current is non-null.
                    TextButton(
                        onClick = { InAppMessageBus.dismiss() },
                        modifier = Modifier.focusRequester(okFocus)
                    ) { Text("OK") }
                }
            }
        }
    }
}
