/*
 * Value pairing a language code with its label, native text, flag and background Color.
 */
package com.solderel.tv.screens

import androidx.compose.ui.graphics.Color

data class Language(val code: String, val label: String, val native: String, val flag: String, val bg: Color)
