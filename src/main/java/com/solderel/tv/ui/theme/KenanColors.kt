package com.solderel.tv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Bundles a complete palette into one value, plus an isDark flag. accentDim and accentGlow default
 * to accent at alpha 0.15 and 0.6, but copy(accent = ...) keeps their old values unless they are
 * passed as well.
 */
data class KenanColors(
    val bg0: Color,
    val bg1: Color,
    val bg2: Color,
    val bg3: Color,
    val bg4: Color,
    val primary: Color,
    val primaryLight: Color,
    val accent: Color,
    val focusBorder: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val trial: Color,
    val isDark: Boolean,
    val yellow: Color,
    // Tints of accent: the fill and the border of a selected row.
    val accentDim: Color = accent.copy(alpha = 0.15f),
    val accentGlow: Color = accent.copy(alpha = 0.6f),
)
