/*
 * Shows a theme picker for a remote-driven screen where the user chooses light or dark mode, and
 * the whole screen is recoloured to preview the choice. ThemeSelectionScreen holds the chosen mode
 * and one string that names the element that has focus. The back button, both ThemeCard calls and
 * the confirm button write that string from their focus callbacks and read it back to draw focus
 * borders, markers and labels. Picking a card only changes local state and plays a short scale
 * pulse. Only the confirm button writes the choice to AppPreferences, marks the step done and then
 * passes the mode to onThemeSelected; ThemePreviewMiniUI draws a miniature layout inside each
 * card.
 */
package com.solderel.tv.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.R
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.darkKenanColors
import com.solderel.tv.ui.theme.lightKenanColors
import kotlinx.coroutines.launch

// Amber für Fokus / Auswahl
private val AMBER = Color(0xFFF59E0B)

/**
 * Always starts with light mode selected, because isDark begins as false and no stored preference
 * is read here. onBack is reached three ways: the hardware back key, a click on the round button,
 * and a Center or Enter key-up on that button.
 */
@Composable
fun ThemeSelectionScreen(
    onThemeSelected: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // Wrapped in remember so one AppPreferences instance is kept across recompositions instead of
    // being rebuilt on every frame that recomposes.
    val prefs = remember { AppPreferences(ctx) }
    val scope = rememberCoroutineScope()
    val cfg = LocalConfiguration.current
    // Card size follows the screen but is capped. A 960 by 540 dp screen gives 268.8 by 205.2 dp
    // cards, while a 1280 dp width would give 358.4 dp and is clamped to 300 dp.
    val cardW = (cfg.screenWidthDp * 0.28f).coerceAtMost(300f).dp
    val cardH = (cfg.screenHeightDp * 0.38f).coerceAtMost(270f).dp

    // isDark decides which card is active and also picks palette c, so selecting a card at once
    // recolours the background, headline, tagline and hint.
    var isDark by remember { mutableStateOf(false) }
    val c = if (isDark) darkKenanColors else lightKenanColors
    // Holds "back", "light", "dark", "weiter" or null. Each element sets its own key on gaining
    // focus and clears the value only if it still holds that key, so the old element losing focus
    // cannot erase the key the new element just set, whichever callback runs first.
    var focused by remember { mutableStateOf<String?>(null) }

    // Größen-Animation der Karte (100ms up + 80ms down)
    val scaleLight = remember { Animatable(1f) }
    val scaleDark  = remember { Animatable(1f) }
    // Launches in the screen's scope, so the pulse outlives the click handler; the two animateTo
    // calls run in sequence, growing to 1.07 over 100 ms and then back to 1 over 80 ms.
    fun animatePick(an: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>) {
        scope.launch {
            an.animateTo(1.07f, tween(100))
            an.animateTo(1f, tween(80))
        }
    }

    // Each requester is attached to one focusable element; only reqLight is requested in this
    // code.
    val reqLight = remember { FocusRequester() }
    val reqDark  = remember { FocusRequester() }
    val reqConfirm = remember { FocusRequester() }
    val reqBack = remember { FocusRequester() }
    // Runs once on entry and puts initial focus on the light card. Any exception, such as
    // requesting focus before the node is attached, is swallowed, so the screen still shows, just
    // without initial focus.
    LaunchedEffect(Unit) { try { reqLight.requestFocus() } catch (_: Exception) {} }

    // Hardware-Back führt zurück
    BackHandler { onBack() }

    // The outer Box lets the back button sit in the top-left corner over the centred, scrollable
    // column.
    Box(
        Modifier
            .fillMaxSize()
            .background(c.bg0),
    ) {
        // Zurück-Button oben links
        run {
            // The colours below are chosen by priority: focus wins, then dark mode, then light
            // mode.
            val backFocused = focused == "back"
            val backBg = when {
                backFocused -> Color(0xFF2563EB)
                isDark -> Color.White.copy(alpha = 0.13f)
                else -> Color(0xFF1E293B).copy(alpha = 0.11f)
            }
            val backBorder = when {
                backFocused -> Color.White
                isDark -> Color.White.copy(alpha = 0.28f)
                else -> Color(0xFF475569).copy(alpha = 0.4f)
            }
            val backText = when {
                backFocused -> Color.White
                isDark -> Color(0xFFCBD5E1)
                else -> Color(0xFF334155)
            }
            // Key handling reacts only to key-up; key-down events return false and pass on
            // unhandled. onFocusChanged is placed before the focusable added by clickable, so it
            // sees that element's focus.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 24.dp, top = 20.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(backBg)
                    .border(2.dp, backBorder, CircleShape)
                    .onFocusChanged { if (it.isFocused) focused = "back" else if (focused == "back") focused = null }
                    .focusRequester(reqBack)
                    .clickable { onBack() }
                    .onKeyEvent { e ->
                        if (e.type != KeyEventType.KeyUp) return@onKeyEvent false
                        when (e.key) {
                            Key.DirectionCenter, Key.Enter -> { onBack(); true }
                            else -> false
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("❮", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                    color = backText, textAlign = TextAlign.Center, lineHeight = 44.sp)
            }
        }

        // Holds the brand, headline, cards, confirm button and hint; it scrolls vertically so the
        // content stays reachable on short screens.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(16.dp))

            // ── Brand: Logo als App-Icon + Name + PRO + Tagline ──
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentDescription is null, so accessibility services treat the logo as
                // decorative.
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier.size(80.dp),
                )
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Kenan",
                            color = c.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-0.5).sp)
                        Text("IPTV",
                            color = c.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        Box(
                            Modifier
                                .background(Color(0xFFD4A820), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) {
                            Text("PRO",
                                color = Color(0xFF1A1000), fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp)
                        }
                    }
                    Text("PREMIUM STREAMING",
                        color = c.textMuted, fontSize = 11.sp, letterSpacing = 2.2.sp,
                        modifier = Modifier.padding(top = 2.dp))
                }
            }

            Spacer(Modifier.height(22.dp))

            // The headline text comes only from I18n, with no fallback string.
            Text(
                I18n.t("theme.headline"),
                color = c.textSecondary, fontSize = 16.sp, letterSpacing = 0.3.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(22.dp))

            // Karten
            Row(
                horizontalArrangement = Arrangement.spacedBy(30.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The light card is active when isDark is false. Selecting it pulses only
                // scaleLight and sets isDark to false; selecting an already active card just
                // pulses again.
                ThemeCard(
                    active = !isDark,
                    focused = focused,
                    key = "light",
                    width = cardW,
                    height = cardH,
                    bg = Color(0xFFFFFFFF),
                    miniBg = Color(0xFFF8FAFC),
                    miniHdr = Color(0xFFFFFFFF),
                    miniBar = Color(0xFFE2E8F0),
                    dot = Color(0xFF2563EB),
                    title = I18n.t("theme.light").ifBlank { "Hell" },
                    subtitle = I18n.t("theme.light_desc").ifBlank { "Light Mode" },
                    icon = "☀",
                    titleColor = Color(0xFF1E293B),
                    subColor = Color(0xFF64748B),
                    checkBg = Color(0xFF2563EB),
                    cardBorderInactive = Color(0xFFE2E8F0),
                    cardBorderActive = Color(0xFF2563EB),
                    labelColorActive = Color(0xFF2563EB),
                    anim = scaleLight,
                    focusReq = reqLight,
                    onFocus = { if (it) focused = "light" else if (focused == "light") focused = null },
                    onSelect = { animatePick(scaleLight); isDark = false },
                )
                // Mirrors the light card with its own key, Animatable and requester, and sets
                // isDark to true on selection.
                ThemeCard(
                    active = isDark,
                    focused = focused,
                    key = "dark",
                    width = cardW,
                    height = cardH,
                    bg = Color(0xFF1A1D26),
                    miniBg = Color(0xFF0F1117),
                    miniHdr = Color(0xFF1A1D26),
                    miniBar = Color(0xFF2D3143),
                    dot = Color(0xFF4F8EF7),
                    title = I18n.t("theme.dark").ifBlank { "Dunkel" },
                    subtitle = I18n.t("theme.dark_desc").ifBlank { "Dark Mode" },
                    icon = "🌙",
                    titleColor = Color(0xFFF1F5F9),
                    subColor = Color(0xFF94A3B8),
                    checkBg = Color(0xFF2563EB),
                    cardBorderInactive = Color(0xFF2D3143),
                    cardBorderActive = Color(0xFF2563EB),
                    labelColorActive = Color(0xFF4F8EF7),
                    anim = scaleDark,
                    focusReq = reqDark,
                    onFocus = { if (it) focused = "dark" else if (focused == "dark") focused = null },
                    onSelect = { animatePick(scaleDark); isDark = true },
                )
            }

            Spacer(Modifier.height(22.dp))

            // Weiter (Akzent-Button)
            val weiterSel = focused == "weiter"
            // The pill shape comes from the 999 dp corner radius. When focused, the button gains a
            // 3 dp amber border; otherwise the border has width 0 and is transparent.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(c.primary)
                    .border(
                        if (weiterSel) 3.dp else 0.dp,
                        if (weiterSel) AMBER else Color.Transparent,
                        RoundedCornerShape(999.dp),
                    )
                    .padding(horizontal = 48.dp, vertical = 13.dp)
                    .onFocusChanged { if (it.isFocused) focused = "weiter" else if (focused == "weiter") focused = null }
                    .focusRequester(reqConfirm)
                    .clickable {
                        // The dark flag is written first, then the done flag, then the callback
                        // runs, all in one coroutine. onThemeSelected therefore runs only after
                        // both writes return, and is skipped if either write throws.
                        scope.launch {
                            prefs.setDarkTheme(isDark)
                            prefs.setThemeDone(true)
                            onThemeSelected(isDark)
                        }
                    }
                    .onKeyEvent { e ->
                        if (e.type != KeyEventType.KeyUp) return@onKeyEvent false
                        when (e.key) {
                            // Uses the same save-then-callback order as the click path, and
                            // returns true so the key-up is consumed.
                            Key.DirectionCenter, Key.Enter -> {
                                scope.launch {
                                    prefs.setDarkTheme(isDark)
                                    prefs.setThemeDone(true)
                                    onThemeSelected(isDark)
                                }
                                true
                            }
                            else -> false
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // When focused, the label gets a "▶" prefix and turns gold; the "Weiter" fallback
                // applies when the translation is blank.
                val label = if (weiterSel) "▶  ${I18n.t("theme.continue").ifBlank { "Weiter" }}"
                            else I18n.t("theme.continue").ifBlank { "Weiter" }
                Text(label,
                    color = if (weiterSel) Color(0xFFFFD700) else Color.White,
                    fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp)
            }

            Spacer(Modifier.height(16.dp))
            // The hint text comes from I18n with no fallback, and its 40 dp side padding keeps
            // long hints off the screen edges.
            Text(
                I18n.t("theme.hint"),
                color = c.textMuted, fontSize = 12.sp,
                textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 40.dp),
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws one selectable theme card. focused is compared with key to tell whether this card has
 * focus, and active tells whether its theme is chosen. The border follows a priority order: focus
 * gives a 5 dp amber border, otherwise selection gives a 2 dp border in the active colour,
 * otherwise a 2 dp inactive border. Selection adds a check badge at the top right, and focus adds
 * an amber ▶ badge at the bottom right.
 */
@Composable
private fun ThemeCard(
    active: Boolean,
    focused: String?,
    key: String,
    width: Dp,
    height: Dp,
    bg: Color,
    miniBg: Color,
    miniHdr: Color,
    miniBar: Color,
    dot: Color,
    title: String,
    subtitle: String,
    icon: String,
    titleColor: Color,
    subColor: Color,
    checkBg: Color,
    cardBorderInactive: Color,
    cardBorderActive: Color,
    labelColorActive: Color,
    anim: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    focusReq: FocusRequester,
    onFocus: (Boolean) -> Unit,
    onSelect: () -> Unit,
) {
    val selected = active
    // sel is true only while the shared focus string equals this card's key, so at most one card
    // shows focus styling at a time.
    val sel = (focused == key)
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // graphicsLayer scales only the drawing, not the layout, so the 1.07 pulse enlarges the
        // card visually without moving its neighbour or the label. It sits before clip and
        // background, so the border scales too.
        Box(
            modifier = Modifier
                .graphicsLayer { scaleX = anim.value; scaleY = anim.value }
                .size(width, height)
                .clip(RoundedCornerShape(24.dp))
                .background(bg)
                .border(
                    if (sel) 5.dp else 2.dp,
                    if (sel) AMBER
                    else if (selected) cardBorderActive else cardBorderInactive,
                    RoundedCornerShape(24.dp),
                )
                .onFocusChanged { onFocus(it.isFocused) }
                .focusRequester(focusReq)
                .clickable { onSelect() }
                .onKeyEvent { e ->
                    if (e.type != KeyEventType.KeyUp) return@onKeyEvent false
                    // Center or Enter on key-up calls onSelect and consumes the event; other keys,
                    // such as arrow keys, return false so focus can still move.
                    when (e.key) {
                        Key.DirectionCenter, Key.Enter -> { onSelect(); true }
                        else -> false
                    }
                },
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            ) {
                ThemePreviewMiniUI(miniBg, miniHdr, miniBar, dot)
                Text(icon, fontSize = 24.sp)
                Text(title, color = titleColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = subColor, fontSize = 12.sp)
            }
            // ✓ ausgewählt
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp)
                        .size(28.dp)
                        .background(checkBg, CircleShape)
                        .border(2.dp, Color.White.copy(alpha = 0.6f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("✓", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black, lineHeight = 17.sp)
                }
            }
            // ▶ fokussiert
            if (sel) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(10.dp)
                        .size(22.dp)
                        .background(AMBER, RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("▶", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        // Label unter Karte
        Box(Modifier.height(22.dp), contentAlignment = Alignment.Center) {
            // When a card is both selected and focused, the selected label wins. A focused but
            // unselected card shows the press hint. The fixed 22 dp box keeps both cards the same
            // height even when no label is shown.
            when {
                selected -> Text(
                    I18n.t("theme.selected").ifBlank { "✓ Gewählt" },
                    color = labelColorActive, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                sel -> Text(
                    I18n.t("theme.pressToSelect").ifBlank { "← Drücken" },
                    color = AMBER, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                else -> {}
            }
        }
    }
}

/**
 * Draws a 90 dp mock layout: a 20 dp header with a dot and a bar, a 1 dp divider, and a row of
 * three tiles. The tile colours are fixed, so they look the same in both themes.
 */
@Composable
private fun ThemePreviewMiniUI(bg: Color, hdr: Color, bar: Color, dot: Color) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(90.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg),
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .background(hdr)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(6.dp).background(dot, CircleShape))
                // weight(1f) lets the bar take all the header width left after the 8 dp side
                // padding, the 6 dp dot and the 6 dp gap.
                Box(Modifier.weight(1f).height(3.dp).background(bar, RoundedCornerShape(2.dp)))
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(bar))
            // weight(1f) gives this row the height left in the Column: 90 − 20 − 1 = 69 dp. After
            // 6 dp padding on each side, each tile is 57 dp tall.
            Row(Modifier.weight(1f).fillMaxWidth().padding(6.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Three equal weights split the row width evenly after the two 5 dp gaps.
                Box(Modifier.weight(1f).fillMaxHeight().background(Color(0xFF3B82F6), RoundedCornerShape(5.dp)))
                Box(Modifier.weight(1f).fillMaxHeight().background(Color(0xFFF97316), RoundedCornerShape(5.dp)))
                Box(Modifier.weight(1f).fillMaxHeight().background(Color(0xFF8B5CF6), RoundedCornerShape(5.dp)))
            }
        }
    }
}
