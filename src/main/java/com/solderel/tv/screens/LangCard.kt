package com.solderel.tv.screens

import androidx.compose.ui.graphics.Color

/**
 * Private to this file. bg is a Compose Color, paired with each language code.
 */
private data class LangCard(val code: String, val label: String, val flag: String, val bg: Color)
