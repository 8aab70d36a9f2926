package com.solderel.tv.screens

import androidx.compose.ui.graphics.Color

/**
 * bg is a Compose Color, paired with each language code.
 */
internal data class LangCard(val code: String, val label: String, val flag: String, val bg: Color)
