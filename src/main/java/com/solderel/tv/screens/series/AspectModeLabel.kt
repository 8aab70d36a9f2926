/*
 * Renders an aspect-mode indicator: a fullscreen icon stacked over a bold 9sp caption, both
 * centered horizontally. The caption comes from the aspectMode string. Ratio values pass through
 * unchanged, two named modes are replaced by translated text looked up through I18n, and any other
 * value is shown as given.
 */
package com.solderel.tv.screens.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors

/**
 * Aspect-mode indicator. Icon and label use colors.primary only while isWide; otherwise
 * each falls back to its own fixed grey.
 */
@Composable
internal fun AspectIcon(
    isWide: Boolean,
    colors: KenanColors,
    aspectMode: String
) {
    run {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier, verticalArrangement = Arrangement.Top) {
            Icon(imageVector = Icons.Default.Fullscreen, contentDescription = null, tint = if (isWide) colors.primary else Color(0xFF1A1A1A), modifier = Modifier.size(18.dp))
            // Matching is exact and case-sensitive, so "Vollbild" skips translation and is shown
            // exactly as passed.
            val text = when (aspectMode) {
                "16:9" -> "16:9"
                "4:3" -> "4:3"
                "vollbild" -> {
                    val key = "player.zoom"
                    I18n.t(key)
                }
                "standard" -> {
                    val key2 = "player.auto"
                    I18n.t(key2)
                }
                else -> aspectMode
            }
            // This grey is lighter than the icon's, so when not wide the caption and icon are
            // drawn in different greys.
            Text(text = text, color = if (isWide) colors.primary else Color(0xFF444444), fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
    }
}
