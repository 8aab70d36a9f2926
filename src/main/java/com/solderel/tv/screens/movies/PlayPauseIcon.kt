/*
 * Shows a 30 dp white icon that shows the pause glyph while isPlaying is true and the play glyph
 * otherwise.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.PlayPauseIcon(isPlaying: MutableState<Boolean>) {
    // Reading isPlaying.value during composition makes the icon recompose whenever the playing
    // state flips. With a null contentDescription, the icon has no accessibility label.
    Icon(
        if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = null,
        tint = Color.White,
        modifier = Modifier.size(30.dp)
    )
}
