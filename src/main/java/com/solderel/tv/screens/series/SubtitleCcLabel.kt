/*
 * Draws a bold 13 sp CC label, tinted with the theme's primary color while a subtitle is selected
 * and a fixed color otherwise.
 */
package com.solderel.tv.screens.series

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Any index other than -1 counts as selected, including other negative values.
 */
@Composable
internal fun CcIcon(
    colors: com.solderel.tv.ui.theme.KenanColors,
    currentSubtitle: Int,
) {
    run {
        // Highlighted while a subtitle track is selected (-1 means none)
        Text(text = "CC", color = if (currentSubtitle != -1) colors.primary else Color(0xFF1A1A1A), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp)
    }
}
