package com.solderel.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Square password-visibility toggle; sizes go through the caller's dp scaler, and focus tints
 * fill, border and icon with accentColor.
 */
@Composable
private fun ManualEyeButton(
    dp: (Int) -> Dp,
    visible: Boolean,
    onToggle: () -> Unit,
    fillColor: Color,
    accentColor: Color,
) {
    var focused by remember { mutableStateOf(false) }
    // One shape serves both clip and border so the outline follows the clipped corners.
    val eyeShape = RoundedCornerShape(dp(10))
    // onFocusChanged sits before focusable so it sees that node's focus changes; placed after it,
    // focused would stay false and the highlight would never show.
    Box(
        modifier = Modifier
            .size(dp(50))
            .clip(eyeShape)
            .background(if (focused) accentColor.copy(alpha = 0.18f) else fillColor)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) accentColor else Color.White.copy(alpha = 0.18f),
                shape = eyeShape,
            )
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // The icon shows what a press will do, so a visible password shows VisibilityOff.
        Icon(
            imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = "Toggle password visibility",
            modifier = Modifier.size(dp(18)),
            tint = if (focused) accentColor else Color.White.copy(alpha = 0.55f),
        )
    }
}

// No-op: returns the modifier unchanged.
private fun Modifier.flexShrink0(): Modifier = this
