/*
 * Draws a 30dp white play/pause glyph inside a Box, showing Pause while the shared isPlaying state
 * is true and PlayArrow otherwise.
 */
package com.solderel.tv.screens.series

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

internal class PlayPauseIcon(val isPlaying: MutableState<Boolean>) {
    @Composable
    fun BoxScope.invoke() {
        // Reading .value during composition means that changing the state elsewhere recomposes
        // this and swaps the icon.
        val imageVector = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow
        Icon(imageVector = imageVector, contentDescription = null, tint = Color.White, modifier = Modifier.size(30.dp))
    }
}
