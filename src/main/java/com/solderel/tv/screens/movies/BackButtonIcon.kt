/*
 * Draws a dark 24 dp back-arrow icon. Because it extends BoxScope, it can only be called inside a
 * Box's content lambda.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.BackButtonIcon() {
    // A null content description marks the icon as decorative for accessibility services.
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = null,
        tint = Color(0xFF1A1A1A),
        modifier = Modifier.size(24.dp)
    )
}
