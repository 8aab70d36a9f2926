/*
 * Draws a dark 22 dp fast-forward icon. As a BoxScope extension, it can only be used within a
 * Box's content.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.ForwardButtonIcon() {
    // A null content description means accessibility services treat the icon as decorative.
    Icon(
        imageVector = Icons.Default.FastForward,
        contentDescription = null,
        tint = Color(0xFF1A1A1A),
        modifier = Modifier.size(22.dp)
    )
}
