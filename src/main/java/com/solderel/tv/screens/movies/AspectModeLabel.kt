/*
 * Draws a small indicator for the current aspect mode: a fullscreen icon above a short bold label.
 * Both are tinted with the theme's primary color when aspect control is active and with dark greys
 * otherwise. The composable only reads the mode state and never writes it.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solderel.tv.ui.theme.KenanColors

@Composable
fun BoxScope.AspectModeLabel(
    isAspectActive: Boolean,
    colors: KenanColors,
    aspectMode: MutableState<String>
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Default.Fullscreen,
            contentDescription = null,
            tint = if (isAspectActive) colors.primary else Color(0xFF1A1A1A),
            modifier = Modifier.size(18.dp)
        )
        // Maps stored mode keys to display text: "standard" shows "Auto", "vollbild" shows "Zoom",
        // ratio keys show unchanged, and any unknown key is shown raw rather than hidden. Reading
        // aspectMode.value here makes the label recompose when the mode changes.
        Text(
            text = when (aspectMode.value) {
                "standard" -> "Auto"
                "vollbild" -> "Zoom"
                "16:9" -> "16:9"
                "4:3" -> "4:3"
                else -> aspectMode.value
            },
            color = if (isAspectActive) colors.primary else Color(0xFF444444),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
