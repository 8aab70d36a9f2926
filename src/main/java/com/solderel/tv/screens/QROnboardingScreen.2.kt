package com.solderel.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.ui.theme.inter

// Draws one focusable tab with an icon and a label.
@Composable
private fun OnboardingTab(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    sp: (Int) -> Dp,
    modifier: Modifier = Modifier
) {
    val accent = Color(0xFF2563EB)
    val accentSoft = Color(0xFF7AABFF)
    val gold = Color(0xFFD4A820)
    // Local focus flag, set by onFocusChanged below, that drives every colour choice here.
    val focused = remember { mutableStateOf(false) }
    // Focus outranks selection; a focused selected tab gets the full-opacity accent.
    val bg = when {
        focused.value && selected -> accent
        focused.value -> Color.White.copy(alpha = 0.12f)
        selected -> accent.copy(alpha = 0.92f)
        else -> Color.Transparent
    }
    val border = when {
        focused.value -> gold
        selected -> accentSoft.copy(alpha = 0.45f)
        else -> Color.Transparent
    }
    val contentColor = when {
        focused.value -> Color.White
        selected -> Color.White
        else -> Color.White.copy(alpha = 0.65f)
    }

    Row(
        modifier = modifier
            .height(sp(40))
            .clip(RoundedCornerShape(sp(9)))
            .background(bg, RoundedCornerShape(sp(9)))
            .border(width = if (focused.value) 2.dp else 1.dp, color = border, shape = RoundedCornerShape(sp(9)))
            .onFocusChanged { focused.value = it.isFocused }
            .focusable()
            .clickable { onClick() }
            .padding(horizontal = sp(10)),
        horizontalArrangement = Arrangement.spacedBy(sp(8), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Null description because the label next to it already names the tab.
        Icon(icon, null, modifier = Modifier.size(sp(16)), tint = contentColor)
        // Reuses the scaled Dp number as sp, so text follows the same scale as the layout; if
        // sp(13) returns 19.5.dp, the font is 19.5.sp.
        Text(label, color = contentColor, fontSize = sp(13).value.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, fontFamily = inter)
    }
}
