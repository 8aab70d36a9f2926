/*
 * Declares two font families from bundled font resources, each pairing a font file with the weight
 * it serves.
 */
package com.solderel.tv.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.solderel.tv.R

// ─── Font Families ───────────────────────────────────────────────────────────

val SpaceMono = FontFamily(
    Font(R.font.space_mono_regular, FontWeight.Normal),
    Font(R.font.space_mono_bold,    FontWeight.Bold)
)

/**
 * Unlike SpaceMono, which has only Normal and Bold, this family also has Medium and SemiBold
 * files, so those weights are served by their own fonts.
 */
val inter = FontFamily(
    Font(R.font.inter_regular,   FontWeight.Normal),
    Font(R.font.inter_medium,    FontWeight.Medium),
    Font(R.font.inter_semibold,  FontWeight.SemiBold),
    Font(R.font.inter_bold,      FontWeight.Bold)
)
