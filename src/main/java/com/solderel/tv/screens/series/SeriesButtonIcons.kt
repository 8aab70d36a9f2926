/*
 * Supplies three ready-made icon contents (back arrow, rewind, fast forward) as composable lambdas
 * with a BoxScope receiver, so each can only be invoked inside a Box's content scope. Every lambda
 * draws one Material icon in the same dark tint with a null content description, which leaves the
 * icon unlabelled for accessibility services.
 */
package com.solderel.tv.screens.series

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Icon contents for the round buttons of the series screen.
 */
object SeriesButtonIcons {
    /**
     * The back arrow is drawn at 24 dp, two dp larger than the rewind and forward glyphs.
     */
    internal val backArrowIcon: @androidx.compose.runtime.Composable (BoxScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF1A1A1A)
        )
    }
    
    /**
     * Rewind and forward share the 22 dp size and the tint, so the pair renders as a matched set.
     */
    internal val rewindIcon: @androidx.compose.runtime.Composable (BoxScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.FastRewind,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color(0xFF1A1A1A)
        )
    }
    
    internal val forwardIcon: @androidx.compose.runtime.Composable (BoxScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.FastForward,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color(0xFF1A1A1A)
        )
    }
}
