/*
 * Renders a TV form for creating or editing a profile and saves it through the storage classes.
 * All form values live in remembered state inside ProfileEditScreen; the name, avatar, language
 * carousel and theme sections write to that state, and the Save button reads it in handleSave.
 * handleSave validates the fields, rejects duplicate names, then updates or creates the profile
 * and reports it through onSaved. Focus moves through FocusRequesters whose targets must be
 * composed first, so focus requests are delayed and wrapped in try/catch. Sizes come from scaled,
 * which multiplies design values by a factor taken from the screen size.
 */
package com.solderel.tv.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.ProfileStorage
import com.solderel.tv.data.storage.TvProfile
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────
//  ProfileEditScreen  (create + edit)
//  Full-screen card layout with name, avatar, language and theme
//  sections followed by a Save button.
// ─────────────────────────────────────────────────────────────────

/** All 22 app languages in carousel order. */
private val CAROUSEL_LANGS = listOf(
    LangCard("en", "English",    "🇬🇧", Color(0xFF15803D)),
    LangCard("de", "Deutsch",    "🇩🇪", Color(0xFF1D4ED8)),
    LangCard("tr", "Türkçe",     "🇹🇷", Color(0xFFB91C1C)),
    LangCard("fr", "Français",   "🇫🇷", Color(0xFF1E3A8A)),
    LangCard("es", "Español",    "🇪🇸", Color(0xFFB45309)),
    LangCard("it", "Italiano",   "🇮🇹", Color(0xFF166534)),
    LangCard("pt", "Português",  "🇵🇹", Color(0xFF065F46)),
    LangCard("nl", "Nederlands", "🇳🇱", Color(0xFF92400E)),
    LangCard("pl", "Polski",     "🇵🇱", Color(0xFF7C3AED)),
    LangCard("ro", "Română",     "🇷🇴", Color(0xFF0369A1)),
    LangCard("sv", "Svenska",    "🇸🇪", Color(0xFF0C4A6E)),
    LangCard("da", "Dansk",      "🇩🇰", Color(0xFF9F1239)),
    LangCard("no", "Norsk",      "🇳🇴", Color(0xFF1E40AF)),
    LangCard("fi", "Suomi",      "🇫🇮", Color(0xFF164E63)),
    LangCard("ar", "العربية",    "🇸🇦", Color(0xFF064E3B)),
    LangCard("hi", "हिन्दी",     "🇮🇳", Color(0xFF78350F)),
    LangCard("id", "Indonesia",  "🇮🇩", Color(0xFF7F1D1D)),
    LangCard("ko", "한국어",     "🇰🇷", Color(0xFF1E3A8A)),
    LangCard("th", "ภาษาไทย",   "🇹🇭", Color(0xFF312E81)),
    LangCard("vi", "Tiếng Việt", "🇻🇳", Color(0xFF881337)),
    LangCard("el", "Ελληνικά",   "🇬🇷", Color(0xFF1D4ED8)),
    LangCard("bg", "Български",  "🇧🇬", Color(0xFF3730A3)),
)

/**
 * Modulus used by langWrap; with the 22 entries above, indexes wrap within 0..21.
 */
private val LANGS_N = CAROUSEL_LANGS.size

/**
 * Accent used for the avatar selection ring, the focused carousel border, ghost card borders, the
 * flash bar and the selected theme button.
 */
private val GOLD = Color(0xFFD4A820)

// ── Scaled dp helper ──────────────────────────────────────────────────
private fun scaled(scale: Float, dp: Float): Dp = maxOf((dp * scale).dp, 1.dp)

/**
 * Shows the profile form and owns all of its state. When profile is non-null its values seed the
 * fields and Save updates that profile by id; when it is null Save creates a new one. isNew only
 * picks the title and whether the theme defaults to the stored appearance mode. onThemePreview
 * fires as soon as a theme button is pressed, before anything is saved, and onBack runs from the
 * header button or from Back when the name field is not being edited.
 */
@Composable
fun ProfileEditScreen(
    isNew: Boolean = true,
    profile: TvProfile? = null,
    onSaved: (TvProfile) -> Unit,
    onBack: () -> Unit,
    /** Called when the user picks a theme, with the chosen isDark value. */
    onThemePreview: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // Remembered without a key, so one instance lasts for the life of this composition; it
    // supplies the profile list for the duplicate check and the default dark mode.
    val prefs   = remember { AppPreferences(context) }
    // Performs the actual writes in handleSave.
    val storage = remember { ProfileStorage(context) }
    // Scope for the delayed focus requests, the flash animation and handleSave; it is tied to this
    // composable, so launched work ends when the screen leaves composition.
    val scope   = rememberCoroutineScope()
    val c       = kenanColors
    // May be null when no software keyboard controller is present, hence the safe calls to hide().
    val keyboard = LocalSoftwareKeyboardController.current

    // ── TV scale ──────────────────────────────────────────────────────
    val cfg     = LocalConfiguration.current
    // Takes the smaller of the height and width ratios against a 1280x720 design, so the layout
    // fits both ways. Example: a 960x540 dp screen gives min(0.75, 0.75) = 0.75, and scaled(0.75,
    // 48f) yields 36dp.
    val tvScale = minOf(cfg.screenHeightDp / 720f, cfg.screenWidthDp / 1280f)

    // Wraps a carousel index into 0 until LANGS_N.
    fun langWrap(i: Int): Int = (i % LANGS_N + LANGS_N) % LANGS_N

    // ── Form state ────────────────────────────────────────────────────
    var name          by remember { mutableStateOf(profile?.name   ?: "") }
    // An empty string means no avatar chosen; handleSave rejects it.
    var selectedAvatar by remember { mutableStateOf(profile?.avatarId ?: "") }
    // A new profile starts on whatever language I18n currently reports.
    var selectedLang  by remember { mutableStateOf(profile?.language ?: I18n.currentLang) }
    // The true fallback is replaced by the stored mode for new profiles by the effect below.
    var selectedDark  by remember { mutableStateOf(profile?.isDark ?: true) }

    // Default new profiles to the current appearance mode.
    LaunchedEffect(isNew) {
        // Runs once per value of isNew, after the first composition, so a new profile starts with
        // the app's current dark setting rather than the true fallback.
        if (isNew) selectedDark = prefs.isDarkMode()
    }
    // True only while handleSave is writing; it swaps the Save label for a spinner.
    var saving        by remember { mutableStateOf(false) }
    // Error texts are empty when there is no error; each section shows its text only when it is
    // non-empty.
    var nameError     by remember { mutableStateOf("") }
    var avatarError   by remember { mutableStateOf("") }
    var langError     by remember { mutableStateOf("") }
    // Center toggles the name field into edit mode; the TextField is only
    // composed while editing.
    var nameFieldActive by remember { mutableStateOf(false) }

    // Focus
    val nameDisplayFR = remember { FocusRequester() }
    // Attached only while the TextField is composed, so requests against it must wait until
    // nameFieldActive has caused that composition.
    val nameInputFR = remember { FocusRequester() }
    // Attached to the first avatar button only; the name field's Done action jumps here.
    val firstAvatarFR = remember { FocusRequester() }

    // Initial focus on the name row
    LaunchedEffect(Unit) {
        // Gives the first layout time to attach nameDisplayFR before focus is requested.
        delay(300)
        // requestFocus throws if the requester is not attached to a composed node; the exception
        // is swallowed so a missed request leaves focus where it was.
        try { nameDisplayFR.requestFocus() } catch (_: Exception) {}
    }

    // Language carousel state — start on the selected language
    val initialLangIdx = remember(selectedLang) {
        // Finds the carousel slot for the chosen language code; an unknown code gives -1, which is
        // clamped to 0, the first entry.
        CAROUSEL_LANGS.indexOfFirst { it.code == selectedLang }.coerceAtLeast(0)
    }
    // Current centre of the carousel, kept as an index so Left/Right can step by one and wrap.
    var langIdx by remember { mutableIntStateOf(initialLangIdx) }

    // Whether the language carousel has focus
    var carouselFocused by remember { mutableStateOf(false) }
    // Attached to the centre carousel card, the only focusable part of the carousel.
    val carouselFR = remember { FocusRequester() }

    // Flash shown after the language changes, fading from 1 to 0
    val flashAnim   = remember { Animatable(1f) }
    // Stays 0 until the first language step, which keeps the flash bar hidden at start even though
    // flashAnim starts at 1.
    var flashRelKey by remember { mutableLongStateOf(0L) }

    // Back closes the name edit field first, otherwise leaves the screen.
    BackHandler {
        // Priority: close name edit field → go back
        when {
            // An open name editor is closed first, so one Back press leaves edit mode and a second
            // one leaves the screen.
            nameFieldActive -> {
                nameFieldActive = false
                // Hides the keyboard that the TextField had opened.
                keyboard?.hide()
                // The short delay lets the display button recompose and attach nameDisplayFR
                // before focus is requested on it.
                scope.launch { delay(80); try { nameDisplayFR.requestFocus() } catch (_: Exception) {} }
            }
            else -> onBack()
        }
    }

    // Save is handled by the action button at the bottom of the column.

    suspend fun handleSave() {
        // The trimmed value is what is checked and saved, so "  Anna " is stored as "Anna".
        val trimmedName = name.trim()
        // All three checks run before returning, so every missing field shows its error at once
        // instead of one per press.
        var valid = true
        if (trimmedName.isEmpty()) {
            // Error texts use the form's selected language, matching the rest of the screen.
            nameError   = tr(selectedLang, "profile.nameRequired")
            valid = false
        } else {
            nameError = ""
        }
        if (selectedAvatar.isEmpty()) {
            avatarError = tr(selectedLang, "profile.avatarRequired")
            valid = false
        } else {
            avatarError = ""
        }
        // selectedLang starts from a profile or I18n and the carousel always sets a listed code,
        // so this error only shows if that starting value was empty.
        if (selectedLang.isEmpty()) {
            langError   = tr(selectedLang, "profile.langRequired")
            valid = false
        } else {
            langError = ""
        }
        // Stops before touching storage when any required field is missing.
        if (!valid) return
        // Check for duplicate name
        val isDuplicate = prefs.getProfiles().any { p ->
            p.name.trim().lowercase() == trimmedName.lowercase() && p.id != profile?.id
        }
        // The check compares trimmed, lowercased names and skips the profile being edited, so
        // renaming a profile to its own name passes while "anna" is rejected if " Anna " already
        // exists elsewhere.
        if (isDuplicate) {
            nameError = tr(selectedLang, "profile.nameDuplicate")
            return
        }
        // Set before the storage calls and cleared in finally, so the spinner ends whether the
        // save succeeds or throws.
        saving = true
        try {
            if (profile != null) {
                // Editing writes the new values by id and then hands back a copy of the passed
                // profile with those values, without re-reading storage.
                storage.updateProfile(profile.id, trimmedName, selectedAvatar, selectedLang, selectedDark)
                onSaved(profile.copy(name = trimmedName, avatarId = selectedAvatar, language = selectedLang, isDark = selectedDark))
            } else {
                // Read before createProfile, so it reflects whether the list was empty before this
                // profile was added.
                val isFirst = prefs.getProfiles().isEmpty()
                val p = storage.createProfile(trimmedName, selectedAvatar, selectedLang, selectedDark)
                // Runs only for the very first profile, passing the new profile's id.
                if (isFirst) storage.migrateDefaultProfileToFirst(p.id)
                onSaved(p)
            }
        } catch (e: Exception) {
            // An exception whose message is exactly "max_profiles" gets the limit text; any other
            // failure gets the generic error. Both show under the name field.
            nameError = if (e.message == "max_profiles") tr(selectedLang, "profile.maxReached") else tr(selectedLang, "common.error")
        } finally { saving = false }
    }

    // ── Layout ────────────────────────────────────────────────────────
    Box(
        modifier = Modifier.fillMaxSize().background(c.bg0),
        contentAlignment = Alignment.TopStart,
    ) {
        // Scrollable form column — top anchored, generous vertical padding
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 920.dp)
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = scaled(tvScale, 48f), vertical = scaled(tvScale, 56f)),
            verticalArrangement = Arrangement.spacedBy(scaled(tvScale, 20f)),
        ) {

            // ── Header: back + title ──────────────────────────────────
            Row(
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(scaled(tvScale, 14f)),
                modifier              = Modifier.padding(bottom = scaled(tvScale, 4f)),
            ) {
                // Header back button; it calls onBack directly and does not close the name editor
                // first, unlike the Back key.
                TvButton(
                    onClick         = onBack,
                    modifier        = Modifier.size(scaled(tvScale, 48f)),
                    backgroundColor = c.bg2,
                    focusColor      = c.bg3,
                    cornerRadius    = scaled(tvScale, 14f),
                ) {
                    Icon(Icons.Rounded.ArrowBack, null, modifier = Modifier.size(scaled(tvScale, 24f)), tint = c.textSecondary)
                }
                // The title key depends only on isNew, not on whether a profile was passed.
                Text(
                    tr(selectedLang, if (isNew) "profile.createTitle" else "profile.editTitle"),
                    color         = c.textPrimary,
                    fontSize      = scaled(tvScale, 26f).value.sp,
                    fontWeight    = FontWeight.ExtraBold,
                    letterSpacing = (-0.5).sp,
                )
            }

            // ── SECTION 0: Name row ──────────────────────────────────
            // Display state: a focusable TvButton. Edit state: a TextField
            // that takes focus; Done hides the keyboard and moves on to the
            // first avatar.
            SectionCard(c = c) {
                // The asterisk from required=true marks the field as checked by handleSave.
                SectionLabel(tr(selectedLang, "profile.name").uppercase(), required=true, c=c)
                Spacer(Modifier.height(scaled(tvScale, 10f)))
                // Only one of the two branches is composed at a time, which is why each focus
                // request waits for the other branch to attach its requester.
                if (nameFieldActive) {
                    // Edit state: the TextField focuses, user types, Done
                    // dismisses the keyboard and flips back to the display
                    // button.
                    TextField(
                        value = name,
                        onValueChange = { name = it; if (it.trim().isNotEmpty()) nameError = "" },
                        modifier            = Modifier.fillMaxWidth().focusRequester(nameInputFR),
                        placeholder         = { Text(tr(selectedLang, "profile.name"), color = c.textMuted) },
                        leadingIcon         = { Icon(Icons.Rounded.Person, null, modifier = Modifier.size(scaled(tvScale, 22f))) },
                        keyboardOptions     = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions     = KeyboardActions(
                            onDone = {
                                nameFieldActive = false
                                keyboard?.hide()
                                scope.launch { delay(80); try { firstAvatarFR.requestFocus() } catch (_: Exception) {} }
                            },
                        ),
                        singleLine          = true,
                        colors              = TextFieldDefaults.colors(
                            focusedTextColor      = c.textPrimary,
                            unfocusedTextColor    = c.textPrimary,
                            focusedContainerColor = c.bg2,
                            unfocusedContainerColor = c.bg2,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                } else {
                    // Display state: focusable row button. Enter / OK / D-pad
                    // Center flips into edit mode and focuses the text field.
                    TvButton(
                        onClick = {
                            nameFieldActive = true
                            scope.launch {
                                // Longer than the 80ms delays elsewhere because the TextField has
                                // to be composed for the first time before nameInputFR can take
                                // focus.
                                delay(150)
                                // If the TextField is not yet attached, the request is dropped
                                // silently and focus stays where it was.
                                try { nameInputFR.requestFocus() } catch (_: Exception) {}
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(scaled(tvScale, 56f)).focusRequester(nameDisplayFR),
                        backgroundColor = c.bg2,
                        focusColor = c.bg3,
                        cornerRadius = scaled(tvScale, 12f),
                    ) {
                        // While the name is empty the button shows the translated field label in
                        // the muted colour as a placeholder.
                        Text(
                            text = name.ifEmpty { tr(selectedLang, "profile.name") },
                            color = if (name.isEmpty()) c.textMuted else c.textPrimary,
                            fontSize = scaled(tvScale, 16f).value.sp,
                            modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = scaled(tvScale, 16f)),
                        )
                    }
                }
                // Shown in both display and edit states, so a validation error stays visible while
                // the user retypes.
                if (nameError.isNotEmpty()) {
                    Spacer(Modifier.height(scaled(tvScale, 6f)))
                    Text(nameError, color = Color(0xFFEF4444), fontSize = scaled(tvScale, 13f).value.sp)
                }
            }

            // ── SECTION 1: Avatar ─────────────────────────────────────
            SectionCard(c = c) {
                SectionLabel(tr(selectedLang, "profile.avatar").uppercase(), required=true, c=c)
                Spacer(Modifier.height(scaled(tvScale, 16f)))
                // Lays the avatars out five per row; for example 12 avatars give rows of 5, 5 and
                // 2, each centred horizontally.
                val avatarGroups = AVAILABLE_AVATARS.chunked(5)
                // Counts across all rows; only the very first avatar gets firstAvatarFR.
                var avatarIdx = 0
                // avatarIdx is a plain local that restarts at 0 on each recomposition and
                // increases across all rows, so only the first avatar of the first row gets
                // firstAvatarFR.
                avatarGroups.forEach { group ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(scaled(tvScale, 14f), Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.Top,
                    ) {
                        group.forEach { avatarId ->
                            val idx = avatarIdx++
                            val selected = avatarId == selectedAvatar
                            // A null resource id falls back to showing the avatar id as text.
                            val resId = avatarResId(avatarId)
                            val ringColor = if (selected) GOLD else Color.Transparent
                            // Only the selected avatar gets the 3dp ring; the others have a
                            // zero-width transparent border, so all tiles keep the same size.
                            val ringWidth = if (selected) 3.dp else 0.dp
                            val selBg = if (selected) GOLD.copy(alpha = 0.15f) else Color.Transparent
                            // Pressing an avatar selects it and clears any avatar error at once,
                            // without waiting for Save.
                            TvButton(
                                onClick         = { selectedAvatar = avatarId; avatarError = "" },
                                modifier        = Modifier.size(scaled(tvScale, 98f)),
                                focusRequester  = if (idx == 0) firstAvatarFR else null,
                                backgroundColor = selBg,
                                focusColor      = c.bg3,
                                borderColor     = ringColor,
                                borderWidth     = ringWidth,
                                cornerRadius    = scaled(tvScale, 16f),
                            ) {
                                if (resId != null) {
                                    Image(
                                        painter = painterResource(resId),
                                        contentDescription = avatarId,
                                        modifier = Modifier.fillMaxSize().padding(scaled(tvScale, 8f)),
                                    )
                                } else {
                                    Text(avatarId, color = c.textSecondary, fontSize = scaled(tvScale, 14f).value.sp)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(scaled(tvScale, 14f)))
                }
                if (avatarError.isNotEmpty()) {
                    Spacer(Modifier.height(scaled(tvScale, 6f)))
                    Text(avatarError, color = Color(0xFFEF4444), fontSize = scaled(tvScale, 13f).value.sp)
                }
            }

            // ── SECTION 2: Language (carousel) ────────────────────────
            SectionCard(c = c) {
                SectionLabel(tr(selectedLang, "profile.language").uppercase(), required=true, c=c)
                Spacer(Modifier.height(scaled(tvScale, 16f)))

                // Width of each ghost card; the centre card takes the remaining width through
                // weight(1f).
                val chevronW  = scaled(tvScale, 64f)
                val cardH     = scaled(tvScale, 68f)
                val cardShape = RoundedCornerShape(scaled(tvScale, 18f))

                // Moves the carousel by [delta] and selects the centre language.
                fun stepLang(delta: Int) {
                    // Moves the centre and changes the selected language together, so the labels,
                    // titles and errors on screen switch language immediately.
                    langIdx = langWrap(langIdx + delta)
                    selectedLang = CAROUSEL_LANGS[langIdx].code
                    langError = ""
                    // Any nonzero value turns on the flash bar; the timestamp is used only as a
                    // nonzero marker.
                    flashRelKey = System.currentTimeMillis()
                    scope.launch {
                        // Snapping to 1 first restarts the fade on every step, even if a previous
                        // fade is still running.
                        flashAnim.snapTo(1f)
                        flashAnim.animateTo(0f, tween(400))
                    }
                }

                // ── Flag row: pinned-centre carousel ──────────────────────────────
                // 5 cards; the centre one is the selected language and the only
                // focus target. Left / Right on it step through the languages.
                val win = listOf(
                    langWrap(langIdx - 2),
                    langWrap(langIdx - 1),
                    langWrap(langIdx),
                    langWrap(langIdx + 1),
                    langWrap(langIdx + 2),
                )

                // Ghost cards have no focus or key handling, so D-pad navigation inside the
                // carousel only ever lands on the centre card.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(scaled(tvScale, 14f), Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Ghost cards (no focus) showing the neighbouring flags.
                    listOf(0, 1).forEach { slot ->
                        Box(
                            modifier = Modifier
                                .width(chevronW)
                                .height(cardH)
                                .border(2.dp, GOLD.copy(alpha = 0.3f), cardShape)
                                .background(c.bg0.copy(alpha = 0.4f), cardShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Ghost cards show only the flag; the label appears on the centre card
                            // alone.
                            Text(CAROUSEL_LANGS[win[slot]].flag, fontSize = scaled(tvScale, 30f).value.sp)
                        }
                    }

                    // Selected centre card — the only focus target.
                    val lang = CAROUSEL_LANGS[win[2]]
                    // The centre card shows the selected language on that language's own
                    // background colour.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(cardH)
                            .focusRequester(carouselFR)
                            .onFocusChanged { carouselFocused = it.isFocused }
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Left and Right return true and are consumed, so focus stays on
                                // the card instead of moving to a neighbour; every other key
                                // returns false, letting Up and Down move focus to the sections
                                // above and below.
                                when (event.key) {
                                    Key.DirectionLeft  -> { stepLang(-1); true }
                                    Key.DirectionRight -> { stepLang(1); true }
                                    else -> false
                                }
                            }
                            .focusable()
                            .border(
                                if (carouselFocused) 3.dp else 1.dp,
                                if (carouselFocused) GOLD else c.bg3,
                                cardShape,
                            )
                            .background(lang.bg, cardShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(lang.flag, fontSize = scaled(tvScale, 37f).value.sp)
                            // Label text is always white because it sits on the language's own
                            // card colour, not on the theme background.
                            Text(
                                lang.label,
                                color      = Color.White,
                                fontSize   = scaled(tvScale, 14f).value.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp,
                            )
                        }
                    }

                    // Ghost cards (no focus) showing the neighbouring flags.
                    listOf(3, 4).forEach { slot ->
                        Box(
                            modifier = Modifier
                                .width(chevronW)
                                .height(cardH)
                                .border(2.dp, GOLD.copy(alpha = 0.3f), cardShape)
                                .background(c.bg0.copy(alpha = 0.4f), cardShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Right-hand ghost cards use window slots 3 and 4, the two languages
                            // after the centre.
                            Text(CAROUSEL_LANGS[win[slot]].flag, fontSize = scaled(tvScale, 30f).value.sp)
                        }
                    }
                }

                // Flash bar after the language has changed
                if (flashRelKey != 0L && flashAnim.value > 0.01f) {
                    Spacer(Modifier.height(scaled(tvScale, 6f)))
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(scaled(tvScale, 4f))
                            .background(GOLD.copy(alpha = flashAnim.value), RoundedCornerShape(2.dp))
                    )
                }
                // The language error shows only if selectedLang was empty at Save; any carousel
                // step clears it.
                if (langError.isNotEmpty()) {
                    Spacer(Modifier.height(scaled(tvScale, 6f)))
                    Text(langError, color = Color(0xFFEF4444), fontSize = scaled(tvScale, 13f).value.sp)
                }
            }

            // ── SECTION 3: Theme ──────────────────────────────────────
            SectionCard(c = c) {
                // Theme is not marked required; selectedDark always holds a value, so handleSave
                // does not check it.
                SectionLabel(tr(selectedLang, "profile.theme").uppercase(), required=false, c=c)
                Spacer(Modifier.height(scaled(tvScale, 12f)))
                Row(horizontalArrangement = Arrangement.spacedBy(scaled(tvScale, 14f)), verticalAlignment = Alignment.Top) {
                    // Each entry pairs the isDark value with an emoji and a translation key, so
                    // one loop builds both buttons.
                    listOf(
                        false to ("\u2600\uFE0F" to "theme.light"),
                        true  to ("🌙" to "theme.dark"),
                    ).forEach { (dark, labels) ->
                        val (emoji, tLabel) = labels
                        val selected = selectedDark == dark
                        // A press both records the choice for Save and calls onThemePreview with
                        // it right away.
                        TvButton(
                            onClick         = { selectedDark = dark; onThemePreview(dark) },
                            modifier        = Modifier.weight(1f).height(scaled(tvScale, 64f)),
                            backgroundColor = if (selected) GOLD.copy(alpha = 0.22f) else c.bg2,
                            focusColor      = GOLD.copy(alpha = 0.3f),
                            cornerRadius    = scaled(tvScale, 14f),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(scaled(tvScale, 8f))) {
                                Text(emoji, fontSize = scaled(tvScale, 20f).value.sp)
                                // Colour and weight both change on the selected button, so the
                                // choice is visible without focus.
                                Text(
                                    tr(selectedLang, tLabel),
                                    color      = if (selected) GOLD else c.textSecondary,
                                    fontSize   = scaled(tvScale, 14f).value.sp,
                                    fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }

            // ── SECTION 4: Save ───────────────────────────────────────
            TvButton(
                onClick         = { scope.launch { handleSave() } },
                modifier        = Modifier.fillMaxWidth().height(scaled(tvScale, 64f)),
                backgroundColor = c.primary,
                focusColor      = c.primary.copy(alpha = 0.8f),
                cornerRadius    = scaled(tvScale, 16f),
            ) {
                // While saving, the spinner replaces the check icon and label inside the same
                // button.
                if (saving) {
                    CircularProgressIndicator(modifier = Modifier.size(scaled(tvScale, 26f)), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(scaled(tvScale, 10f))) {
                        Icon(Icons.Rounded.Check, null, modifier = Modifier.size(scaled(tvScale, 22f)), tint = Color.White)
                        Text(tr(selectedLang, "profile.save"), color = Color.White, fontSize = scaled(tvScale, 18f).value.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.3.sp)
                    }
                }
            }
        }

    }
}

// ── Shared section card composable ────────────────────────────────────

@Composable
private fun SectionCard(c: KenanColors, content: @Composable ColumnScope.() -> Unit) {
    // Wraps each form section in the same translucent card. Its 24dp padding, 20dp corners and 1dp
    // border are fixed and do not use scaled, so they stay the same size on every screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.bg1.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
            .border(1.dp, c.bg3.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Draws a section heading in the muted text colour and adds an asterisk in the error colour when
 * required is true. Its sizes are fixed and not scaled. Callers pass text already uppercased.
 */
@Composable
private fun SectionLabel(text: String, required: Boolean, c: KenanColors) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(text, color = c.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
        if (required) Text("*", color = Color(0xFFEF4444), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

// ── Translation helper ────────────────────────────────────────────────

private fun tr(lang: String, key: String): String = I18n.tFor(lang, key)
