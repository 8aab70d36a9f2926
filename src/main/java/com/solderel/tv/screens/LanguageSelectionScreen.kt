/*
 * Renders a full-screen language picker that the user steps through with the remote and then
 * confirms. One remembered int state, the center index, drives the whole display. The five visible
 * cards are looked up around it through wrap, and the dot row highlights the same index. navigate
 * moves that index under a time-based throttle and plays a short shrink-and-grow pulse on the
 * center card. select launches selectLanguage, which reads the same state object, applies the code
 * to I18n, stores it through AppPreferences and then reports it to onLanguageSelected. The card
 * row asks for focus once on first composition so that key events can reach its handler.
 */
package com.solderel.tv.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.R
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import kotlinx.coroutines.launch

// ══════════════════════════════════════════════════════════════════════════════
// Language Selection Screen
// ── Infinite circular carousel ────────────────────────────────────────────────
//
// All languages are permanently "around" the center card.
// The center card always shows at the same physical position on screen.
// Neighbors are derived from (centerIndex - 2 .. centerIndex + 2) with modulo
// wrapping, so there is no dead end at either extreme.
//
// ── Remote control ────────────────────────────────────────────────────────────
//   D-Pad LEFT  → previous language   (wraps from first to last)
//   D-Pad RIGHT → next language       (wraps from last to first)
//   OK / ENTER  → confirm language
// ══════════════════════════════════════════════════════════════════════════════

@Composable
fun LanguageSelectionScreen(onLanguageSelected: (String) -> Unit) {
    // The Android Context is needed only to build AppPreferences below.
    val context  = LocalContext.current
    // remember keeps a single AppPreferences for the life of this composition, so it is not
    // rebuilt on every recomposition.
    val prefs    = remember { AppPreferences(context) }
    // Coroutines launched from navigate and select run in this scope, which is cancelled when the
    // screen leaves composition.
    val scope    = rememberCoroutineScope()

    // The start value 1 puts the second LANGUAGE_LIST entry in the center. The state object is
    // kept as well as the delegate so selectLanguage can read the index when its coroutine runs,
    // rather than a value captured earlier.
    val centerIndexState = remember { mutableIntStateOf(1) }
    // Reads and writes through this delegate go to the state, so any change recomposes the cards
    // and dots.
    var centerIndex by centerIndexState

    // Attached to the card row so the LaunchedEffect below can move focus there.
    val firstFocusRequester = remember { FocusRequester() }
    // Set by onFocusChanged on the card row; it switches the center card border between 0.88 and
    // 0.30 white alpha.
    var hasFocus  by remember { mutableStateOf(false) }
    // Time of the last accepted move. Because it starts at 0, the first press is always past the
    // cooldown.
    var lastNavMs by remember { mutableLongStateOf(0L) }
    // True while a selectLanguage call is running; select checks it so saves never overlap.
    var selecting by remember { mutableStateOf(false) }

    // Scale of the center card, resting at 1f and read inside its graphicsLayer.
    val centerScale = remember { Animatable(1f) }

    // Maps any index (also negative) onto the language list.
    fun wrap(i: Int): Int = (i % N + N) % N

    // Moves the center by delta, which is -1 or +1 from the key handler, and starts the pulse
    // animation.
    fun navigate(delta: Int) {
        val now = System.currentTimeMillis()
        // Presses under NAV_COOLDOWN_MS (180 ms) after the last accepted one are dropped. For
        // example, a press 100 ms later is ignored and one 200 ms later is taken. Dropped presses
        // leave lastNavMs unchanged, so the window always counts from the last accepted move.
        if (now - lastNavMs < NAV_COOLDOWN_MS) return
        lastNavMs   = now
        // With 22 languages, moving left from index 0 gives wrap(-1) = (-1 + 22) % 22 = 21, the
        // last entry. Kotlin's % keeps the sign of the dividend, which is why wrap adds N. Moving
        // right from 21 gives wrap(22) = 0.
        centerIndex = wrap(centerIndex + delta)

        // Each accepted move launches a new pulse. Animatable.animateTo cancels any animation
        // still running, so quick presses restart the pulse from the current scale.
        scope.launch {
            // animateTo suspends until it finishes, so the card shrinks to 0.90 over 65 ms and
            // then grows back to 1.00 over 115 ms.
            centerScale.animateTo(0.90f, tween(65))
            centerScale.animateTo(1.00f, tween(115))
        }
    }

    // An OK press launches the save and callback. Presses while a save is still running are ignored.
    fun select() {
        if (selecting) return
        // The flag is set before launching, so a second press arriving before the coroutine starts
        // still returns early.
        selecting = true
        scope.launch {
            try {
                // The state object is passed, not centerIndex, so the language used is whatever is
                // centered when the coroutine runs.
                selectLanguage(prefs, onLanguageSelected, centerIndexState)
            } finally {
                // finally clears the flag even when selectLanguage throws or the coroutine is
                // cancelled, so OK can be pressed again.
                selecting = false
            }
        }
    }

    // ── Auto-focus ────────────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Runs once because its key is Unit. Any exception from requestFocus, such as a requester
        // that is not yet attached, is swallowed and leaves focus unset instead of crashing the
        // screen.
        try { firstFocusRequester.requestFocus() } catch (_: Exception) {}
    }

    // ── Layout ────────────────────────────────────────────────────────────────

    Box(
        modifier         = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D1320)),
        contentAlignment = Alignment.Center,
    ) {

        // Stacks the logo, subtitle, card row and dots 28 dp apart, centered by the outer Box.
        Column(
            verticalArrangement   = Arrangement.spacedBy(28.dp),
            horizontalAlignment   = Alignment.CenterHorizontally,
        ) {

            // ── Logo row ──────────────────────────────────────────────────────
            Row(
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // contentDescription is null, so accessibility services skip the logo image.
                Image(
                    painter            = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier           = Modifier.size(72.dp),
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        verticalAlignment     = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Nova", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, color = Color.White, letterSpacing = (-0.5).sp)
                        Text("IPTV",  fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = Color.White.copy(alpha = 0.90f))
                        // A small rounded badge, vertically centered with the two words beside it.
                        Box(
                            modifier = Modifier.background(Color(0xFFD4A820), RoundedCornerShape(4.dp)).padding(horizontal = 7.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text("PRO", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF1A1000), letterSpacing = 0.5.sp)
                        }
                    }
                    // Tagline under the brand row, kept faint at 0.30 alpha and widely spaced.
                    Text(
                        text          = "PREMIUM STREAMING",
                        fontSize      = 11.sp,
                        color         = Color.White.copy(alpha = 0.30f),
                        letterSpacing = 2.5.sp,
                        modifier      = Modifier.padding(top = 2.dp),
                    )
                }
            }

            // ── Subtitle ──────────────────────────────────────────────────────
            Text(
                "Sprache wählen · Dil Seç · Select Language",
                fontSize      = 15.sp,
                color         = Color.White.copy(alpha = 0.45f),
                textAlign     = TextAlign.Center,
                letterSpacing = 0.3.sp,
            )

            // ── Card row — focusable navigation zone ──────────────────────────
            Box(
                modifier         = Modifier
                    // Fixed height = center card height + 20dp.
                    .height(C_H + 20.dp)
                    .fillMaxWidth()
                    .onFocusChanged { hasFocus = it.isFocused || it.hasFocus }
                    .focusRequester(firstFocusRequester)
                    .focusable()
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyUp) return@onKeyEvent false
                        // Only KeyUp events get this far, so each release counts once. Returning
                        // true consumes the key. Every other key returns false and passes on to
                        // other handlers.
                        when (event.key) {
                            // Left steps back one language and wraps from the first entry to the
                            // last.
                            Key.DirectionLeft  -> { navigate(-1); true }
                            // Right steps forward one language and wraps from the last entry to
                            // the first.
                            Key.DirectionRight -> { navigate(1);  true }
                            // The D-pad center and Enter both confirm the language.
                            Key.DirectionCenter,
                            Key.Enter          -> { select();      true }
                            else               -> false
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {

                // Five cards with GAP between them: 2×108 + 2×185 + 290 + 4×18 = 948 dp of total
                // width.
                Row(
                    verticalAlignment     = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GAP),
                ) {

                    // ── Far-left (c = centerIndex − 2) ────────────────────────
                    // Very faint, flag only.
                    val farLeft = LANGUAGE_LIST[wrap(centerIndex - 2)]
                    // Far-left card at F_W × F_H with a 12 dp corner, showing only the flag.
                    Box(
                        modifier = Modifier
                            .size(F_W, F_H)
                            .clip(RoundedCornerShape(12.dp))
                            .background(farLeft.bg)
                            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                            .graphicsLayer { alpha = 0.26f },
                        contentAlignment = Alignment.Center,
                    ) {
                        // At 22 sp the flag is the only content at this size.
                        Text(farLeft.flag, fontSize = 22.sp)
                    }

                    // ── Near-left (c − 1) ─────────────────────────────────────
                    // Partially faded, flag and label.
                    val nearLeft = LANGUAGE_LIST[wrap(centerIndex - 1)]
                    // Near-left card at S_W × S_H with a 22 dp corner, one step before the center.
                    Box(
                        modifier = Modifier
                            .size(S_W, S_H)
                            .clip(RoundedCornerShape(22.dp))
                            .background(nearLeft.bg)
                            .border(1.5.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(22.dp))
                            .graphicsLayer { alpha = 0.58f },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Places the flag above the label, 8 dp apart and centered.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(nearLeft.flag, fontSize = 32.sp)
                            // maxLines = 1 keeps long labels from wrapping inside the 185 dp card.
                            Text(
                                nearLeft.label,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.White,
                                maxLines = 1,
                            )
                        }
                    }

                    // ── Active center card ────────────────────────────────────
                    val centerLang = LANGUAGE_LIST[centerIndex]
                    // Center card at C_W × C_H. Unlike the neighbors, it uses
                    // LANGUAGE_LIST[centerIndex] directly, since centerIndex is always kept in
                    // range by wrap.
                    Box(
                        modifier = Modifier
                            .size(C_W, C_H)
                            .graphicsLayer {
                                // The scale is read inside the graphicsLayer block, so the pulse
                                // updates only the layer and does not recompose. Because the layer
                                // comes first in the chain, it also scales the clip, background
                                // and border, and layout size stays the same, so neighbors do not
                                // shift.
                                scaleX = centerScale.value
                                scaleY = centerScale.value
                            }
                            .clip(RoundedCornerShape(28.dp))
                            .background(centerLang.bg)
                            .border(
                                width = 2.5.dp,
                                color = if (hasFocus) Color.White.copy(alpha = 0.88f)
                                        else          Color.White.copy(alpha = 0.30f),
                                shape = RoundedCornerShape(28.dp),
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Fills the card inside 16/20 dp padding and centers the flag and text
                        // block vertically, 10 dp apart.
                        Column(
                            modifier              = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 16.dp, vertical = 20.dp),
                            horizontalAlignment   = Alignment.CenterHorizontally,
                            verticalArrangement   = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                        ) {
                            // Largest flag on screen, 54 sp.
                            Text(centerLang.flag, fontSize = 54.sp)
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                // Label in bold white, centered under the flag.
                                Text(
                                    centerLang.label,
                                    fontSize   = 22.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    color      = Color.White,
                                    textAlign  = TextAlign.Center,
                                )
                                // Native greeting below the label at 0.68 alpha.
                                Text(
                                    centerLang.native,
                                    fontSize  = 13.sp,
                                    color     = Color.White.copy(alpha = 0.68f),
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }

                        // Underline at card bottom
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 12.dp)
                                .size(30.dp, 3.dp)
                                .background(Color.White.copy(alpha = 0.70f), RoundedCornerShape(2.dp))
                        )
                    }

                    // ── Near-right (c + 1) ────────────────────────────────────
                    val nearRight = LANGUAGE_LIST[wrap(centerIndex + 1)]
                    // Mirrors the near-left card one step after the center.
                    Box(
                        modifier = Modifier
                            .size(S_W, S_H)
                            .clip(RoundedCornerShape(22.dp))
                            .background(nearRight.bg)
                            .border(1.5.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(22.dp))
                            .graphicsLayer { alpha = 0.58f },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Same 32 sp flag as the near-left card.
                            Text(nearRight.flag, fontSize = 32.sp)
                            // Single-line label, as on the near-left card.
                            Text(
                                nearRight.label,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.White,
                                maxLines = 1,
                            )
                        }
                    }

                    // ── Far-right (c + 2) ─────────────────────────────────────
                    val farRight = LANGUAGE_LIST[wrap(centerIndex + 2)]
                    // Mirrors the far-left card two steps after the center.
                    Box(
                        modifier = Modifier
                            .size(F_W, F_H)
                            .clip(RoundedCornerShape(12.dp))
                            .background(farRight.bg)
                            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                            .graphicsLayer { alpha = 0.26f },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Flag only, as on the far-left card.
                        Text(farRight.flag, fontSize = 22.sp)
                    }
                }
            }

            // ── Page indicator dots ───────────────────────────────────────────
            // The active dot is wider; the row is capped in width.
            Row(
                modifier = Modifier.widthIn(max = 1248.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // One dot per language, matched straight to centerIndex. With 22 entries the row
                // is 21×6 + 20 + 21×5 = 251 dp, well under the 1248 dp cap.
                LANGUAGE_LIST.indices.forEach { i ->
                    val isActive = i == centerIndex
                    // The active dot is 20×6 dp in solid white; the others are 6 dp squares at
                    // 0.22 alpha. The 3 dp corner makes both shapes rounded.
                    Box(
                        modifier = if (isActive) {
                            Modifier
                                .size(20.dp, 6.dp)
                                .background(Color.White, RoundedCornerShape(3.dp))
                        } else {
                            Modifier
                                .size(6.dp)
                                .background(Color.White.copy(alpha = 0.22f), RoundedCornerShape(3.dp))
                        }
                    )
                }
            }
        }
    }
}

// ── Languages ─────────────────────────────────────────────────────────────────

val LANGUAGE_LIST: List<Language> = listOf(
    Language("en", "English", "Welcome", "\ud83c\uddec\ud83c\udde7", Color(0xFF15803D)),
    Language("tr", "Türkçe", "Hoş Geldiniz", "\ud83c\uddf9\ud83c\uddf7", Color(0xFFB91C1C)),
    Language("de", "Deutsch", "Willkommen", "\ud83c\udde9\ud83c\uddea", Color(0xFF1D4ED8)),
    Language("fr", "Français", "Bienvenue", "\ud83c\uddeb\ud83c\uddf7", Color(0xFF1E3A8A)),
    Language("es", "Español", "Bienvenido", "\ud83c\uddea\ud83c\uddf8", Color(0xFFB45309)),
    Language("it", "Italiano", "Benvenuto", "\ud83c\uddee\ud83c\uddf9", Color(0xFF166534)),
    Language("pt", "Português", "Bem-vindo", "\ud83c\uddf5\ud83c\uddf9", Color(0xFF065F46)),
    Language("nl", "Nederlands", "Welkom", "\ud83c\uddf3\ud83c\uddf1", Color(0xFF92400E)),
    Language("pl", "Polski", "Witamy", "\ud83c\uddf5\ud83c\uddf1", Color(0xFF7C3AED)),
    Language("ro", "Română", "Bun venit", "\ud83c\uddf7\ud83c\uddf4", Color(0xFF0369A1)),
    Language("sv", "Svenska", "Välkommen", "\ud83c\uddf8\ud83c\uddea", Color(0xFF0C4A6E)),
    Language("da", "Dansk", "Velkommen", "\ud83c\udde9\ud83c\uddf0", Color(0xFF9F1239)),
    Language("no", "Norsk", "Velkommen", "\ud83c\uddf3\ud83c\uddf4", Color(0xFF1E40AF)),
    Language("fi", "Suomi", "Tervetuloa", "\ud83c\uddeb\ud83c\uddee", Color(0xFF164E63)),
    Language(
        "ar",
        "\u0627\u0644\u0639\u0631\u0628\u064a\u0629",
        "\u0645\u0631\u062d\u0628\u0627\u064b \u0628\u0643",
        "\ud83c\uddf8\ud83c\udde6",
        Color(0xFF064E3B),
    ),
    Language(
        "hi",
        "\u0939\u093f\u0928\u094d\u0926\u0940",
        "\u0938\u094d\u0935\u093e\u0917\u0924 \u0939\u0948",
        "\ud83c\uddee\ud83c\uddf3",
        Color(0xFF78350F),
    ),
    Language("id", "Indonesia", "Selamat Datang", "\ud83c\uddee\ud83c\udde9", Color(0xFF7F1D1D)),
    Language(
        "ko",
        "\ud55c\uad6d\uc5b4",
        "\ud658\uc601\ud569\ub2c8\ub2e4",
        "\ud83c\uddf0\ud83c\uddf7",
        Color(0xFF1E3A8A),
    ),
    Language(
        "th",
        "\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22",
        "\u0e22\u0e34\u0e19\u0e14\u0e35\u0e15\u0e49\u0e2d\u0e19\u0e23\u0e31\u0e1a",
        "\ud83c\uddf9\ud83c\udded",
        Color(0xFF312E81),
    ),
    Language("vi", "Tiếng Việt", "Xin chào", "\ud83c\uddfb\ud83c\uddf3", Color(0xFF881337)),
    Language(
        "el",
        "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac",
        "\u039a\u03b1\u03bb\u03ce\u03c2 \u03ae\u03c1\u03b8\u03b1\u03c4\u03b5",
        "\ud83c\uddec\ud83c\uddf7",
        Color(0xFF1D4ED8),
    ),
    Language(
        "bg",
        "\u0411\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438",
        "\u0414\u043e\u0431\u0440\u0435 \u0434\u043e\u0448\u043b\u0438",
        "\ud83c\udde7\ud83c\uddec",
        Color(0xFF3730A3),
    ),
)

/**
 * Set once when the file is initialized, after LANGUAGE_LIST. wrap divides by N, so the list must
 * not be empty: Int % 0 throws ArithmeticException.
 */
private val N = LANGUAGE_LIST.size

// ── Layout constants ──────────────────────────────────────────────────────────

private val C_W   = 290.dp
/**
 * Center card height, which also sets the card row height to 240 + 20 = 260 dp.
 */
private val C_H   = 240.dp
/**
 * Size of the two near cards, one step from the center.
 */
private val S_W   = 185.dp
/**
 * Near card height, 70 dp shorter than the center card.
 */
private val S_H   = 170.dp
/**
 * Size of the two far cards, two steps from the center.
 */
private val F_W   = 108.dp
/**
 * Far card height, the smallest of the three sizes.
 */
private val F_H   = 100.dp
/**
 * Horizontal space between adjacent cards; it appears four times in the row width.
 */
private val GAP   = 18.dp
/**
 * Shortest gap, in milliseconds, between two accepted left/right moves.
 */
private const val NAV_COOLDOWN_MS = 180L

/**
 * Applies the centered language in three steps that run strictly in order. If one step throws, the
 * steps after it are skipped and the exception reaches select, whose finally still clears
 * selecting.
 */
private suspend fun selectLanguage(prefs: AppPreferences, onLanguageSelected: (String) -> Unit, centerIndex: MutableIntState) {
    // Reads the index at call time, so a move made between the OK press and this line changes
    // which language is applied.
    val lang = LANGUAGE_LIST[centerIndex.intValue]
    // The code goes to I18n before it is stored or reported.
    I18n.setLanguage(lang.code)
    // A suspend call; the callback below runs only after it returns.
    prefs.setLanguageWithProfile(lang.code)
    // Runs last, after both I18n and AppPreferences have the new code.
    onLanguageSelected(lang.code)
}
