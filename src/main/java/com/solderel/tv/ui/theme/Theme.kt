/*
 * Defines a dark and a light palette, each as a KenanColors set of custom tokens plus a Material3
 * color scheme built from the same values. SoldeRelTheme picks one pair by its darkTheme flag. It
 * publishes the chosen KenanColors through LocalKenanColors and the matching scheme through
 * MaterialTheme. Composables inside the content then read custom tokens via kenanColors and
 * standard roles via MaterialTheme.colorScheme. Since one flag drives both picks, the custom
 * tokens and the Material roles always come from the same mode.
 */
package com.solderel.tv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// ─── Color Palettes ──────────────────────────────────────────────────────────

val darkKenanColors = KenanColors(
    bg0             = darkBg0,
    bg1             = darkBg1,
    bg2             = darkBg2,
    bg3             = darkBg3,
    bg4             = darkBg4,
    primary         = darkPrimary,
    primaryLight    = darkPrimaryLight,
    accent          = darkAccent,
    focusBorder     = darkFocusBorder,
    textPrimary     = darkTextPrimary,
    textSecondary   = darkTextSecondary,
    textMuted       = darkTextMuted,
    success         = darkSuccess,
    warning         = darkWarning,
    error           = darkError,
    trial           = darkTrial,
    isDark          = true,
    yellow          = darkYellow
)

/**
 * Same token set as the dark palette with the light values; isDark is false here, so code holding
 * only the palette can still tell which mode it is in.
 */
val lightKenanColors = KenanColors(
    bg0             = lightBg0,
    bg1             = lightBg1,
    bg2             = lightBg2,
    bg3             = lightBg3,
    bg4             = lightBg4,
    primary         = lightPrimary,
    primaryLight    = lightPrimaryLight,
    accent          = lightAccent,
    focusBorder     = lightFocusBorder,
    textPrimary     = lightTextPrimary,
    textSecondary   = lightTextSecondary,
    textMuted       = lightTextMuted,
    success         = lightSuccess,
    warning         = lightWarning,
    error           = lightError,
    trial           = lightTrial,
    isDark          = false,
    yellow          = lightYellow
)

// ─── CompositionLocal ────────────────────────────────────────────────────────

val LocalKenanColors = staticCompositionLocalOf { darkKenanColors }

// ─── Material3 Color Scheme ──────────────────────────────────────────────────

private val DarkColorScheme = darkColorScheme(
    primary                 = darkPrimary,
    onPrimary               = Color.White,
    secondary               = darkAccent,
    background              = darkBg0,
    onBackground            = darkTextPrimary,
    surface                 = darkBg1,
    onSurface               = darkTextPrimary,
    error                   = darkError
)

/**
 * Only the listed roles come from the light tokens; every other Material role keeps the
 * lightColorScheme default, and onPrimary is white in both modes.
 */
private val LightColorScheme = lightColorScheme(
    primary                 = lightPrimary,
    onPrimary               = Color.White,
    secondary               = lightAccent,
    background              = lightBg0,
    onBackground            = lightTextPrimary,
    surface                 = lightBg1,
    onSurface               = lightTextPrimary,
    error                   = lightError
)

// ─── Theme Composable ────────────────────────────────────────────────────────

/**
 * App-wide theme wrapper.
 * Provides both KenanColors (for custom tokens) and MaterialTheme.
 *
 * @param darkTheme true = dark mode (default), false = light mode
 */
@Composable
fun SoldeRelTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // Both choices key off the same flag, e.g. darkTheme = false yields lightKenanColors together
    // with LightColorScheme.
    val kenanColors = if (darkTheme) darkKenanColors else lightKenanColors
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // The provider wraps MaterialTheme so the content sees both; because the local is static,
    // switching darkTheme recomposes the whole content rather than tracking individual reads.
    CompositionLocalProvider(
        LocalKenanColors provides kenanColors
    ) {
        // Only colorScheme is overridden, so typography and shapes stay at the Material defaults.
        MaterialTheme(
            colorScheme = colorScheme,
            content = content
        )
    }
}

// ─── Convenience accessor ────────────────────────────────────────────────────

val kenanColors
    /**
     * Outside SoldeRelTheme this returns the dark palette, the local's default.
     */
    @Composable get() = LocalKenanColors.current
